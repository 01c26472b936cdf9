/*
 * Drives the place, bus and event search screens of a MainActivity launched with the start-up
 * screens already answered. Screens open from the menu list or the search bar, and results come
 * from typing into the search input and sending the keyboard's search action. Rows are opened
 * through their list's click handling, and each opened page is checked by the param.url argument
 * of the fragment on top. History and favorites are stored through ScmModel.insertHistoryRecord,
 * then read back, reopened and deleted through the screens' own lists and confirmation dialogs.
 * The helpers wait on list counts because results arrive asynchronously on the main looper.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.clickRow;
import static kr.ac.zenvodor.map.AppTestSupport.dialogWith;
import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.map.ui.FavoritesAdapter;
import app.map.ui.SearchCursorAdapter;

/** Place, bus and event search, with their history and favorites lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Launches MainActivity past the terms, help and notice steps, so each test starts on the
        // map screen.
        activity = AppTestSupport.launchAnswered();
    }

    /**
     * The fragment currently shown, as found by AppTestSupport.top; tests read a page's arguments
     * from it after each click.
     */
    private Fragment top() {
        return AppTestSupport.top(activity);
    }

    private Fragment open(String menuLabel) throws Exception {
        ListView menu = activity.findViewById(R.id.menu_list);
        // The menu is expected to hold exactly 10 rows before any label is looked up.
        waitFor("the menu", () -> menu.getCount() == 10);
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows are matched by the label of the adapter's MapMarker item, not by position. A
            // label with no match fails with that label as the message.
            if (menuLabel.equals(((MapMarker) menu.getAdapter().getItem(i)).label)) {
                clickRow(menu, i);
                return top();
            }
        }
        throw new AssertionError(menuLabel);
    }

    /**
     * Opens the menu's screen with one favorite of the item type stored, and opens the favorite's
     * page from the screen's favorites list.
     */
    private Fragment openFromFavorite(String menuLabel, int itemType, String path) throws Exception {
        RouteItem liked = new RouteItem();
        liked.itemType = itemType;
        liked.url = MapUtils.toAbsoluteUrl(path);
        liked.favorites = 1;
        // Stored before the screen opens, so the favorites list shows it once the screen loads its
        // data.
        ScmModel.insertHistoryRecord(activity, liked, false, false);
        Fragment screen = open(menuLabel);
        ListView favorites = list(screen, R.id.favorites_content, R.id.favorites_list);
        waitFor("the favorite", () -> favorites.getCount() == 1);
        clickRow(favorites, 0);
        // The favorite reopens its page with the same absolute URL that was stored.
        assertEquals(liked.url, top().requireArguments().getString("param.url"));
        return screen;
    }

    /** Types the word and presses the keyboard's search key; returns the result list once filled. */
    private static ListView search(Fragment screen, String word, int expected) throws Exception {
        EditText input = screen.requireView().findViewById(R.id.search_input);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = screen.requireView().findViewById(R.id.search_list);
        // An adapter count of 0 can already hold before the search has answered. A zero-result
        // search therefore also waits for the no-results view to become visible.
        waitFor(expected + " results for " + word, () -> results.getAdapter() != null && results.getAdapter().getCount() == expected
                && (expected > 0 || screen.requireView().findViewById(R.id.search_no).getVisibility() == View.VISIBLE));
        return results;
    }

    private static ListView list(Fragment screen, int parent, int list) {
        // Looks the list up inside its container, because the history and favorites views each
        // hold their own list.
        return screen.requireView().findViewById(parent).findViewById(list);
    }

    private static String label(ListView list, int position) {
        // Builds the row through the adapter's getView rather than reading a child view, so it
        // works for rows that are not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void placeSearchSuggestsMatchesAndKeepsWhatWasOpened() throws Exception {
        // The map's search bar opens the place search screen; idling the looper lets the fragment
        // transaction run.
        activity.findViewById(R.id.search_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = top();
        // "도서관" matches two places, and the first is labelled with its name and building number.
        ListView results = search(screen, "도서관", 2);
        assertEquals("중앙도서관(62)", label(results, 0));
        // An English word finds a match too, and a word with no match shows the no-results view.
        search(screen, "Engineering", 1);
        search(screen, "없는장소", 0);

        // Searched again so the list holds the place rows before one is opened.
        results = search(screen, "도서관", 2);
        clickRow(results, 0);
        assertTrue(top() instanceof SearchWebFragment);
        Uri opened = Uri.parse(top().requireArguments().getString("param.url"));
        // The place page URL carries the place's seq and con_type as query parameters.
        assertEquals("101", opened.getQueryParameter("seq"));
        assertEquals("B", opened.getQueryParameter("con_type"));

        // Going back makes the place appear as a single history row.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = list(screen, R.id.history_content, R.id.history_list);
        waitFor("the history row", () -> history.getCount() == 1);
        assertEquals("중앙도서관(62)", label(history, 0));
        clickRow(history, 0);
        // Reopening from history gives the same path and seq as the first opening.
        assertEquals(opened.getPath(), Uri.parse(top().requireArguments().getString("param.url")).getPath());
        assertEquals("101", Uri.parse(top().requireArguments().getString("param.url")).getQueryParameter("seq"));
    }

    @Test
    public void historyAndFavoritesListsDeleteWhatTheyAreAskedTo() throws Exception {
        // Three places with lastTime 1 to 3. The first two carry non-zero favorites values (101
        // and 102) and the third 0, so only two show as favorites.
        for (int i = 1; i <= 3; i++) {
            RouteItem place = new RouteItem();
            place.itemType = 256;
            place.toName = "장소" + i;
            place.url = "u" + i;
            place.lastTime = i;
            place.favorites = i == 3 ? 0 : 100 + i;
            ScmModel.insertHistoryRecord(activity, place, true, false);
        }
        activity.findViewById(R.id.search_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = top();
        FavoritesView favoritesView = screen.requireView().findViewById(R.id.favorites_content);
        ListView favorites = favoritesView.getList();
        waitFor("two favorites", () -> favorites.getCount() == 2);

        // Edit mode turns the favorites list to multiple choice so rows can be checked for
        // deletion.
        favoritesView.findViewById(R.id.btn_edit).performClick();
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, favorites.getChoiceMode());
        favorites.setItemChecked(0, true);
        favoritesView.findViewById(R.id.btn_delete_selected).performClick();
        ((AlertDialog) dialogWith(activity.getString(R.string.alert_delete_selected_favorites)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("one favorite", () -> favorites.getCount() == 1);

        favoritesView.findViewById(R.id.btn_delete_all).performClick();
        ((AlertDialog) dialogWith(activity.getString(R.string.alert_delete_all_favorites)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("no favorite", () -> favorites.getCount() == 0);
        // With no favorites left, the empty text replaces the list.
        assertEquals(View.VISIBLE, favoritesView.findViewById(R.id.empty_text).getVisibility());

        ListView history = list(screen, R.id.history_content, R.id.history_list);
        // Deleting favorites leaves all three history rows in place.
        waitFor("history kept", () -> history.getCount() == 3);
        screen.requireView().findViewById(R.id.history_content).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) dialogWith(activity.getString(R.string.alert_delete_all_history)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("history emptied", () -> history.getCount() == 0);

        // Lists shown before they have an adapter follow its data once it is given.
        ScmModel.insertHistoryRecord(activity, new RouteItem(), false, false);
        // Views inflated outside the screens, to check how they show a cursor that arrives after
        // setAdapter.
        LinearLayout shown = new LinearLayout(activity);
        HistoryView lateHistory = (HistoryView) activity.getLayoutInflater().inflate(R.layout.history_view, shown, false);
        FavoritesView lateFavorites = (FavoritesView) activity.getLayoutInflater().inflate(R.layout.favorites_view, shown, false);
        shown.addView(lateHistory);
        shown.addView(lateFavorites);
        activity.addContentView(shown, new LinearLayout.LayoutParams(-1, -1));
        // Both adapters start without a cursor, which is how the views get them before data is
        // loaded.
        SearchCursorAdapter historyAdapter = new SearchCursorAdapter(activity, null, 0);
        FavoritesAdapter favoritesAdapter = new FavoritesAdapter(activity, null, 0);
        lateHistory.setAdapter(historyAdapter);
        lateFavorites.setAdapter(favoritesAdapter);
        // One history row was inserted above, so the swapped cursors are not empty and both lists
        // must become visible.
        historyAdapter.swapCursor(activity.getContentResolver().query(ScmProvider.buildDirUri("histories", false), null, null, null, null));
        favoritesAdapter.swapCursor(activity.getContentResolver().query(ScmProvider.buildDirUri("histories", false), null, null, null, null));
        assertEquals(View.VISIBLE, lateHistory.findViewById(R.id.history_list).getVisibility());
        assertEquals(View.VISIBLE, lateFavorites.getList().getVisibility());
    }

    @Test
    public void busSearchFindsStationsAndRoutesAndReopensThemFromHistory() throws Exception {
        // Item type 1026 is stored as a bus stop favorite, and its page opens with the bus stop
        // title.
        Fragment screen = openFromFavorite("버스", 1026, "/m/bus_stop_detail.action?bus_station_id=S1");
        assertEquals(activity.getString(R.string.busstop), top().requireArguments().getString("param.title"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // "정문" finds one station and one route, and the route row is labelled with its route type.
        ListView results = search(screen, "정문", 2);
        assertEquals("정문", label(results, 0));
        assertEquals(activity.getString(R.string.route_type_2), label(results, 1));
        search(screen, "없는정류장", 0);

        results = search(screen, "공학관", 1);
        clickRow(results, 0);
        String stationUrl = top().requireArguments().getString("param.url");
        // The station found for "공학관" opens with bus_station_div "S" in its URL.
        assertEquals("S", Uri.parse(stationUrl).getQueryParameter("bus_station_div"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        EditText input = screen.requireView().findViewById(R.id.search_input);
        // This search lands on tab 3 and fills the shuttle list with four routes instead of the
        // result list, so it is done by hand rather than with the search helper.
        input.setText("Shuttle");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TabView tabs = screen.requireView().findViewById(R.id.search_tab);
        assertEquals(3, tabs.getCurrentTab());
        ListView shuttles = screen.requireView().findViewById(R.id.shuttle_content);
        waitFor("the shuttle routes", () -> shuttles.getAdapter() != null && shuttles.getAdapter().getCount() == 4);
        assertEquals(activity.getString(R.string.route_type_1), label(shuttles, 1));
        clickRow(shuttles, 1);
        String routeUrl = top().requireArguments().getString("param.url");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Tab 0 shows the history list.
        tabs.setCurrentTab(0);
        ListView history = list(screen, R.id.history_content, R.id.history_list);
        // The opened favorite, the station and the route, newest first.
        waitFor("three history rows", () -> history.getCount() == 3);
        clickRow(history, 0);
        assertEquals(routeUrl, top().requireArguments().getString("param.url"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is the station. Its reopened URL must carry the same six query parameters that
        // identify it.
        clickRow(history, 1);
        for (String key : new String[]{"bus_stop_id", "bus_station_code", "bus_station_mode", "bus_station_id", "bus_station_div", "station_no"}) {
            assertEquals(key, Uri.parse(stationUrl).getQueryParameter(key), Uri.parse(top().requireArguments().getString("param.url")).getQueryParameter(key));
        }

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting tab 2 loads the nearby bus stop page into that tab's WebView.
        tabs.setCurrentTab(2);
        assertEquals(MapUtils.toAbsoluteUrl("/m/around_bus_stop.action"),
                shadowOf((WebView) screen.requireView().findViewById(R.id.nearby_webview)).getLastLoadedUrl());
    }

    @Test
    public void eventSearchPagesListsCategoriesAndFindsEvents() throws Exception {
        // Item type 2048 is stored as an event favorite.
        Fragment screen = openFromFavorite("행사", 2048, "/m/event_detail.action?event_seq=3");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView all = screen.requireView().findViewById(R.id.list_all);
        // The first page of all events holds 7 rows.
        waitFor("the first page", () -> all.getCount() == 7);
        // The plus button is pressed and the looper idled after a short pause; the count stays at
        // 7 because no further rows are added.
        screen.requireView().findViewById(R.id.btn_plus).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, all.getCount());

        TabView tabs = screen.requireView().findViewById(R.id.search_tab);
        // Tab 1 lists three categories, each label followed by its event count, such as the
        // academic one with 3.
        tabs.setCurrentTab(1);
        ListView categories = screen.requireView().findViewById(R.id.list_content);
        waitFor("the categories", () -> categories.getCount() == 3);
        assertEquals(activity.getString(R.string.event_category_academic) + "(3)", label(categories, 0));

        search(screen, "세미나", 2);
        search(screen, "없는행사", 0);
        ListView results = search(screen, "공연", 2);
        clickRow(results, 0);
        // An event result opens its detail page with the event's seq as the only query parameter.
        assertEquals(MapUtils.toAbsoluteUrl("/m/event_detail.action") + "?event_seq=2", top().requireArguments().getString("param.url"));
    }
}
