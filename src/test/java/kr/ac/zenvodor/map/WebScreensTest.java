/*
 * Tests the web-backed screens through each WebView's Robolectric shadow. Tests call the
 * JavaScript interface registered as "scm" to act as the page, call WebViewClient.onPageStarted by
 * hand to stand for navigation, and read the last loaded URL to see what the app sent back. Campus
 * tour state is read from ScmModel's prefs, and beacon zone events arrive as broadcasts limited to
 * the app's package. WebFragment and SearchWebFragment are also added directly with argument
 * bundles, which checks how the arguments shape their bars.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web screens: WebFragment, SearchWebFragment and the campus tour. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Broadcast actions for beacon zone events, with the zone number in the extra "zone.zoneNo".
     */
    private static final String ENTER = "kr.ac.zenvodor.map.action.BEACON.ZONE_ENTER";
    private static final String EXIT = "kr.ac.zenvodor.map.action.BEACON.ZONE_EXIT";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppTestSupport.launchAnswered();
    }

    private Fragment top() {
        return AppTestSupport.top(activity);
    }

    /**
     * Runs posted main-looper work, so UI changes land before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView web(Fragment f, int id) {
        return shadowOf((WebView) f.requireView().findViewById(id));
    }

    private static BaseWebFunction scm(Fragment f, int id) {
        return (BaseWebFunction) web(f, id).getJavascriptInterface("scm");
    }

    /**
     * Waits until the menu has 10 rows, then clicks row 4, which is expected to open the tour.
     */
    private Fragment openTour() throws Exception {
        ListView menu = activity.findViewById(R.id.menu_list);
        waitFor("the menu", () -> menu.getCount() == 10);
        clickRow(menu, 4);
        assertTrue(top() instanceof CampusTourFragment);
        return top();
    }

    /**
     * Sends the zone broadcast, then idles so the receivers run before the caller reads the
     * WebView.
     */
    private static void beacon(String action, int zone) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("zone.zoneNo", zone)
                .setPackage("kr.ac.zenvodor.map"));
        idle();
    }

    @Test
    public void campusTourFollowsThePageAndTheBeaconZones() throws Exception {
        Fragment tour = openTour();
        BaseWebFunction scm = scm(tour, R.id.web);
        // Status "S" stores state 1 in prefs and hides the action bar.
        scm.setTourStatus("1", "S");
        idle();
        assertEquals(1, ScmModel.getPrefs(activity).getInt("campustour.state", 0));
        assertEquals(View.GONE, tour.requireView().findViewById(R.id.actionbar).getVisibility());
        Thread.sleep(500);
        idle();
        // Zone 99 sends nothing to the page, so the last load is still the tour list.
        beacon(ENTER, 99);
        assertEquals(MapUtils.toAbsoluteUrl("/m/campus_tour_list.action"), web(tour, R.id.web).getLastLoadedUrl());
        // Zone 13 is resent on each poll until the page receives the show-icon call with Y.
        waitFor("the tour spot", () -> {
            beacon(ENTER, 13);
            return "javascript:appScript.showTourBeaconIcon('Y')".equals(web(tour, R.id.web).getLastLoadedUrl());
        });
        // Leaving zone 13 sends the same call with N.
        beacon(EXIT, 13);
        assertEquals("javascript:appScript.showTourBeaconIcon('N')", web(tour, R.id.web).getLastLoadedUrl());

        // While the tour runs, back is handled by asking the page to go back in its own history.
        assertTrue(((BaseFragment) tour).handleBackPressed());
        assertEquals("javascript:appScript.campus_history_back()", web(tour, R.id.web).getLastLoadedUrl());

        // Starting the tour map page makes the app load script containing data-freeze-topbar.
        web(tour, R.id.web).getWebViewClient().onPageStarted((WebView) tour.requireView().findViewById(R.id.web),
                MapUtils.toAbsoluteUrl("/m/campus_tour_map.action"), null);
        assertTrue(web(tour, R.id.web).getLastLoadedUrl().contains("data-freeze-topbar"));

        // Status "E" stores state 0 and shows the action bar again. After that, an exit beacon no
        // longer sends N, and back loads the tour list instead.
        scm.setTourStatus("1", "E");
        idle();
        assertEquals(0, ScmModel.getPrefs(activity).getInt("campustour.state", 1));
        assertEquals(View.VISIBLE, tour.requireView().findViewById(R.id.actionbar).getVisibility());
        beacon(EXIT, 13);
        assertFalse("javascript:appScript.showTourBeaconIcon('N')".equals(web(tour, R.id.web).getLastLoadedUrl()));
        assertTrue(((BaseFragment) tour).handleBackPressed());
        assertEquals(MapUtils.toAbsoluteUrl("/m/campus_tour_list.action"), web(tour, R.id.web).getLastLoadedUrl());
    }

    @Test
    public void webScreenKeepsTitlesAndHistoryAndAnswersThePage() throws Exception {
        activity.findViewById(R.id.btn_lb).performClick();
        idle();
        Fragment page = top();
        TextView title = page.requireView().findViewById(R.id.actionbar).findViewById(R.id.text);
        // The lb button opens the surrounding facilities page with that string as title.
        assertEquals(activity.getString(R.string.surrounding_facilities), title.getText().toString());
        BaseWebFunction scm = scm(page, R.id.web);
        // A relative path is loaded as its absolute URL in the same WebView.
        scm.moveNextPage("식당", "", "/m/facility_detail.action?seq=4", "N");
        idle();
        assertEquals(MapUtils.toAbsoluteUrl("/m/facility_detail.action?seq=4"), web(page, R.id.web).getLastLoadedUrl());
        web(page, R.id.web).getWebViewClient().onPageStarted((WebView) page.requireView().findViewById(R.id.web),
                MapUtils.toAbsoluteUrl("/m/facility_detail.action?seq=4"), null);
        // Starting the detail page hides the title but keeps its space (INVISIBLE).
        assertEquals(View.INVISIBLE, title.getVisibility());

        // "Y" shows both the location button and its spacer.
        scm.showMyLocationBtn("Y");
        idle();
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.btn_curlocation).getVisibility());
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.curlocation_space2).getVisibility());

        // A download opens the file URL in another activity instead of the WebView.
        web(page, R.id.web).getDownloadListener().onDownloadStart("https://campus.example/files/map.pdf", "", "", "application/pdf", 10);
        assertEquals("https://campus.example/files/map.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // A tel: path becomes a started activity with that URI.
        scm.moveNextPage("전화", "", "tel:0212345678", "N");
        idle();
        assertEquals("tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());

        // The first click goes back to the facility list inside the WebView. The second, with no
        // page history left, leaves the fragment.
        page.requireView().findViewById(R.id.left_icon).performClick();
        idle();
        assertEquals(MapUtils.toAbsoluteUrl("/m/facility_list.action"), web(page, R.id.web).getLastLoadedUrl());
        page.requireView().findViewById(R.id.left_icon).performClick();
        idle();
        assertFalse(top() == page);
    }

    @Test
    public void actionBarStylesFollowTheArguments() {
        // Each pass adds a new WebFragment on top of the earlier ones and checks only that one's
        // bar. Style 1 gives a light title color, style 2 an invisible title over a gradient, and
        // style 3 hides the bar.
        for (int style = 1; style <= 3; style++) {
            WebFragment page = new WebFragment();
            Bundle args = new Bundle();
            args.putString("param.url", MapUtils.toAbsoluteUrl("/m/page.action"));
            args.putString("param.title", "제목");
            args.putInt("param.actionbar.style", style);
            page.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().add(R.id.content_main, page).commitNow();
            View bar = page.requireView().findViewById(R.id.actionbar);
            TextView title = bar.findViewById(R.id.text);
            if (style == 1) {
                assertEquals(activity.getColor(R.color.actionbar_title_color_light), title.getCurrentTextColor());
            } else if (style == 2) {
                assertEquals(View.INVISIBLE, title.getVisibility());
                assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.bg_grad).getVisibility());
            } else {
                assertEquals(View.GONE, bar.getVisibility());
            }
        }
    }

    @Test
    public void searchWebScreenShowsItsBarsAndOpensNextPages() {
        SearchWebFragment page = new SearchWebFragment();
        Bundle args = new Bundle();
        String start = MapUtils.toAbsoluteUrl("/m/search_result.action?seq=101");
        args.putString("param.url", start);
        args.putString("param.title", "중앙도서관");
        // Opened as a popup, so the static back control at the end finishes the activity.
        args.putBoolean("popup", true);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_main, page).commitNow();
        WebView web = page.requireView().findViewById(R.id.web);
        assertEquals("중앙도서관", ((TextView) page.requireView().findViewById(R.id.search_text)).getText().toString());
        // The start URL shows the search bar.
        shadowOf(web).getWebViewClient().onPageStarted(web, start, null);
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.searchbar).getVisibility());
        // Any other URL swaps the search bar for the action bar.
        shadowOf(web).getWebViewClient().onPageStarted(web, start + "&more", null);
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.actionbar).getVisibility());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.searchbar).getVisibility());

        ((BaseWebFunction) shadowOf(web).getJavascriptInterface("scm")).moveNextPage("상세", "", "/m/detail.action", "N");
        idle();
        assertEquals(MapUtils.toAbsoluteUrl("/m/detail.action"), top().requireArguments().getString("param.url"));

        assertEquals(activity.getString(R.string.map_back_text),
                ((TextView) page.requireView().findViewById(R.id.static_back_text)).getText().toString());
        page.requireView().findViewById(R.id.static_back_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
