/*
 * Follows MainActivity's start-up chain: the launch screen, terms agreement, location permission
 * dialog, help screen and notice dialog. Answers are kept between launches, so a second launch
 * skips the screens already answered and goes through a GPS check. Other tests start the activity
 * from an app link, an event intent or a density extra, and check which page opens and with which
 * URL. The last test checks that the menu and search bar state survive recreation. Time moves
 * through advance and waitFor, because each step is posted to the main looper.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.advance;
import static kr.ac.zenvodor.map.AppTestSupport.dialogWith;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.map.ui.HelpFragment;
import app.map.ui.LaunchFragment;
import app.map.ui.TermsAgreementFragment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The notice text, found by dialogWith to tell that the chain has reached its last step.
     */
    private static final String NOTICE = "버스 도착 정보가 추가되었습니다.";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIn();
    }

    /**
     * Starts MainActivity as the launcher would; SettingsTest also uses it.
     */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        // Idles the main looper so fragment changes posted by the click have run before the test
        // looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean chainScreensGone(FragmentManager fm) {
        // True only when none of the launch, terms and help fragments is left.
        return fm.findFragmentByTag(LaunchFragment.TAG) == null && fm.findFragmentByTag(TermsAgreementFragment.TAG) == null
                && fm.findFragmentByTag(HelpFragment.TAG) == null;
    }

    @Test
    public void firstAndSecondStartRunTheChainToTheNotice() throws Exception {
        MainActivity activity = launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag(LaunchFragment.TAG));
        // After 1500 ms the launch screen has gone.
        advance(1500);
        assertNull(fm.findFragmentByTag(LaunchFragment.TAG));

        Fragment terms = fm.findFragmentByTag(TermsAgreementFragment.TAG);
        assertNotNull(terms);
        // Agreeing to only the first term leaves start refused: a toast asks for full agreement
        // and the terms screen stays.
        click(terms, R.id.terms1_check_yes);
        click(terms, R.id.btn_start);
        assertEquals(activity.getString(R.string.terms_msg_all_agreement), ShadowToast.getTextOfLatestToast());
        assertNotNull(fm.findFragmentByTag(TermsAgreementFragment.TAG));
        click(terms, R.id.terms2_check_yes);
        // Agreeing to both terms also checks the "all" box.
        assertTrue(((CheckBox) terms.requireView().findViewById(R.id.check_all)).isChecked());
        click(terms, R.id.btn_start);

        Fragment help = fm.findFragmentByTag(HelpFragment.TAG);
        assertNotNull(help);
        // Starting replaces the terms with the help screen and shows the permission explanation
        // dialog.
        assertNull(fm.findFragmentByTag(TermsAgreementFragment.TAG));
        Fragment permission = fm.findFragmentByTag("PermissionMsgDialogFragment");
        assertNotNull(permission);
        ((Dialog) ((androidx.fragment.app.DialogFragment) permission).requireDialog()).findViewById(R.id.btn_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Closing help ends the chain with the notice dialog.
        click(help, R.id.btn_close);
        waitFor("the notice", () -> dialogWith(NOTICE) != null);
        assertTrue(chainScreensGone(fm));

        // A second start skips the screens already answered and still ends at the notice, after
        // the GPS check.
        android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is turned off before the second launch, so the GPS alert must appear.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        MainActivity second = launch();
        advance(1500);
        assertNotNull(dialogWith(second.getString(R.string.alert_gps_off)));
        assertTrue(chainScreensGone(second.getSupportFragmentManager()));
        waitFor("the notice again", () -> dialogWith(NOTICE) != null);
        ((AlertDialog) dialogWith(NOTICE)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ScmModel.getPrefs(second).getBoolean("notice.run.enabled", true));
    }

    @Test
    public void deniedOrCancelledLocationEndsInTheExitDialog() {
        MainActivity activity = launch();
        // A denied location permission shows the exit dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(dialogWith("권한승인을 하지 않으면"));
        dialogWith("권한승인을 하지 않으면").dismiss();
        // Empty arrays, as for a cancelled request, show the same dialog again after the first was
        // dismissed.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNotNull(dialogWith("권한승인을 하지 않으면"));
    }

    @Test
    public void appLinkOpensThePlaceWhoseNumberItNames() throws Exception {
        AppTestSupport.startUpScreensAnswered();
        // The link names place number 62; the place page opens through a search for "62" with
        // con_type F and the place's seq 101.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://campus.example/m/place.action?seq=62"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        waitFor("the place page", () -> fm.findFragmentByTag(SearchWebFragment.TAG) != null);
        String url = fm.findFragmentByTag(SearchWebFragment.TAG).requireArguments().getString("param.url");
        assertTrue(url, url.endsWith("/m/search_result.action?search_word=62&con_type=F&seq=101"));
        // Once the menu has arrived, the one link has opened one search and one place page.
        android.widget.ListView menu = activity.findViewById(R.id.menu_list);
        waitFor("the menu", () -> menu.getCount() == 10);
        // The menu's arrival must not open the search or the place page a second time.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof SearchHistoryFragment).count());
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof SearchWebFragment).count());
    }

    @Test
    public void eventIntentOpensTheEventWithoutTheStartUpScreens() throws Exception {
        // An event intent skips the launch screen and opens the event page directly.
        Intent intent = new Intent("kr.ac.zenvodor.map.action.SHOW_EVENT").putExtra("param.event.seq", "3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertNull(fm.findFragmentByTag(LaunchFragment.TAG));
        Fragment event = fm.findFragmentByTag(WebFragment.TAG);
        assertEquals(MapUtils.serverUrl() + "/m/event_detail.action?event_seq=3", event.requireArguments().getString("param.url"));
        // The page also receives param.content with this value.
        assertEquals(45088, event.requireArguments().getInt("param.content"));

        // With the app running on the map, a second event intent is delivered as the manifest's
        // launch mode says: to a new activity by default, to the running one's onNewIntent else.
        AppTestSupport.startUpScreensAnswered();
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent again = new Intent("kr.ac.zenvodor.map.action.SHOW_EVENT").putExtra("param.event.seq", "5");
        MainActivity shown;
        // Which activity receives the second intent follows the manifest's launch mode, so the
        // test asks the package manager instead of assuming one.
        if (running.get().getPackageManager().getActivityInfo(running.get().getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            shown = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        } else {
            shown = running.newIntent(again).get();
        }
        // Lets the fragment transaction for the new intent run before the page is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment second = shown.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
        assertNotNull(second);
        assertEquals(MapUtils.serverUrl() + "/m/event_detail.action?event_seq=5", second.requireArguments().getString("param.url"));
    }

    @Test
    public void densityExtraAsksEachLoadedPageToDrawDensity() {
        AppTestSupport.startUpScreensAnswered();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("density", "Y");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        android.webkit.WebView web = activity.findViewById(R.id.content_web);
        // Calls the WebView client's onPageFinished directly, as a finished map page load would.
        shadowOf(web).getWebViewClient().onPageFinished(web, MapUtils.toAbsoluteUrl("/m/main.action"));
        // With the density extra "Y", each finished page gets a JavaScript call to draw density.
        assertEquals("javascript:drawBuilCall()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recreatedActivityKeepsItsMenuAndSearchBarState() throws Exception {
        AppTestSupport.startUpScreensAnswered();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        android.widget.ListView menu = controller.get().findViewById(R.id.menu_list);
        waitFor("the menu", () -> menu.getCount() == 10);
        // The control button is clicked before recreation.
        controller.get().findViewById(R.id.btn_control).performClick();
        controller.recreate();
        MainActivity again = controller.get();
        // After recreate the menu still has its 10 rows, the control button reads unchecked and
        // the search bar's alpha is 0.
        assertEquals(10, ((android.widget.ListView) again.findViewById(R.id.menu_list)).getCount());
        assertFalse(((CheckBox) again.findViewById(R.id.btn_control)).isChecked());
        assertEquals(0f, again.findViewById(R.id.searchbar).getAlpha(), 0f);
    }
}
