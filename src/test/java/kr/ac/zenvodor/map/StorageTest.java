/*
 * Tests the history content provider and the ScmModel that sits on it, using the Robolectric
 * application's real content resolver. Rows go in through a directory URI whose notify flag is
 * off. The helpers insert, ContentUrisId and names write rows and read them back, in _id order, as
 * strings of the form "name:lastTime:favorites". Each assertion can therefore compare the whole
 * table at once. The tests then call ScmModel's static record methods and finders on those rows,
 * and end with the model instance's pending message slot and its choice of location. Some model
 * calls finish later than their call, so those checks poll with waitFor.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScmProvider's URIs, selections and notify flag, and ScmModel's history rules and finders. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;
    private ContentResolver resolver;
    /**
     * Directory URI with notify off. The notify test shows that writes through such a URI leave
     * the resolver's notified list empty.
     */
    private final Uri dir = ScmProvider.buildDirUri("histories", false);

    /**
     * Each test takes the application and its resolver again. The exact row counts asserted below
     * expect the table to start empty in every test.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Smallest row the provider accepts, holding only item_type 0. Tests use it wherever column
     * contents don't matter.
     */
    private static ContentValues row() {
        ContentValues v = new ContentValues();
        v.put("item_type", 0);
        return v;
    }

    /**
     * Converts a RouteItem with RouteItem.toContentValues and inserts it. ContentUrisId then
     * writes favorites once more through the item URI, and the new id is returned.
     */
    private long insert(int type, String toName, long lastTime, long favorites) {
        RouteItem item = new RouteItem();
        item.itemType = type;
        item.toName = toName;
        item.lastTime = lastTime;
        item.favorites = favorites;
        return ContentUrisId(resolver.insert(dir, RouteItem.toContentValues(item)), favorites);
    }

    /**
     * The row id is the last path segment of the URI that insert returned, e.g. ".../histories/4"
     * gives 4. That id builds the item URI used for the favorites update.
     */
    private long ContentUrisId(Uri uri, long favorites) {
        long id = Long.parseLong(uri.getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put("favorites", favorites);
        resolver.update(ScmProvider.buildItemUri("histories", id, false), v, null, null);
        return id;
    }

    /**
     * A null selection returns every row. Each row is rendered as to_name:last_time:favorites, so
     * a row named usedFavorite with last_time 7 and favorites 0 becomes "usedFavorite:7:0".
     */
    private ArrayList<String> names(String selection, String... args) {
        ArrayList<String> out = new ArrayList<>();
        // Try-with-resources closes the cursor even when an assertion inside the loop fails.
        try (Cursor c = resolver.query(dir, null, selection, args, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex("to_name")) + ":" + c.getLong(c.getColumnIndex("last_time")) + ":" + c.getLong(c.getColumnIndex("favorites")));
            }
        }
        return out;
    }

    /**
     * Inserting through the directory returns an item URI that keeps notify=true. The directory
     * and item URIs report different MIME types. An item URI answers a plain query with its one
     * row but refuses a selection and refuses inserts. Any path other than histories is rejected.
     */
    @Test
    public void providerAcceptsDirectoryAndItemUrisOnly() {
        Uri item = resolver.insert(ScmProvider.buildDirUri("histories", true), row());
        assertEquals("true", item.getQueryParameter("notify"));
        assertEquals("vnd.android.cursor.dir/histories", resolver.getType(dir));
        assertEquals("vnd.android.cursor.item/histories", resolver.getType(item));
        try (Cursor c = resolver.query(item, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        try {
            resolver.query(item, null, "item_type=?", new String[]{"0"}, null);
            fail("an item URI takes no selection");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(item, row());
            fail("rows are inserted through the directory URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.getType(Uri.parse("content://kr.ac.zenvodor.map/other"));
            fail("only histories is served");
        } catch (IllegalArgumentException expected) {
        }
        // A column the table lacks makes the row invalid.
        ContentValues bad = new ContentValues();
        bad.put("no_such_column", 1);
        // bulkInsert is all or nothing. The batch with one bad row returns 0 and drops the good
        // row too, so the count stays at 1, which is the row from the first insert.
        assertEquals(0, resolver.bulkInsert(dir, new ContentValues[]{row(), bad}));
        try (Cursor c = resolver.query(dir, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // A valid batch returns the number of rows inserted. A single insert with a bad column
        // returns null instead of throwing.
        assertEquals(2, resolver.bulkInsert(dir, new ContentValues[]{row(), row()}));
        assertNull(resolver.insert(dir, bad));
    }

    /**
     * Only the notify query parameter decides notification. An update or delete that matches no
     * row (id 999) adds nothing, even with notify=true. The update on the item URI from an insert
     * with notify on raises the count from 1 to 2.
     */
    @Test
    public void notifyFlagDecidesWhetherObserversHear() {
        // Clears any URIs recorded earlier, so the counts below begin at zero.
        shadowOf(resolver).getNotifiedUris().clear();
        resolver.insert(ScmProvider.buildDirUri("histories", false), row());
        assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());
        Uri item = resolver.insert(ScmProvider.buildDirUri("histories", true), row());
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
        ContentValues v = new ContentValues();
        v.put("to_name", "x");
        assertEquals(0, resolver.update(ScmProvider.buildDirUri("histories", true), v, "_id=?", new String[]{"999"}));
        assertEquals(0, resolver.delete(ScmProvider.buildDirUri("histories", true), "_id=?", new String[]{"999"}));
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
        assertEquals(1, resolver.update(item, v, null, null));
        assertEquals(2, shadowOf(resolver).getNotifiedUris().size());
    }

    @Test
    public void clearingFavoritesKeepsRecentRowsAndResettingHistoryKeepsFavorites() throws Exception {
        insert(2048, "unusedFavorite", 0, 5);
        insert(2048, "usedFavorite", 7, 5);
        insert(1025, "stopFavorite", 0, 5);
        // Clearing type 3 deletes the 2048 row whose last time is 0. The used 2048 row keeps its
        // place with favorites set to 0. The 1025 row is left alone.
        ScmModel.clearHistoryByTypeRecord(app, 3, false, false);
        assertEquals(Arrays.asList("usedFavorite:7:0", "stopFavorite:0:5"), names(null));

        insert(1025, "recentStop", 9, 0);
        insert(1025, "recentFavoriteStop", 9, 4);
        // Resetting type 2 acts on the 1025 rows. recentStop (9, favorites 0) is deleted, and
        // recentFavoriteStop keeps favorites 4 but its last time becomes 0. stopFavorite already
        // had last time 0 and is unchanged.
        ScmModel.resetLastTime(app, 2, false);
        // The reset shows up only after some delay, so the test polls until three rows remain.
        waitFor("the reset", () -> names(null).size() == 3);
        assertEquals(Arrays.asList("usedFavorite:7:0", "stopFavorite:0:5", "recentFavoriteStop:0:4"), names(null));

        // Type 1 is the way search's lists: places and routes alike.
        insert(512, "routeFavorite", 0, 5);
        insert(256, "usedPlaceFavorite", 7, 5);
        // Clearing type 1 deletes routeFavorite (512, last time 0) and sets usedPlaceFavorite
        // (256, last time 7) to favorites 0.
        ScmModel.clearHistoryByTypeRecord(app, 1, false, false);
        assertEquals(Arrays.asList("usedFavorite:7:0", "stopFavorite:0:5", "recentFavoriteStop:0:4", "usedPlaceFavorite:7:0"), names(null));
        insert(512, "recentRoute", 9, 0);
        insert(512, "recentFavoriteRoute", 9, 4);
        // Resetting type 1 deletes recentRoute and also usedPlaceFavorite, since both have
        // favorites 0. recentFavoriteRoute drops to last time 0 and keeps favorites 4.
        ScmModel.resetLastTime(app, 1, false);
        java.util.List<String> reset = Arrays.asList("usedFavorite:7:0", "stopFavorite:0:5", "recentFavoriteStop:0:4", "recentFavoriteRoute:0:4");
        waitFor("the way search reset", () -> names(null).equals(reset));
    }

    /**
     * Removing both ids with the flag true deletes row a, whose last time is 0. Row b has last
     * time 8, so it survives with favorites cleared, giving "b:8:0".
     */
    @Test
    public void removingFavoritesDeletesOnlyRowsNeverSeenAsHistory() {
        long unused = insert(256, "a", 0, 3);
        long used = insert(256, "b", 8, 3);
        ScmModel.removeHistoryIdsRecord(app, new ArrayList<>(Arrays.asList(unused, used)), true, false);
        assertEquals(Arrays.asList("b:8:0"), names(null));
    }

    /**
     * For type 1024, findHistoryIdByType matches on toOption1, or on toName when toOption1 is
     * null. findHistoryIdByUrl matches on url and copies the stored last time (6) into the probe.
     */
    @Test
    public void findersMatchByTheKeyOfEachType() {
        RouteItem stop = new RouteItem();
        stop.itemType = 1024;
        stop.toName = "정문";
        stop.toOption1 = "21130";
        stop.url = "https://campus.example/m/bus_stop_detail.action?bus_station_code=21130";
        stop.favorites = 3;
        stop.lastTime = 6;
        ScmModel.insertHistoryRecord(app, stop, false, false);
        RouteItem probe = new RouteItem();
        probe.itemType = 1024;
        probe.toOption1 = "21130";
        assertTrue(ScmModel.findHistoryIdByType(app, probe) >= 0);
        probe.toOption1 = null;
        probe.toName = "정문";
        assertTrue(ScmModel.findHistoryIdByType(app, probe) >= 0);
        probe.url = stop.url;
        assertTrue(ScmModel.findHistoryIdByUrl(app, probe) >= 0);
        assertEquals(6, probe.lastTime);

        RouteItem route = new RouteItem();
        route.itemType = 512;
        route.fromName = app.getString(R.string.current_location);
        route.fromLatitudeC = 1000;
        route.fromLongitudeC = 2000;
        route.toName = "공학관";
        route.favorites = 1;
        ScmModel.insertHistoryRecord(app, route, false, false);
        // The stored from latitude is 1000. The finders still match at 1074, a difference of 74,
        // but not at 1076, a difference of 76.
        route.fromLatitudeC = 1074;
        assertTrue(ScmModel.findHistoryIdByType(app, route) >= 0);
        assertTrue(ScmModel.findHistoryIdByLocations(app, route) >= 0);
        route.fromLatitudeC = 1076;
        assertEquals(-1, ScmModel.findHistoryIdByType(app, route));
        // Without a fromName the same coordinates find no row.
        route.fromName = null;
        assertEquals(-1, ScmModel.findHistoryIdByType(app, route));
    }

    /**
     * The pending slot holds one message, and a later set replaces an earlier one.
     * takePendingMessage empties the slot, so a second take returns null.
     */
    @Test
    public void modelKeepsOnePendingStepAndTheBetterLocation() throws Exception {
        ScmModel model = ((ScmApplication) app).getRepository();
        model.setPendingMessage(Message.obtain(null, 8193));
        model.setPendingMessage(Message.obtain(null, 8199));
        assertEquals(8199, model.takePendingMessage().what);
        assertNull(model.takePendingMessage());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ArrayList<Integer> sent = new ArrayList<>();
        Handler web = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
        // With both providers off, sendLocationToWeb posts exactly one message to the handler. The
        // idle call then delivers it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        model.sendLocationToWeb(app, null, web);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(8198), sent);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        model.startLocationUpdates();
        // A fix with accuracy 5. The next fix is 1 s newer with accuracy 500 and doesn't replace
        // it. One 3 minutes newer does replace it, despite accuracy 500.
        Location precise = fix(37.1, 5, 0);
        shadowOf(lm).simulateLocation(precise);
        AppTestSupport.advance(2000);
        shadowOf(lm).simulateLocation(fix(37.2, 500, 1000));
        AppTestSupport.advance(2000);
        assertEquals(37.1, model.getLastLocation().getLatitude(), 0);
        shadowOf(lm).simulateLocation(fix(37.3, 500, 3 * 60 * 1000));
        AppTestSupport.advance(2000);
        assertEquals(37.3, model.getLastLocation().getLatitude(), 0);
        model.stopLocationUpdates();
    }

    /**
     * Builds a GPS fix at longitude 127 with time 1,000,000 + later ms, so only the gap between
     * fixes matters. Its elapsed-realtime stamp comes from the current clock.
     */
    private static Location fix(double lat, float accuracy, long later) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(127);
        l.setAccuracy(accuracy);
        l.setTime(1_000_000 + later);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
