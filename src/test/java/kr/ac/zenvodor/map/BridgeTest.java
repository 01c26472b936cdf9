/*
 * Calls the bridge that the main WebView exposes as "scm" straight from Java, as the page's script
 * would, and checks the toasts, rows of the histories provider, started intents and shown dialogs
 * that result. setUp writes the start-up preferences and points the app at the server
 * AppTestSupport starts, all before launch. It then idles the main looper and takes the bridge
 * from the WebView shadow. rows() reads saved rows back, target() registers fake apps with the
 * package manager, and chooser() finds the share dialog those apps fill.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page bridge's own jobs, called as the main page calls them through "scm". */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A stop address with division S and station number 21140; the bookmark tests expect the saved
     * row's type and options to follow these parameters, so editing them changes the expected
     * values.
     */
    private static final String STOP = "https://campus.example/m/bus_stop_detail.action?bus_station_div=S&bus_station_code=21140"
            + "&bus_station_mode=B&bus_station_id=S2&bus_stop_id=11210002&station_no=21140";
    private MainActivity activity;
    private BaseWebFunction scm;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIn();
        AppTestSupport.startUpScreensAnswered();
        // Every preference is written before launch() so it is already in place when the activity
        // starts.
        ScmModel.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("notice.run.enabled", false).commit();
        activity = StartUpTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // The object registered under "scm" is cast to BaseWebFunction so its methods are called
        // directly, with no script run.
        scm = (BaseWebFunction) shadowOf((WebView) activity.findViewById(R.id.content_web)).getJavascriptInterface("scm");
    }

    /**
     * Reads the histories directory Uri with every column and the caller's selection; each caller
     * closes the cursor with try-with-resources.
     */
    private Cursor rows(String selection, String... args) {
        return activity.getContentResolver().query(ScmProvider.buildDirUri("histories", false), null, selection, args, null);
    }

    @Test
    public void bookmarkTogglesEachKindOfPage() throws Exception {
        // The two last coordinates are empty, and the test expects the no-bookmark toast and no
        // mark: nothing is saved without them.
        scm.bookmark("4", "공학관 셔틀 정류장", "", STOP, "37.4497", "126.9524", "", "", null);
        assertEquals(activity.getString(R.string.alert_no_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals("0", scm.checkBookmark(STOP));

        // Once the coordinates are given the stop is saved: 1025 is what
        // ItemLabels.typeForCategory gives for division S, and both option1 columns hold the
        // address's station number.
        scm.bookmark("4", "공학관 셔틀 정류장", "", STOP, "37.4497", "126.9524", "1097000", "485000", null);
        assertEquals(activity.getString(R.string.alert_favorites_added), ShadowToast.getTextOfLatestToast());
        assertEquals("1", scm.checkBookmark(STOP));
        try (Cursor c = rows("url=?", STOP)) {
            c.moveToFirst();
            assertEquals(1025, c.getInt(c.getColumnIndex("item_type")));
            assertEquals("21140", c.getString(c.getColumnIndex("to_option1")));
            assertEquals("21140", c.getString(c.getColumnIndex("from_option1")));
        }
        // The same call again toggles the stop off and deletes its row.
        scm.bookmark("4", "공학관 셔틀 정류장", "", STOP, "37.4497", "126.9524", "1097000", "485000", null);
        assertEquals("0", scm.checkBookmark(STOP));
        try (Cursor c = rows("url=?", STOP)) {
            assertEquals(0, c.getCount());
        }

        // bus_route_type=2 is expected as 1057, the value of ItemLabels.getItemType("2"), with
        // bus_route_id kept in to_id.
        String route = "https://campus.example/m/shuttle_bus_detail.action?flag=list&bus_route_id=R2&bus_route_type=2";
        scm.bookmark("5", "출퇴근 셔틀", "", route, "", "", "", "", null);
        try (Cursor c = rows("url=?", route)) {
            c.moveToFirst();
            assertEquals(1057, c.getInt(c.getColumnIndex("item_type")));
            assertEquals("R2", c.getString(c.getColumnIndex("to_id")));
        }

        String event = "https://campus.example/m/event_detail.action?event_seq=3";
        // The event's period comes as one string; the row is expected to hold the part before " ~
        // " in to_option1 and the part after it in to_option2.
        scm.bookmark("EV10100010", "사진 전시", "미술관", event, "", "", "", "", "2026-04-01 ~ 2026-04-30");
        try (Cursor c = rows("url=?", event)) {
            c.moveToFirst();
            assertEquals(2048, c.getInt(c.getColumnIndex("item_type")));
            assertEquals("2026-04-01", c.getString(c.getColumnIndex("to_option1")));
            assertEquals("2026-04-30", c.getString(c.getColumnIndex("to_option2")));
        }
    }

    @Test
    public void bookmarkOfARecentPlaceOnlyClearsTheFavoriteMark() {
        // A history row with the same type and station number, but no favorite time, exists before
        // the first bookmark.
        RouteItem seen = new RouteItem();
        seen.itemType = 1025;
        seen.toOption1 = "21140";
        seen.lastTime = 1000;
        ScmModel.insertHistoryRecord(activity, seen, false, false);
        scm.bookmark("4", "공학관 셔틀 정류장", "", STOP, "37.4497", "126.9524", "1097000", "485000", null);
        assertEquals("1", scm.checkBookmark(STOP));
        // Clearing the mark here leaves that row in place, whereas a stop saved only as a favorite
        // was deleted.
        scm.bookmark("4", "공학관 셔틀 정류장", "", STOP, "37.4497", "126.9524", "1097000", "485000", null);
        assertEquals("0", scm.checkBookmark(STOP));
        try (Cursor c = rows("to_option1=?", "21140")) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void roadBookmarkTogglesARoute() {
        // The same seven arguments go to every call; setRoadBookmark toggles the route and
        // checkRoadBookmark answers "1" or "0" as a string.
        assertEquals("0", scm.checkRoadBookmark("1097000", "485000", "중앙도서관", "1090000", "486000", "공학관", "FOOT"));
        scm.setRoadBookmark("1097000", "485000", "중앙도서관", "1090000", "486000", "공학관", "FOOT");
        assertEquals("1", scm.checkRoadBookmark("1097000", "485000", "중앙도서관", "1090000", "486000", "공학관", "FOOT"));
        scm.setRoadBookmark("1097000", "485000", "중앙도서관", "1090000", "486000", "공학관", "FOOT");
        assertEquals("0", scm.checkRoadBookmark("1097000", "485000", "중앙도서관", "1090000", "486000", "공학관", "FOOT"));
    }

    @Test
    public void statusInfoAndPagesThatLeaveTheApp() throws Exception {
        // disabled_yn follows the thedisabled.enabled preference at call time: N before it is set,
        // Y after.
        JSONObject status = new JSONObject(scm.getAppStatusInfo());
        assertEquals("ANDROID", status.getString("os"));
        assertEquals("1.0", status.getString("version"));
        assertEquals("N", status.getString("disabled_yn"));
        ScmModel.getPrefs(activity).edit().putBoolean("thedisabled.enabled", true).commit();
        assertEquals("Y", new JSONObject(scm.getAppStatusInfo()).getString("disabled_yn"));

        scm.moveBrowserUrl("https://portal.example/");
        assertEquals("https://portal.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        scm.moveErrSendPage("1", "E01", "user", "message");
        assertEquals(SendErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A fake app that the shadow package manager returns for a matching intent; nonLocalizedLabel
     * becomes its row label.
     */
    private static ResolveInfo target(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "example." + name;
        info.activityInfo.name = "example." + name + ".Main";
        info.nonLocalizedLabel = name;
        return info;
    }

    /** The last share chooser shown. */
    private static AlertDialog chooser() {
        // Keeps the last AlertDialog with a list among every dialog shown so far, so an old
        // chooser comes back when no new one appeared; null when there is none.
        AlertDialog last = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                last = (AlertDialog) d;
            }
        }
        return last;
    }

    @Test
    public void shareSendsTextOrPutsTheEventInTheCalendar() throws Exception {
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target("messenger"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), target("calendar"));

        // Only the text target resolves, hence one row; the shared text is the title, a newline
        // and the address with the empty parameter dropped and the value form-encoded, its space
        // as +.
        scm.shareData("중앙도서관", "https://campus.example/m/search_result.action?seq=101&empty=&sName=가 나", "", "");
        AlertDialog chooser = chooser();
        assertEquals(1, chooser.getListView().getCount());
        clickRow(chooser.getListView(), 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("중앙도서관\nhttps://campus.example/m/search_result.action?seq=101&sName=%EA%B0%80+%EB%82%98",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        scm.shareEventData("사진 전시", "https://campus.example/m/event_detail.action?event_seq=3", "2026-04-01", "2026-04-30", "미술관");
        // An event share right after the text share opens no new dialog; after the 2300 ms sleep
        // the same call opens one listing both the calendar and the text target.
        assertTrue(chooser() == chooser);
        Thread.sleep(2300);
        scm.shareEventData("사진 전시", "https://campus.example/m/event_detail.action?event_seq=3", "2026-04-01", "2026-04-30", "미술관");
        AlertDialog events = chooser();
        assertEquals(2, events.getListView().getCount());
        clickRow(events.getListView(), 0);
        // Row 0 is the calendar target; its begin time is checked against MapUtils.parseDateMillis
        // of the start date within 60000 ms.
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("사진 전시", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(MapUtils.parseDateMillis("2026-04-01"), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0), 60000);
    }
}
