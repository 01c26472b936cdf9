package ui;

/**
 * One event category with the number of events in it.
 */
public class EventCategory {
    public String code;
    public String name;
    public int count;
}
