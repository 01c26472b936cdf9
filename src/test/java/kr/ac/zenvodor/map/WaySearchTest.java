/*
 * Drives way search end to end under Robolectric. setUp registers the map app's package, launches
 * the main activity through AppTestSupport and moves to 37.4664,126.9487, which becomes the
 * current location. Places come from the search fragment, the pin map page, the my-location
 * button, or a web page calling the "scm" script bridge. Each confirmed route is checked through
 * the data of the next started activity, whose route URI has the form sp=start&ep=end&by=FOOT.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static kr.ac.zenvodor.map.AppTestSupport.dialogWith;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.map.ui.CoordinatePair;

/** Way search: places from search, the map and my location, the route handed to the map app. */
@RunWith(RobolectricTestRunner.class)
public class WaySearchTest {
    /**
     * Dialog text that identifies the route confirmation dialog.
     */
    private static final String MOVE = "카카오맵으로 이동합니다.";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PackageInfo mapApp = new PackageInfo();
        mapApp.packageName = "net.daum.android.map";
        // Makes the shadow package manager report the map app as installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mapApp);
        activity = AppTestSupport.launchAnswered();
        // The coordinates that appear as sp wherever the route starts at the current location.
        AppTestSupport.moveTo(activity, 37.4664, 126.9487);
    }

    private Fragment top() {
        return AppTestSupport.top(activity);
    }

    /**
     * Clicks the from or to field and expects the search fragment on top. It then enters the word,
     * fires the IME search action, waits for results and clicks the first row.
     */
    private void pickBySearch(Fragment way, int field, String word) throws Exception {
        way.requireView().findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = top();
        assertTrue(search instanceof SearchByWayFragment);
        EditText input = search.requireView().findViewById(R.id.search_input);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.requireView().findViewById(R.id.search_list);
        waitFor("a place for " + word, () -> results.getAdapter().getCount() > 0);
        clickRow(results, 0);
    }

    /**
     * Waits for the dialog, presses its positive button, and idles so the launch runs. It then
     * dismisses the dialog and returns the intent that was started.
     */
    private Intent confirmRoute() throws Exception {
        waitFor("the route dialog", () -> dialogWith(MOVE) != null);
        AlertDialog dialog = (AlertDialog) dialogWith(MOVE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dismiss();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routeBetweenSearchedPlacesGoesToTheMapAppAndIntoHistory() throws Exception {
        activity.findViewById(R.id.btn_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment way = top();
        // A new way search starts from the current location label.
        assertEquals(activity.getString(R.string.current_location), ((TextView) way.requireView().findViewById(R.id.input_from)).getText().toString());

        pickBySearch(way, R.id.input_to, "공학관");
        assertTrue(top() == way);
        Intent route = confirmRoute();
        // sp is the current location and ep is the searched place.
        assertEquals("daummaps://route?sp=37.4664,126.9487&ep=37.4495,126.9526&by=FOOT", route.getDataString());

        pickBySearch(way, R.id.input_from, "Central Library");
        // The from field shows the place name exactly as the result gave it.
        assertEquals("중앙도서관(62)", ((TextView) way.requireView().findViewById(R.id.text_from)).getText().toString());
        confirmRoute();
        ListView history = way.requireView().findViewById(R.id.history_content).findViewById(R.id.history_list);
        // The two searched places and the route between them.
        waitFor("the route in history", () -> history.getCount() == 3);
        // The newest route comes first, written "from → to".
        assertEquals("중앙도서관(62) → 공학관(301)", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.text)).getText().toString());

        // btn_change swaps the ends. The old destination 37.4495,126.9526 becomes sp and the
        // library's 37.4597,126.952 becomes ep.
        way.requireView().findViewById(R.id.btn_change).performClick();
        assertEquals("daummaps://route?sp=37.4495,126.9526&ep=37.4597,126.952&by=FOOT", confirmRoute().getDataString());
    }

    @Test
    public void placesComeFromTheMapAndFromMyLocation() throws Exception {
        activity.findViewById(R.id.btn_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment way = top();
        way.requireView().findViewById(R.id.input_to).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = top();
        ((TabView) search.requireView().findViewById(R.id.search_tab)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = top();
        assertTrue(map instanceof RoadSearchMapFragment);
        WebView web = map.requireView().findViewById(R.id.webview);
        assertEquals(MapUtils.toAbsoluteUrl("/m/road_pin.action"), shadowOf(web).getLastLoadedUrl());
        // Selecting asks the page for the current map data through a javascript: URL.
        map.requireView().findViewById(R.id.btn_select).performClick();
        assertEquals("javascript:appScript.getRequestCurMapData()", shadowOf(web).getLastLoadedUrl());
        ((BaseWebFunction) shadowOf(web).getJavascriptInterface("scm")).setMapDataToApp("37.4585", "126.95", "1097000", "485000", "보건진료소");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() == way);
        assertEquals("보건진료소", ((TextView) way.requireView().findViewById(R.id.input_to)).getText().toString());
        assertEquals("daummaps://route?sp=37.4664,126.9487&ep=37.4585,126.95&by=FOOT", confirmRoute().getDataString());

        way.requireView().findViewById(R.id.input_to).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // set_mylocation puts the current location label back in the to field.
        top().requireView().findViewById(R.id.set_mylocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.current_location), ((TextView) way.requireView().findViewById(R.id.input_to)).getText().toString());
    }

    @Test
    public void anUnreadableCoordinateReplyLetsTheNextSearchRun() throws Exception {
        // A reply of 200 with an empty JSON object carries no coordinate, so the search ends in
        // the not-found toast.
        com.sun.net.httpserver.HttpServer server = AppTestSupport.answering(200, "{}");
        activity.findViewById(R.id.btn_lb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = top().requireView().findViewById(R.id.web);
        ((BaseWebFunction) shadowOf(page).getJavascriptInterface("scm")).searchRoadMove("학생회관", "37.46", "126.9506");
        waitFor("the failure", () -> activity.getString(R.string.not_found_location).equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        AppTestSupport.useStandIn();
        // Once the server is gone, swapping still confirms a route from the page's coordinates to
        // the current location. The failed reply left nothing blocking the next search.
        top().requireView().findViewById(R.id.btn_change).performClick();
        assertEquals("daummaps://route?sp=37.46,126.9506&ep=37.4664,126.9487&by=FOOT", confirmRoute().getDataString());
    }

    /**
     * searchRoadMove from the facilities page opens WaySearchFragment with its view GONE. It goes
     * straight to the confirmation dialog, from the current location to the page's coordinates.
     */
    @Test
    public void pageNamesADestinationAndTheRouteOpensAtOnce() throws Exception {
        activity.findViewById(R.id.btn_lb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = top().requireView().findViewById(R.id.web);
        ((BaseWebFunction) shadowOf(page).getJavascriptInterface("scm")).searchRoadMove("학생회관", "37.46", "126.9506");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment way = top();
        assertTrue(way instanceof WaySearchFragment);
        assertEquals(View.GONE, way.requireView().getVisibility());
        assertEquals("daummaps://route?sp=37.4664,126.9487&ep=37.46,126.9506&by=FOOT", confirmRoute().getDataString());
    }
}
