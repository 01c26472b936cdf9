/*
 * Pins down the conversion rules that other code relies on. Numeric item types map to and from
 * one-letter place codes, bus categories and icon or label resources. ItemLabels records become
 * RouteItem ContentValues columns. Date strings become midnight millis and are shown as "today" or
 * month.day. MapUtils.isBetterLocation weighs a location fix's age, accuracy and provider against
 * the current best. The remaining tests cover coordinate validity and server URLs, and TabView's
 * switching, including a listener veto. Each test builds its own inputs, so the tests share no
 * state.
 */
package kr.ac.zenvodor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.ui.CoordinatePair;
import app.map.ui.ItemLabels;
import app.map.ui.SearchItem;

/** The rules the jobs rest on: item types, dates, locations, coordinates and tab switching. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void placeCodesAndItemTypesMapBothWays() {
        // Place codes map to types in the 256 range: "O" gives 257, "F" gives 258 and null falls
        // back to 256. A type with no code, such as 512, maps back to an empty string.
        assertEquals(257, RouteItem.typeFromCode("O"));
        assertEquals(258, RouteItem.typeFromCode("F"));
        assertEquals(256, RouteItem.typeFromCode(null));
        assertEquals("O", RouteItem.typeCode(257));
        assertEquals("", RouteItem.typeCode(512));
        assertEquals(R.drawable.list_schoolbus_3_icon, RouteItem.iconResourceForType(1059));
        // An unknown type gets 0 as its icon resource, and an unmapped facility code such as "29"
        // gets -1.
        assertEquals(0, RouteItem.iconResourceForType(2048));
        assertEquals(-1, SearchItem.facilityIconRes("29"));
        assertEquals(R.drawable.facilities_parking, SearchItem.facilityIconRes("30"));
    }

    @Test
    public void busItemsKeepTheirDivisionAndRouteType() {
        for (String division : new String[]{"T", "S", ""}) {
            // Each division ("T", "S" and the empty one) survives the round trip through its item
            // type.
            assertEquals(division, ItemLabels.divisionForType(ItemLabels.typeForCategory(division)));
        }
        assertEquals(1024, ItemLabels.typeForCategory(null));
        // Route codes map to types near 1056: "3" gives 1058, and an unknown code "9" falls to
        // 1056 itself.
        assertEquals(1058, ItemLabels.getItemType("3"));
        assertEquals(1056, ItemLabels.getItemType("9"));
        assertEquals(R.string.route_type_4, ItemLabels.labelForType("4"));
        assertEquals(R.drawable.list_shuttle_busstop_icon, ItemLabels.iconForDivision("S"));

        ItemLabels station = new ItemLabels();
        station.type = 1;
        station.id = "S2";
        station.division = "S";
        station.code = "21140";
        station.mode = "B";
        station.daumStationId = "11210002";
        station.stationNo = "21140";
        // The station record, of type 1 and division "S", becomes item type 1025. Its code and
        // mode go to to_option1 and to_option2, and its external station id goes to to_sub_id. An
        // empty ItemLabels yields item type 0.
        ContentValues v = RouteItem.toContentValues(RouteItem.fromItemRecord(station));
        assertEquals(1025, (int) v.getAsInteger("item_type"));
        assertEquals("21140", v.getAsString("to_option1"));
        assertEquals("B", v.getAsString("to_option2"));
        assertEquals("11210002", v.getAsString("to_sub_id"));
        assertEquals("21140", v.getAsString("from_option1"));
        assertEquals(0, RouteItem.fromItemRecord(new ItemLabels()).itemType);
    }

    @Test
    public void datesParseAndShowAsTodayOrMonthDay() {
        Calendar cal = Calendar.getInstance();
        // A "yyyy-MM-dd" date parses to local midnight, so month index 3 is April and hour, minute
        // and second all sum to 0.
        long day = MapUtils.parseDateMillis("2026-04-01");
        cal.setTimeInMillis(day);
        assertEquals(3, cal.get(Calendar.MONTH));
        assertEquals(0, cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND));
        // Any other layout, such as slashes, yields 0 rather than throwing.
        assertEquals(0, MapUtils.parseDateMillis("2026/04/01"));
        assertEquals("04.01", MapUtils.formatDate(RuntimeEnvironment.getApplication(), cal, day));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.today),
                MapUtils.formatDate(RuntimeEnvironment.getApplication(), cal, System.currentTimeMillis()));
        // A time of 0, as an unparsed date returns, shows as an empty string.
        assertEquals("", MapUtils.formatDate(RuntimeEnvironment.getApplication(), cal, 0));
    }

    /**
     * Builds a Location with only the provider, time and accuracy set, since those are the inputs
     * the comparison weighs.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void betterLocationWeighsAgeAccuracyAndProvider() {
        Location best = fix("gps", 1_000_000, 20);
        assertTrue(MapUtils.isBetterLocation(best, null));
        // The base fix is GPS at time 1,000,000 with accuracy 20. A fix 121 s newer wins even with
        // accuracy 900, and one 121 s older loses even with accuracy 1.
        assertTrue(MapUtils.isBetterLocation(fix("network", 1_000_000 + 121_000, 900), best));
        assertFalse(MapUtils.isBetterLocation(fix("gps", 1_000_000 - 121_000, 1), best));
        // Within that window, a slightly older fix still wins when it is more accurate (10 against
        // 20), whatever its provider.
        assertTrue(MapUtils.isBetterLocation(fix("network", 1_000_000 - 1000, 10), best));
        // A newer fix 130 worse in accuracy wins only from the same provider: GPS passes, while
        // network with the same numbers fails.
        assertTrue(MapUtils.isBetterLocation(fix("gps", 1_000_000 + 1000, 150), best));
        assertFalse(MapUtils.isBetterLocation(fix("network", 1_000_000 + 1000, 150), best));
        // At 280 worse the newer fix loses even from the same provider.
        assertFalse(MapUtils.isBetterLocation(fix("gps", 1_000_000 + 1000, 300), best));
    }

    @Test
    public void coordinatesAndServerAddresses() {
        // Valid coordinates need a non-zero latitude; setting it to 0 makes the pair invalid.
        CoordinatePair p = new CoordinatePair();
        p.longitudeC = 127.0;
        p.latitude = 37.5;
        p.longitude = 127.0;
        assertTrue(p.hasValidCoordinates());
        p.latitude = 0;
        assertFalse(p.hasValidCoordinates());
        // Element 0 of the result is lat_c from the "congnamul" object. JSON without that object
        // gives null.
        assertEquals(1097000.0, MapUtils.parseCongnamulCoords("{\"congnamul\":{\"lat_c\":1097000,\"lon_c\":485000}}")[0], 0);
        assertEquals(null, MapUtils.parseCongnamulCoords("{}"));
        String base = MapUtils.serverUrl();
        // A relative path gets the server base and a slash put in front, and a URL that already
        // starts with the base is left as it is.
        assertEquals(base + "/m/a.action", MapUtils.toAbsoluteUrl("m/a.action"));
        assertEquals(base + "/m/a.action", MapUtils.toAbsoluteUrl(base + "/m/a.action"));
    }

    @Test
    public void tabViewShowsOneContentAndHonoursAVeto() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Inflated from search_bus_tab so TabView is built from its real tab bar and content
        // children.
        TabView tabs = (TabView) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.search_bus_tab, parent, false);
        android.view.ViewGroup content = tabs.findViewById(R.id.tab_content);
        assertEquals(0, tabs.getCurrentTab());
        ((android.view.ViewGroup) tabs.findViewById(R.id.tab)).getChildAt(3).performClick();
        assertEquals(3, tabs.getCurrentTab());
        assertEquals(android.view.View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(android.view.View.VISIBLE, content.getChildAt(3).getVisibility());
        // A listener that returns true for an index blocks the switch to it, so tab 3 stays
        // selected.
        tabs.setOnSelectTabListener(index -> index == 1);
        tabs.setCurrentTab(1);
        assertEquals(3, tabs.getCurrentTab());
        // An index with no tab is ignored as well.
        tabs.setCurrentTab(9);
        assertEquals(3, tabs.getCurrentTab());
    }
}
