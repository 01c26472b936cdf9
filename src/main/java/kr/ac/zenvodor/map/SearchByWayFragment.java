/*
 * Lets the user pick one place and hands it back to the fragment that opened this screen. Typed
 * keywords go to `repository.requestPlaceSearch`, and the reply comes back through
 * `requestHandler` into `handleMessage`, which fills `SearchResultAdapter`. Two `CursorLoader`s
 * over the histories table feed the history and favorites lists. A row click, the current-location
 * button or a place picked on the map tab is packed as a `CoordinatePair` under "WayInfo" and
 * passed to `returnSelection`. `onCreate` must create the handler before any search runs, and
 * `onCreateView` must build the adapters before it starts the loaders that fill them.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

import app.map.ui.CoordinatePair;
import app.map.ui.FavoritesAdapter;
import app.map.ui.SearchCursorAdapter;
import app.map.ui.SearchItem;

public class SearchByWayFragment extends BaseSearchFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {
    public static final String TAG = "kr.ac.zenvodor.map.i";
    /**
     * Built in `onCreate` with this fragment as its callback, so search replies are handled in
     * `handleMessage` on the thread that created it.
     */
    private Handler requestHandler;
    /**
     * Read from the "way.type" argument and 0 when there are no arguments. 0 selects the
     * start-place hint and any other value the end-place hint.
     */
    private int wayType = 0;
    private TabView tabView;
    private HistoryView historyView;
    private SearchCursorAdapter historyAdapter;
    private FavoritesAdapter favoritesAdapter;
    private SearchResultAdapter searchAdapter;
    private FavoritesView favoritesView;
    /**
     * Hides the keyboard, then stacks a `RoadSearchMapFragment` over `content_main`. That fragment
     * gets this one as its target, with the request code 65536 that `returnSelection` checks.
     * Adding it to the back stack lets Back dismiss it. It receives the inherited `handler`, not
     * `requestHandler`.
     */
    private void openMapFragment() {
        MapUtils.hideKeyboard(getContext(), searchInput);
        RoadSearchMapFragment fragment = new RoadSearchMapFragment();
        fragment.setTargetFragment(this, 65536);
        fragment.setHandler(handler);
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                .add(R.id.content_main, fragment, RoadSearchMapFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
    @Override
    public void onSearch(String keywords) {
        // Null or empty keywords clear the result list instead of sending a request.
        if (keywords != null && !keywords.isEmpty()) {
            Location currLocation = MapUtils.getLastLocation(getContext());
            // Without a known last location, the request is still sent with 0.0 for both
            // coordinates.
            double latitude = 0.0;
            double longitude = 0.0;
            if (currLocation != null) {
                latitude = currLocation.getLatitude();
                longitude = currLocation.getLongitude();
            }
            // The reply arrives later and asynchronously in `handleMessage`.
            repository.requestPlaceSearch(requestHandler, keywords, latitude, longitude);
        }
        else {
            // A null list makes `getCount` return 0, so the list shows as empty.
            searchAdapter.setItems(null);
            searchAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The loader id picks the adapter: 1 is history and 2 is favorites. Any other id is
        // ignored.
        int id = loader.getId();
        CursorAdapter consumer = null;
        switch (id) {
            case 1:
                consumer = historyAdapter;
                break;
            case 2:
                consumer = favoritesAdapter;
                break;
        }
        if (consumer == null) {
            return;
        }
        // `swapCursor` does not close the previous cursor, because the loader owns its cursors.
        consumer.swapCursor(data);
    }
    /**
     * Accepts only request code 65536, which every caller in this class passes along with a
     * "WayInfo" bundle.
     */
    public void returnSelection(int requestCode, Bundle extras) {
        if (requestCode != 65536) {
            return;
        }
        Fragment cb = getTargetFragment();
        // The selection is delivered only when getTargetFragment() is a WaySearchFragment. Otherwise nothing
        // happens.
        if (cb instanceof WaySearchFragment) {
            ((WaySearchFragment) cb).onActivityResult(65536, extras);
            // Runs only after a successful delivery. When the target is a different fragment, this
            // screen stays on the back stack.
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle args) {
        Loader<Cursor> loader = null;
        // Ids 1 and 2 must match the cases in onLoadFinished and onLoaderReset and the ids started
        // at the end of onCreateView. An unknown id returns null.
        switch (i) {
            case 1: // for history
                // History rows have `last_time` > 0 and `item_type` < 512, newest first.
                // `onItemClick` rewrites `last_time`, which moves a picked row to the top.
                loader = new CursorLoader(
                        getContext(), ScmProvider.buildDirUri("histories", false),
                        null,
                        "last_time>? and item_type<?",
                        new String[] { "0", "512" },
                        "last_time DESC"
                );
                break;
            case 2: // for favorites
                // Favorites are rows with `favorites` > 0 and `item_type` < 512, ordered by the
                // `favorites` value from highest to lowest.
                loader = new CursorLoader(
                        getContext(), ScmProvider.buildDirUri("histories", false),
                        null,
                        "favorites>? and item_type<?",
                        new String[] { "0", "512" },
                        "favorites DESC"
                );
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches the cursor from the matching adapter before the loader releases it, so no list
        // keeps reading a cursor that is gone.
        int id = loader.getId();
        CursorAdapter consumer = null;
        switch (id) {
            case 1:
                consumer = historyAdapter;
                break;
            case 2:
                consumer = favoritesAdapter;
                break;
        }
        if (consumer == null) {
            return;
        }
        consumer.swapCursor(null);
    }
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // A detached fragment ignores the reply. `handleMessage` returns false on every path.
        if (getContext() == null) {
            return false;
        }
        // 4099 is 0x1003, which has bit 0x1000 set, so it passes this mask. It is handled only
        // when `arg1` is positive.
        if ((msg.what & 0x00001000) == 0x00001000) {
            if (msg.arg1 > 0) {
                switch (msg.what) {
                    case 4099:
                        Bundle data = msg.getData();
                        if (data != null) {
                            String order = data.getString("search_word");
                            // Drops results for an outdated query. For example, if the input now
                            // reads "cafe " (trimmed to "cafe"), a reply tagged "caf" is ignored.
                            // A reply whose bundle has no "search_word" is ignored too.
                            if (order == null || !order.equals(searchInput.getText().toString().trim())) {
                                break;
                            }
                        }
                        // 검색어가 그대로일 때만 결과 목록을 갱신
                        ArrayList<SearchItem> items = new ArrayList<>();
                        // Parses the string in `msg.obj` into a fresh list, so the adapter never
                        // shares a list with an earlier reply.
                        SearchItem.parseList((String) msg.obj, items);
                        searchAdapter.setItems(items);
                        searchAdapter.notifyDataSetInvalidated();
                        // An empty parse shows the no-result view, and a non-empty one hides it.
                        updateNoResultView(items.size() == 0);
                        break;
                }
            }
        }
        return false;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        CoordinatePair place = null;
        ListView list;
        long rowId;
        ContentValues values;
        // The clicked list is identified by reference against each of the three lists.
        // `historyView` and `favoritesView` are compared through their inner lists.
        if (parent == (list = historyView.getList())) {
            Object row = historyAdapter.getItem(position);
            if (row instanceof Cursor) {
                Cursor cr = (Cursor) row;
                place = new CoordinatePair();
                // `CursorAdapter.getItem` returns the shared cursor moved to the clicked row, so
                // the column reads below come from that row.
                place.label = cr.getString(cr.getColumnIndex("to_name"));
                place.latitude = cr.getDouble(cr.getColumnIndex("to_latitude"));
                place.longitude = cr.getDouble(cr.getColumnIndex("to_longitude"));
                place.latitudeC = cr.getDouble(cr.getColumnIndex("to_latitude_c"));
                place.longitudeC = cr.getDouble(cr.getColumnIndex("to_longitude_c"));
                // A `to_option1` value is appended through the `vil_dong` format string unless
                // `nullIfNullString` turns it into null.
                String vd = MapUtils.nullIfNullString(cr.getString(cr.getColumnIndex("to_option1")));
                if (vd != null) {
                    place.label = place.label + getString(R.string.vil_dong, vd);
                }
                rowId = cr.getLong(cr.getColumnIndex("_id"));
                values = new ContentValues();
                // Stamping the current time makes this row sort first in the history loader.
                values.put("last_time", System.currentTimeMillis());
                ScmModel.updateHistory(context, rowId, values, true);
            }
        }
        else if (parent == favoritesView.getList()) {
            // A favorite click also stamps `last_time`. A favorite stored with `last_time` 0
            // therefore starts to appear in the history list as well.
            Object row = favoritesAdapter.getItem(position);
            if (row instanceof Cursor) {
                Cursor cr = (Cursor) row;
                place = new CoordinatePair();
                place.label = cr.getString(cr.getColumnIndex("to_name"));
                place.latitude = cr.getDouble(cr.getColumnIndex("to_latitude"));
                place.longitude = cr.getDouble(cr.getColumnIndex("to_longitude"));
                place.latitudeC = cr.getDouble(cr.getColumnIndex("to_latitude_c"));
                place.longitudeC = cr.getDouble(cr.getColumnIndex("to_longitude_c"));
                String vd = MapUtils.nullIfNullString(cr.getString(cr.getColumnIndex("to_option1")));
                if (vd != null) {
                    place.label = place.label + getString(R.string.vil_dong, vd);
                }
                rowId = cr.getLong(cr.getColumnIndex("_id"));
                values = new ContentValues();
                values.put("last_time", System.currentTimeMillis());
                ScmModel.updateHistory(context, rowId, values, true);
            }
        }
        else if (parent == searchList) {
            // The item comes from the view tag set in `SearchResultAdapter.getView`, not from the
            // adapter position.
            Object tag = view.getTag();
            if (tag instanceof SearchItem) {
                SearchItem item = (SearchItem) tag;
                place = new CoordinatePair();
                place.label = MapUtils.pickString(item.name, item.englishName, MapUtils.isKorean());
                place.latitude = item.lat;
                place.longitude = item.lon;
                place.latitudeC = item.subLat;
                place.longitudeC = item.subLon;
                if (item.vilDong != null) {
                    place.label = place.label + getString(R.string.vil_dong, item.vilDong);
                }
                // Upserts the pick into history. A found id (>= 0) is updated with the new time,
                // and a negative result inserts a new row, so repeated picks of one place update
                // one row.
                RouteItem history = RouteItem.fromStopRecord(item);
                history.lastTime = System.currentTimeMillis();
                long index = ScmModel.findHistoryIdByType(context, history);
                if (index >= 0L) {
                    ScmModel.updateHistory(context, index, RouteItem.toContentValues(history), true);
                }
                else {
                    ScmModel.insertHistory(context, history, true);
                }
            }
        }

        // `place` stays null when the row was not a `Cursor` or the tag was not a `SearchItem`. In
        // that case nothing is returned, but the keyboard is still hidden.
        if (place != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("WayInfo", place);
            returnSelection(65536, bundle);
        }
        MapUtils.hideKeyboard(context, searchInput);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in `onCreateView`, so it exists before `onSearch` can pass it
        // to the repository.
        requestHandler = new Handler(this);
        Bundle args = getArguments();
        if (args != null) {
            wayType = args.getInt("way.type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited `searchInput`, `bodyContent` and `searchList` are used right after the
        // super call, and this tab's layout is inflated into `bodyContent`.
        View top = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.searchbyway_tab, bodyContent);
        searchInput.setHint(wayType == 0 ? R.string.input_start_place : R.string.input_end_place);

        tabView = top.findViewById(R.id.search_tab);
        tabView.setOnSelectTabListener(new TabView.OnSelectTabListener() {
            @Override
            public boolean onSelectTab(int index) {
                // Only tab index 2 reacts, by opening the map picker, and only that index returns
                // true.
                switch (index) {
                    case 2: {
                        openMapFragment();
                        return true;
                    }
                }
                return false;
            }
        });

        // Starts with no items. `onSearch` and `handleMessage` replace the list later.
        searchAdapter = new SearchResultAdapter(getContext(), null);
        searchList.setAdapter(searchAdapter);

        historyView = top.findViewById(R.id.history_content);
        favoritesView = top.findViewById(R.id.favorites_content);

        historyAdapter = new SearchCursorAdapter(getContext(), null, 0);
        // Both cursor lists share this fragment's `onItemClick`, which tells them apart by the
        // `parent` argument.
        historyView.setAdapter(historyAdapter);
        historyView.setOnItemClickListener(this);

        favoritesAdapter = new FavoritesAdapter(getContext(), null, 0);
        favoritesView.setAdapter(favoritesAdapter);
        favoritesView.setOnItemClickListener(this);

        // 현재 위치 입력
        View button = tabView.findViewById(R.id.set_mylocation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only latitude, longitude and the label are set here. `latitudeC`/`longitudeC`
                // keep their defaults. A missing location shows a toast and returns nothing.
                Location loc = repository.getLastLocation();
                if (loc != null) {
                    String title = getString(R.string.current_location);
                    CoordinatePair place = new CoordinatePair();
                    place.latitude = loc.getLatitude();
                    place.longitude = loc.getLongitude();
                    place.label = title;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("WayInfo", place);
                    returnSelection(65536, bundle);
                }
                else {
                    Toast.makeText(getContext(), R.string.not_found_location, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Started last because `onLoadFinished` swaps cursors into `historyAdapter` and
        // `favoritesAdapter`, which must already exist.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
        return top;
    }

    /**
     * List adapter over a replaceable `ArrayList`. `setItems` does not notify, so callers must
     * call a notify method afterwards.
     */
    public static class SearchResultAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<SearchItem> items;

        public SearchResultAdapter(Context context, ArrayList<SearchItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which keeps the list from calling `getItem` on it.
            return items == null ? 0 : items.size();
        }

        @Override
        public SearchItem getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, because items carry no stable id here.
            return position;
        }

        public void setItems(ArrayList<SearchItem> items) {
            this.items = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered. Otherwise the old view is
            // reused, and every field below is overwritten.
            if (convertView == null) {
                int resource = R.layout.search_list_item;
                convertView = inflater.inflate(resource, parent, false);
            }
            ImageView iconView = convertView.findViewById(R.id.icon);
            TextView mainText = convertView.findViewById(R.id.text);
            TextView rightText = convertView.findViewById(R.id.right_text);

            SearchItem item = getItem(position);
            // `onItemClick` reads this tag back to build the selected place.
            convertView.setTag(item);

            // text
            String name = MapUtils.pickString(item.name, item.englishName, MapUtils.isKorean());
            String vd = item.vilDong;
            // Null and empty `vilDong` values both skip the suffix.
            if (vd != null && !vd.isEmpty()) {
                name += convertView.getContext().getString(R.string.vil_dong, item.vilDong);
            }
            mainText.setText(name);

            // icon
            int iconRes = SearchItem.facilityIconRes(item.kindCode);
            // A result of -1 or lower from `facilityIconRes` falls back to the icon for the type
            // derived from `conType`.
            if (iconRes <= -1) {
                int type = RouteItem.typeFromCode(item.conType);
                iconRes = RouteItem.iconResourceForType(type);
            }
            iconView.setImageResource(iconRes);

            // right text - distance
            int dist = item.distance;
            // A negative distance shows no text. A distance of 31 or more shows `distance_in` with
            // the value, for example 120 gives `distance_in`(120). A distance from 0 to 30, for
            // example 12, shows `distance_nearby` with 30.
            if (dist >= 0) {
                String disText;
                int MAX_NEARBY_DISTANCE = 30;
                if (dist > MAX_NEARBY_DISTANCE) {
                    disText = context.getString(R.string.distance_in, dist);
                }
                else {
                    disText = context.getString(R.string.distance_nearby, MAX_NEARBY_DISTANCE);
                }
                rightText.setText(disText);
            }
            else {
                // Clears text that a recycled row may still hold from an earlier item.
                rightText.setText("");
            }

            return convertView;
        }
    }
}
