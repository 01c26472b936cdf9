/*
 * Drives the main screen of an app launched with the start-up screens done and AppTestSupport's
 * server answering. It covers the drawer menu, the map controls, the scroll menu and the page
 * bridge. Checks read the fragment on top of content_main, the javascript: URLs loaded into the
 * main WebView, toasts, dialogs and started activities. setUp waits for the menu to fill, as its
 * entries come from the server on a worker thread. row() finds an entry by label, and click() and
 * clickRow idle the main looper so that posted fragment transactions finish before each check.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static kr.ac.zenvodor.map.AppTestSupport.dialogWith;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private ListView menu;

    @Before
    public void setUp() throws Exception {
        activity = AppTestSupport.launchAnswered();
        menu = activity.findViewById(R.id.menu_list);
        // The count the tests expect from the server's menu; waitFor keeps idling the looper until
        // the list holds it or 10000 ms pass.
        waitFor("the menu", () -> menu.getCount() == 10);
    }

    /**
     * Looks entries up by label so the tests don't rest on menu order; a missing label fails with
     * that label as the message.
     */
    private int row(String label) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(((MapMarker) menu.getAdapter().getItem(i)).label)) {
                return i;
            }
        }
        throw new AssertionError(label);
    }

    private Fragment top() {
        return AppTestSupport.top(activity);
    }

    private ShadowWebView page() {
        return shadowOf((WebView) activity.findViewById(R.id.content_web));
    }

    /**
     * Idles after the click so posted work, such as fragment commits, has run before the caller
     * checks.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerMenuShowsServerEntriesWithIconsAndOpensTheirScreens() throws Exception {
        MapMarker first = (MapMarker) menu.getAdapter().getItem(0);
        // The icon is set after the entry appears, so the test waits for it.
        waitFor("the first icon", () -> first.icon != null);
        // The first entry's zIndex field holds the map menu drawable id.
        assertEquals(R.drawable.menu_map_icon, first.zIndex);
        // The expression yields 71 only when that entry's index is not negative, so this checks
        // the index and nothing else.
        assertEquals(71, ((MapMarker) menu.getAdapter().getItem(row("연혁"))).index >= 0 ? 71 : -1);

        clickRow(menu, row("버스"));
        assertTrue(top() instanceof BusSearchFragment);

        clickRow(menu, row("학교 안내"));
        assertTrue(top() instanceof WebFragment);
        // The page entry's address is the server address plus its path, and it carries the content
        // number 65535.
        assertEquals(MapUtils.serverUrl() + "/m/about.action", top().requireArguments().getString("param.url"));
        assertEquals(65535, top().requireArguments().getInt("param.content"));

        clickRow(menu, row("포털"));
        // An absolute address from the menu is opened as given.
        assertEquals("https://portal.example/", top().requireArguments().getString("param.url"));

        activity.findViewById(R.id.menu_footer).performClick();
        // The footer starts SettingActivity rather than a fragment.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disabledModeToggleShowsTheOverlayControl() {
        View control = activity.findViewById(R.id.btn_cb);
        assertEquals(View.GONE, control.getVisibility());
        // The mode row toggles both the overlay button's visibility and the thedisabled.enabled
        // preference.
        clickRow(menu, row(activity.getString(R.string.thedisabled_mode)));
        assertEquals(View.VISIBLE, control.getVisibility());
        assertTrue(ScmModel.getPrefs(activity).getBoolean("thedisabled.enabled", false));

        click(R.id.btn_cb);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cbmenu_layout).getVisibility());
        // The two overlay boxes exclude each other: checking the second unchecks the first, and
        // every change loads viewDisabled with the box number and on or off.
        click(R.id.cbmenu1);
        assertEquals("javascript:appScript.viewDisabled('1', 'on')", page().getLastLoadedUrl());
        click(R.id.cbmenu2);
        assertFalse(((CheckBox) activity.findViewById(R.id.cbmenu1)).isChecked());
        assertEquals("javascript:appScript.viewDisabled('2', 'on')", page().getLastLoadedUrl());

        // Turning the mode off hides the button, unchecks the checked box and tells the page that
        // this box is off.
        clickRow(menu, row(activity.getString(R.string.thedisabled_mode)));
        assertEquals(View.GONE, control.getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbmenu2)).isChecked());
        assertEquals("javascript:appScript.viewDisabled('2', 'off')", page().getLastLoadedUrl());
    }

    @Test
    public void mapControlsAskThePageAndOpenScreens() {
        click(R.id.btn_density);
        assertEquals("javascript:drawBuilCall()", page().getLastLoadedUrl());

        // With no fix of the app's own, the device's last known fix goes to the page; with
        // neither, the not-found toast shows.
        LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.btn_curlocation);
        assertEquals(activity.getString(R.string.not_found_location), ShadowToast.getTextOfLatestToast());
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(37.4585);
        known.setLongitude(126.95);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        click(R.id.btn_curlocation);
        // The last known fix reaches the page as plain decimal strings, each in single quotes.
        assertEquals("javascript:appScript.getLocationFromApp('37.4585','126.95')", page().getLastLoadedUrl());

        // Once the app has a fix of its own, 37.46 is sent instead of the older last known
        // 37.4585.
        AppTestSupport.moveTo(activity, 37.46, 126.95);
        click(R.id.btn_curlocation);
        assertEquals("javascript:appScript.getLocationFromApp('37.46','126.95')", page().getLastLoadedUrl());

        click(R.id.btn_control);
        // The control button fades the search bar to alpha 0; it is clicked again before the
        // search text is tapped.
        assertEquals(0f, activity.findViewById(R.id.searchbar).getAlpha(), 0f);
        click(R.id.btn_control);

        // The search text, right button and left button each open their own screen, the last one
        // the facility list page.
        click(R.id.search_text);
        assertTrue(top() instanceof SearchHistoryFragment);
        click(R.id.btn_rb);
        assertTrue(top() instanceof WaySearchFragment);
        click(R.id.btn_lb);
        assertEquals(MapUtils.serverUrl() + "/m/facility_list.action", top().requireArguments().getString("param.url"));

        LinearLayout scroll = activity.findViewById(R.id.main_scroll_menu);
        // The scroll menu has three items: the facility map page, the bus search opened on tab 2,
        // and the favorites.
        assertEquals(3, scroll.getChildCount());
        scroll.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top().requireArguments().getString("param.url").startsWith(MapUtils.serverUrl() + "/m/facility_map.action?"));
        scroll.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof BusSearchFragment);
        assertEquals(2, ((TabView) top().requireView().findViewById(R.id.search_tab)).getCurrentTab());
        // The menu button inside the bus search screen opens the activity's drawer at the end
        // edge.
        top().requireView().findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer slides as the window draws; here the clock runs on and it settles.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        AppTestSupport.advance(1000);
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void favoritesOnTheMapGoToThePageOrSayThereAreNone() {
        LinearLayout scroll = activity.findViewById(R.id.main_scroll_menu);
        clickRow(menu, row(activity.getString(R.string.thedisabled_mode)));
        click(R.id.btn_cb);
        click(R.id.cbmenu1);
        // With the overlay on and no favorites saved, the third scroll item shows the
        // empty-favorites dialog.
        scroll.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogWith(activity.getString(R.string.mainScrollMenuavoriteEmptySubTitle)));
        // The overlay box that the favorites turn off is turned off on the page too.
        assertFalse(((CheckBox) activity.findViewById(R.id.cbmenu1)).isChecked());
        assertEquals("javascript:appScript.viewDisabled('1', 'off')", page().getLastLoadedUrl());

        // A place row with a favorite time makes the same click evaluate script that asks whether
        // appScript.viewFavorite exists.
        RouteItem place = new RouteItem();
        place.itemType = 256;
        place.toName = "중앙도서관";
        place.toLatitude = 37.4597;
        place.toLongitude = 126.952;
        place.url = "https://campus.example/m/search_result.action?seq=101";
        place.favorites = System.currentTimeMillis();
        ScmModel.insertHistoryRecord(activity, place, false, false);
        scroll.getChildAt(2).performClick();
        assertEquals("typeof appScript.viewFavorite === 'function'", page().getLastEvaluatedJavascript());
    }

    @Test
    public void backClosesTheDrawerThenLeavesTheTopScreen() {
        click(R.id.search_text);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END, false);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // The first back press only closes the drawer, so the search history screen stays on top;
        // the second press removes it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof SearchHistoryFragment);
        drawer.closeDrawer(Gravity.END, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top() instanceof SearchHistoryFragment);
    }

    @Test
    public void pageBridgeOpensNextPagesAndAsksForUpdates() {
        BaseWebFunction scm = (BaseWebFunction) page().getJavascriptInterface("scm");
        // The path decides the arguments of the opened page: the density error path gives content
        // 45120, the notice path action bar style 2.
        scm.moveNextPage("혼잡도", "", "/m/density_info_error.action", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45120, top().requireArguments().getInt("param.content"));
        scm.moveNextPage("공지", "", "/m/notice_view.action", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, top().requireArguments().getInt("param.actionbar.style"));

        // updateVersion shows a dialog found by its message text; its negative button opens the
        // app's store page by a market: address and finishes the activity.
        scm.updateVersion();
        android.app.AlertDialog update = (android.app.AlertDialog) dialogWith("새로운 버전");
        update.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=kr.ac.zenvodor.map", market.getDataString());
        assertTrue(activity.isFinishing());
    }
}
