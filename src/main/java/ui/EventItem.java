package ui;

/**
 * One event of the event search. Events are equal by id, so a paged list skips the ones it
 * already holds; -1 marks an event whose id did not parse.
 */
public class EventItem {
    public int id = -1;
    public String kind;
    public String korName;
    public String engName;
    public String startDate;
    public String endDate;
    public String placeName;
    public String vilDong;
    public String categoryName;

    @Override
    public boolean equals(Object o) {
        return o instanceof EventItem && ((EventItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
