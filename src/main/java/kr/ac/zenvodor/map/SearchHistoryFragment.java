/*
 * Place search screen with recent history, favorites and live suggestions. Loaders 1 and 2 read
 * history and favorite rows from the histories table into two cursor adapters. Typed text goes to
 * repository.requestPlaceSearch, and handleMessage fills suggestionAdapter from the reply.
 * Clicking an entry opens a result page and stamps or records the visit through ScmModel. When the
 * fragment has a "seq" argument, searchBySeq runs one extra search as the view is created and
 * opens the matching result directly.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.ui.FavoritesAdapter;
import app.map.ui.SearchCursorAdapter;
import app.map.ui.SearchItem;

/**
 * Place search screen with recent history (loader 1), favorites (loader 2) and live suggestions
 * delivered through requestHandler.
 */
public class SearchHistoryFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {
    public static final String TAG = "kr.ac.zenvodor.map.k";

    private HistoryView historyView;
    private SearchCursorAdapter historyAdapter;
    private FavoritesView favoritesView;
    private FavoritesAdapter favoritesAdapter;
    private SearchSuggestionAdapter suggestionAdapter;
    private Handler requestHandler;

    /**
     * Sends the "seq" argument as the search text of a place search at 0.0, 0.0, using its own
     * handler so the reply never reaches handleMessage. The reply's search_list is scanned for the
     * first entry whose vil_dong_nm equals search_word, and that entry's seq opens a
     * SearchWebFragment as a popup with con_type "F". A reply with arg1 not positive, or with no
     * matching entry, shows a "search not found" toast.
     */
    private void searchBySeq() {
        Bundle params = getArguments();
        if (params == null) {
            return;
        }
        String seq = params.getString("seq", null);
        if (seq == null) {
            return;
        }
        final Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                // ignore messages without the response flag
                if ((what & 0x1000) != 0x1000) {
                    return;
                }
                if ((msg.arg1 > 0)) {
                    if (what == 4099) {
                        try {
                            Bundle b = msg.getData();
                            if (b != null) {
                                String text = b.getString("search_word");
                                // parse data
                                JSONObject obj = new JSONObject((String) msg.obj);
                                JSONArray arr;
                                arr = (JSONArray) obj.getJSONArray("search_list");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject o = arr.getJSONObject(i);
                                    String name = o.getString("vil_dong_nm");
                                    int seq = o.getInt("seq");
                                    if (text.equals(name)) {

                                        Bundle args = new Bundle();
                                        Uri.Builder uriBuilder = Uri.parse(MapUtils.toAbsoluteUrl("/m/search_result.action")).buildUpon();
                                        // pickString is given the search word for both languages.
                                        String title = MapUtils.pickString(text, text, MapUtils.isKorean());
                                        uriBuilder.appendQueryParameter("search_word", text).appendQueryParameter("con_type", "F").appendQueryParameter("seq", seq + "");
                                        args.putString("param.url", uriBuilder.build().toString());
                                        args.putString("param.title", title);
                                        args.putBoolean("popup", true);
                                        pushFragmentAnimated(new SearchWebFragment(), SearchWebFragment.TAG, args, false);
                                        return;
                                    }
                                }
                                // Reached only when no entry matched; a malformed reply instead
                                // ends in the catch below without any toast.
                                Toast.makeText(getContext(), "search not found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    Toast.makeText(getContext(), "search not found", Toast.LENGTH_SHORT).show();

                }
            }
        };
        repository.requestPlaceSearch(h, seq, 0.0, 0.0);
    }

    @Override
    public void onSearch(String text) {
        if (text == null || text.isEmpty()) {
            // Empty text clears the suggestions in place, so searchList keeps suggestionAdapter
            // attached.
            suggestionAdapter.setItems(null);
            suggestionAdapter.notifyDataSetChanged();
        } else {
            // Without a last known location, the search is sent with 0.0 for both coordinates.
            Location location = MapUtils.getLastLocation(getContext());
            double lat = (location != null ? location.getLatitude() : 0.0);
            double lng = (location != null ? location.getLongitude() : 0.0);
            repository.requestPlaceSearch(requestHandler, text, lat, lng);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Routes the cursor by loader id, 1 to historyAdapter and 2 to favoritesAdapter; other ids
        // are ignored.
        CursorAdapter consumer;
        switch (loader.getId()) {
            case 1:
                consumer = historyAdapter;
                break;
            case 2:
                consumer = favoritesAdapter;
                break;
            default:
                return;
        }
        consumer.swapCursor(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // Loader 1 selects rows with last_time above 0 and item_type below 512, newest
                // first. Loader 2 selects rows with favorites above 0 under the same type limit,
                // most-favorited first.
                Uri uri = ScmProvider.buildDirUri("histories", false);
                String selection = "last_time>? and item_type<?";
                String[] selectionArgs = new String[]{"0", "512"};
                String sortOrder = "last_time DESC";
                return new CursorLoader(getContext(), uri, null, selection, selectionArgs, sortOrder);
            case 2:
                uri = ScmProvider.buildDirUri("histories", false);
                selection = "favorites>? and item_type<?";
                selectionArgs = new String[]{"0", "512"};
                sortOrder = "favorites DESC";
                return new CursorLoader(getContext(), uri, null, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    /**
     * Swapping in null stops both adapters from holding a cursor the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CursorAdapter consumer;
        switch (loader.getId()) {
            case 1:
                consumer = historyAdapter;
                break;
            case 2:
                consumer = favoritesAdapter;
                break;
            default:
                return;
        }
        consumer.swapCursor(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (getContext() == null) {
            return false;
        }
        switch (msg.what) {
            case 4099:
                if (msg.arg1 > 0) {
                    // matching text
                    Bundle b = msg.getData();
                    if (b != null) {
                        String text = b.getString("search_word");
                        // A reply whose search_word no longer matches the trimmed input is
                        // dropped, so a slow reply cannot overwrite newer suggestions.
                        // notifyDataSetInvalidated then makes searchList rebuild every row.
                        if (text == null || !text.equals(searchInput.getText().toString().trim())) {
                            break;
                        }
                    }
                    ArrayList<SearchItem> items = new ArrayList<SearchItem>();
                    SearchItem.parseList((String) msg.obj, items);
                    suggestionAdapter.setItems(items);
                    suggestionAdapter.notifyDataSetInvalidated();
                    // show message when no result found
                    updateNoResultView(items.size() == 0);
                }
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The history and favorites branches fill dbId and an empty ContentValues, then fall
        // through to the update at the end, which stamps last_time with the current time. The
        // search branch does its own insert or update and returns early, and clicks from any other
        // list return without writing.
        long dbId = -1;
        ContentValues values = null;
        Bundle args = null;
        if (parent == historyView.getList()) {
            Object item = historyAdapter.getItem(position);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                String text = c.getString(c.getColumnIndex("to_name"));
                // Rebuilds the result URL from the stored row: to_name is the search word,
                // item_type is turned into a code by RouteItem.typeCode, and to_id is the seq.
                String url = Uri.parse(MapUtils.toAbsoluteUrl("/m/search_result.action")).buildUpon()
                        .appendQueryParameter("search_word", text)
                        .appendQueryParameter("con_type", RouteItem.typeCode(c.getInt(c.getColumnIndex("item_type"))))
                        .appendQueryParameter("seq", c.getString(c.getColumnIndex("to_id")))
                        .build().toString();

                args = new Bundle();
                args.putString("param.url", url);
                args.putString("param.title", text);
                pushFragmentAnimated(new SearchWebFragment(), SearchWebFragment.TAG, args, false);
                MapUtils.hideKeyboard(context, searchInput);
                dbId = c.getLong(c.getColumnIndex("_id"));
                values = new ContentValues();
            } else {
                return;
            }
        }
        else if (parent == favoritesView.getList()) {
            Object item = favoritesAdapter.getItem(position);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                String text = c.getString(c.getColumnIndex("to_name"));
                String url = c.getString(c.getColumnIndex("url"));
                args = new Bundle();
                args.putString("param.url", url);
                // Favorites open their stored url in a plain WebFragment with no title argument.
                pushFragmentAnimated(new WebFragment(), WebFragment.TAG, args, false);
                MapUtils.hideKeyboard(context, searchInput);
                dbId = c.getLong(c.getColumnIndex("_id"));
                values = new ContentValues();
            } else {
                return;
            }
        }
        else if (parent == searchList) {
            Object tag = view.getTag();
            if (tag instanceof SearchItem) {
                SearchItem stopRecord = (SearchItem) tag;
                Bundle b = new Bundle();
                boolean korean = MapUtils.isKorean();
                Uri.Builder uriBuilder = Uri.parse(MapUtils.toAbsoluteUrl("/m/search_result.action")).buildUpon();
                String title = MapUtils.pickString(stopRecord.name, stopRecord.englishName, korean);

                uriBuilder.appendQueryParameter("search_word", title).appendQueryParameter("con_type", stopRecord.conType).appendQueryParameter("seq", String.valueOf(stopRecord.seq));
                b.putString("param.url", uriBuilder.build().toString());
                b.putString("param.title", title);
                pushFragmentAnimated(new SearchWebFragment(), SearchWebFragment.TAG, b, false);

                MapUtils.hideKeyboard(context, searchInput);

                RouteItem route = RouteItem.fromStopRecord((SearchItem) tag);

                // lastTime is set before the route is written, so the stored row carries this
                // click's time. An existing row found by findHistoryIdByType (id 0 or above) is
                // updated; otherwise a new one is inserted.
                route.lastTime = System.currentTimeMillis();
                long historyId = ScmModel.findHistoryIdByType(context, route);
                if (historyId >= 0) {
                    ScmModel.updateHistory(context, historyId, RouteItem.toContentValues(route), true);
                } else {
                    ScmModel.insertHistory(context, route, true);
                }
            }
            return;
        } else {
            return;
        }
        values.put("last_time", System.currentTimeMillis());
        ScmModel.updateHistory(context, dbId, values, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestHandler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.search_tab, bodyContent);
        // The adapter starts with null items, which getCount reports as zero rows.
        suggestionAdapter = new SearchSuggestionAdapter(getContext(), null);
        searchList.setAdapter(suggestionAdapter);
        // inflate
        historyView = root.findViewById(R.id.history_content);
        favoritesView = root.findViewById(R.id.favorites_content);
        historyAdapter = new SearchCursorAdapter(getContext(), null, 0);
        historyView.setAdapter(historyAdapter);
        historyView.setOnItemClickListener(this);
        favoritesAdapter = new FavoritesAdapter(getContext(), null, 0);
        favoritesView.setAdapter(favoritesAdapter);
        favoritesView.setOnItemClickListener(this);
        // init loaders
        getLoaderManager().initLoader(1, null, this);
        // Both loaders start only after their adapters exist, because onLoadFinished swaps cursors
        // straight into them.
        getLoaderManager().initLoader(2, null, this);

        // Runs on every onCreateView while the seq argument is present, so a recreated view
        // repeats the lookup.
        searchBySeq();

        return root;
    }

    /**
     * Suggestion rows from the latest place search reply. A null list means no rows.
     */
    public static class SearchSuggestionAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<SearchItem> items;

        public SearchSuggestionAdapter(Context context, ArrayList<SearchItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public SearchItem getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Only replaces the list, so callers must notify the adapter afterwards, as onSearch and
         * handleMessage do.
         */
        public void setItems(ArrayList<SearchItem> items) {
            this.items = items;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.search_list_item, parent, false);
            } else {
                view = convertView;
            }
            ImageView icon = view.findViewById(R.id.icon);
            TextView text = view.findViewById(R.id.text);
            TextView textRight = view.findViewById(R.id.right_text);
            SearchItem item = getItem(position);
            view.setTag(item);
            boolean korean = MapUtils.isKorean();
            // The label is the name for the current language, followed by the district formatted
            // through vil_dong when one is given.
            String label = MapUtils.pickString(item.name, item.englishName, korean);
            if (item.vilDong != null && !item.vilDong.isEmpty()) {
                label += view.getContext().getString(R.string.vil_dong, item.vilDong);
            }
            text.setText(label);

            // The icon comes from the facility kind code; a result of -1 or less falls back to the
            // icon for the item's con_type.
            int resId = SearchItem.facilityIconRes(item.kindCode);
            if (resId <= -1) {
                resId = RouteItem.iconResourceForType(RouteItem.typeFromCode(item.conType));

            }
            icon.setImageResource(resId);
            String distText = "";
            int dist = item.distance;
            // A negative distance shows nothing. Above 30 the distance itself is shown, e.g. 45
            // gives distance_in with 45. From 0 to 30, distance_nearby is shown with 30, so 12 and
            // 30 read the same.
            if (dist >= 0) {
                if (dist > 30) {
                    distText = context.getString(R.string.distance_in, dist);
                } else {
                    distText = context.getString(R.string.distance_nearby, 30);
                }
            }
            textRight.setText(distText);
            return view;
        }
    }
}
