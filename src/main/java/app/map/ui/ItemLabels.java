package app.map.ui;

import kr.ac.zenvodor.map.R;
import kr.ac.zenvodor.map.RouteItem;

/**
 * One bus search result: a station (type 1) or a shuttle route (type 2), with the mappings from a
 * station's division and a route's type to the item types, labels, colours and icons of the lists.
 */
public class ItemLabels {
    public int type;
    public String id;
    public String mode;
    public String name;
    public double latitude;
    public double longitude;
    public String code;
    public String division;
    public String daumStationId;
    public String stationNo;
    public String routeType;

    /**
     * Route types "1" to "4" give 1056 to 1059; any other route type counts as the first.
     */
    public static int getItemType(String routeType) {
        if ("2".equals(routeType)) {
            return 1057;
        } else if ("3".equals(routeType)) {
            return 1058;
        } else if ("4".equals(routeType)) {
            return 1059;
        }
        return 1056;
    }

    public static int labelForType(String routeType) {
        switch (getItemType(routeType)) {
            case 1057: return R.string.route_type_2;
            case 1058: return R.string.route_type_3;
            case 1059: return R.string.route_type_4;
            default:   return R.string.route_type_1;
        }
    }

    public static int colorForType(String routeType) {
        switch (getItemType(routeType)) {
            case 1057: return 0xFF2E7D32;
            case 1058: return 0xFF6A1B9A;
            case 1059: return 0xFFE65100;
            default:   return 0xFF1565C0;
        }
    }

    public static int iconForType(String routeType) {
        return RouteItem.iconResourceForType(getItemType(routeType));
    }

    /**
     * Station division "T" gives 1026, "S" 1025 and any other 1024, as the bookmarks of the pages
     * read bus_station_div.
     */
    public static int typeForCategory(String division) {
        if ("T".equals(division)) {
            return 1026;
        } else if ("S".equals(division)) {
            return 1025;
        }
        return 1024;
    }

    public static String divisionForType(int itemType) {
        switch (itemType) {
            case 1026: return "T";
            case 1025: return "S";
            default:   return "";
        }
    }

    public static int iconForDivision(String division) {
        return RouteItem.iconResourceForType(typeForCategory(division));
    }
}
