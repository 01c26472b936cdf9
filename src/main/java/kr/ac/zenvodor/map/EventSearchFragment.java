/*
 * Shows events in two tabs: a paged list of all events and a list of event categories. It also
 * shows favorite rows from a content provider and a free-text event search. Tab selection, the
 * plus button and typed text send requests through repository with requestHandler. The replies
 * come back to handleMessage, which parses the JSON into the results and categories lists that the
 * adapters read directly. Paging state lives in currentPage and totalCount and moves forward only
 * when a page reply arrives. A click in any list builds a page URL and pushes a WebFragment with
 * it.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.EventCategory;
import ui.EventItem;
import app.map.ui.FavoritesAdapter;

/**
 * Event search screen with two tabs: a paged list of all events and a category list. It also shows
 * favorites from loader 2 and search results from the search input. Server replies come back
 * through requestHandler into handleMessage.
 */
public class EventSearchFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {
    public static final String TAG = "kr.ac.zenvodor.map.j";

    /**
     * Taken from getContext() in onCreateView and used by both adapters to inflate their rows, so
     * no row can be built before onCreateView has set it.
     */
    private LayoutInflater inflater;
    private FavoritesView favoritesView;
    private FavoritesAdapter favoritesAdapter;
    private View listContainer;
    private ListView allList;
    private ListView categoryList;
    private Handler requestHandler;
    private SearchResultAdapter resultAdapter;
    private EventCategoryAdapter categoryAdapter;
    /**
     * The same list object backs the all-events tab for the fragment's whole life; page replies
     * are appended to it rather than replacing it.
     */
    private ArrayList<EventItem> results = new ArrayList<EventItem>();
    /**
     * Filled by parseCategories and read directly by EventCategoryAdapter; it is cleared before
     * each category reply is parsed.
     */
    private ArrayList<EventCategory> categories = new ArrayList<EventCategory>();

    // for all pages
    private int totalCount = 0;
    /**
     * Counts page replies received, and the next request asks for page currentPage + 1, so pages
     * are numbered from 1 (0 requests "1"). totalCount is filled from the reply's total field only
     * while currentPage is still 0.
     */
    private int currentPage = 0;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSearch(String text) {
        // Null or empty text removes the adapter from searchList so old results disappear without
        // a request; otherwise the reply arrives later in handleMessage as message 4102.
        if (text == null || text.isEmpty()) {
            searchList.setAdapter(null);
            return;
        }
        repository.requestEventSearch(requestHandler, text);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2:
                favoritesAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                // Selects histories rows with favorites above 0 and item_type equal to 2048,
                // most-favorited first; onLoadFinished hands the cursor to favoritesAdapter and
                // onLoaderReset takes it back by swapping in null.
                Uri uri = ScmProvider.buildDirUri("histories", true);
                String selection = "favorites>? and item_type=?";
                String[] selectionArgs = new String[]{"0", "2048"};
                String sortOrder = "favorites DESC";
                return new CursorLoader(getContext(), uri, null, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 2:
                favoritesAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Every path returns false. It acts only when arg1 is positive and treats msg.obj as the
     * reply's JSON string.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Replies that arrive when getContext() yields null are dropped, since the code below needs it.
        if (getContext() == null) {
            return false;
        }
        switch (msg.what) {
            // Search replies are parsed into a fresh list that becomes a new adapter on
            // searchList, so they leave the all-events results list untouched.
            case 4102:
                if (msg.arg1 > 0) {
                    ArrayList<EventItem> ret = new ArrayList<EventItem>();
                    Bundle b = msg.getData();
                    // matching text
                    if (b != null) {
                        String text = b.getString("search_word");
                        // A reply whose search_word differs from the current trimmed input is
                        // stale and dropped; e.g. if the user typed "lib" and then "library", the
                        // reply for "lib" breaks out here. A reply with no Bundle is shown without
                        // this check.
                        if (text == null || !text.equals(searchInput.getText().toString().trim())) {
                            break;
                        }
                    }
                    // parse data
                    parseEvents((String) msg.obj, ret);
                    // update results
                    searchList.setAdapter(new SearchResultAdapter(ret));
                    // show message when no result found
                    updateNoResultView(ret.size() == 0);
                }
                break;
            // Clearing before parsing makes a repeated category reply replace the list instead of
            // extending it.
            case 4103:
                if (msg.arg1 > 0) {
                    categories.clear();
                    parseCategories((String) msg.obj, categories);
                    categoryAdapter.notifyDataSetChanged();
                }
                break;
            // One page of all events is appended to results. currentPage rises even when every
            // item was a duplicate, so the next plus press asks for the following page instead of
            // the same one.
            case 4104:
                if (msg.arg1 > 0) {
                    int oldCount = results.size();
                    // parse data
                    parseEvents((String) msg.obj, results);
                    // update results
                    if (oldCount != results.size()) {
                        resultAdapter.notifyDataSetChanged();
                    }
                    currentPage++;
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
        Bundle args = null;
        // Both lists use SearchResultAdapter, which tags each row view with its EventItem, so the
        // tag gives the clicked event.
        if (parent == allList || parent == searchList) {
            Object tag = view.getTag();
            if (tag instanceof EventItem) {
                EventItem item = (EventItem) tag;
                Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/event_detail.action")).buildUpon();
                b.appendQueryParameter("event_seq", String.valueOf(item.id));
                args = new Bundle();
                args.putString("param.url", b.build().toString());
            }
        }
        else if (parent == categoryList) {
            // EventCategoryAdapter tags rows with their EventCategory; its code becomes the
            // search_cate parameter of the event list page.
            Object tag = view.getTag();
            if (tag instanceof EventCategory) {
                EventCategory cat = (EventCategory) tag;
                Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/event_list.action")).buildUpon();
                b.appendQueryParameter("search_cate", cat.code);
                args = new Bundle();
                args.putString("param.url", b.build().toString());
            }
        }
        else if (parent == favoritesView.getList()) {
            // For favorites the cursor from getItem is positioned on the clicked row, and its
            // stored url column is opened as it is.
            Object item = favoritesAdapter.getItem(position);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                String url = c.getString(c.getColumnIndex("url"));
                args = new Bundle();
                args.putString("param.url", url);
            }
        }
        // Only a recognised list with a matching item produces args. Every page opened here gets
        // the same action bar style, content value and event title, and the keyboard is hidden
        // after the push.
        if (args != null) {
            args.putInt("param.actionbar.style", 1);
            args.putInt("param.content", 45088);
            args.putString("param.title", getString(R.string.event_title));
            pushFragment(new WebFragment(), WebFragment.TAG, args);
            MapUtils.hideKeyboard(context, searchInput);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because loadTabData, called from onCreateView, already sends requests that
        // reply to this handler.
        requestHandler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.search_event_tab, bodyContent);
        // search tab
        this.inflater = LayoutInflater.from(getContext());
        searchInput.setHint(R.string.search_event_hint);
        listContainer = root.findViewById(R.id.list_all_content);
        allList = listContainer.findViewById(R.id.list_all);
        categoryList = root.findViewById(R.id.list_content);
        // favorites
        favoritesView = root.findViewById(R.id.favorites_content);
        favoritesAdapter = new FavoritesAdapter(getContext(), null, 0, 3);
        favoritesView.setAdapter(favoritesAdapter);
        favoritesView.setOnItemClickListener(this);
        // resultAdapter wraps the results list itself, which lets page replies appear after a
        // single notifyDataSetChanged.
        resultAdapter = new SearchResultAdapter(results);
        allList.setAdapter(resultAdapter);
        allList.setOnItemClickListener(this);
        categoryAdapter = new EventCategoryAdapter();
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnItemClickListener(this);

        listContainer.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the next page of ten while currentPage is below totalCount; with
                // currentPage at 2 the request is for page "3".
                if (currentPage < totalCount) {
                    repository.requestEvents(requestHandler, null, null, String.valueOf(currentPage + 1), "10");
                }
            }
        });
        // tabs
        TabView searchTab = root.findViewById(R.id.search_tab);
        searchTab.setOnSelectTabListener(new TabView.OnSelectTabListener() {

            @Override
            public boolean onSelectTab(int position) {
                loadTabData(position);
                return false;
            }
        });
        // init data
        loadTabData(searchTab.getCurrentTab());
        // Loader 2 starts only after favoritesAdapter exists, since its callbacks swap cursors
        // straight into it.
        getLoaderManager().initLoader(2, null, this);
        return root;
    }

    private void loadTabData(int position) {
        switch (position) {
            case 0:
                // Each tab fetches only while its list is empty, so switching tabs back and forth
                // sends no repeated requests. The first request always resets paging and asks for
                // page "1" with a size of "10".
                if (results.size() == 0) {
                    currentPage = 0;
                    repository.requestEvents(requestHandler, null, null, String.valueOf(currentPage + 1), "10");
                }
                break;
            case 1:
                if (categories.size() == 0) {
                    repository.requestEventCategories(requestHandler);
                }
                break;
        }
    }

    /**
     * Rows for the all-events list and for search results; getView tags each row with its
     * EventItem so onItemClick can read it back.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private ArrayList<EventItem> items;

        public SearchResultAdapter(ArrayList<EventItem> results) {
            items = results;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public EventItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.search_event_list_item, parent, false);
            } else {
                view = convertView;
            }
            TextView text = view.findViewById(R.id.text);
            TextView text2 = view.findViewById(R.id.text2);
            TextView text3 = view.findViewById(R.id.text3);
            ImageView icon = view.findViewById(R.id.icon);
            EventItem item = getItem(position);
            view.setTag(item);
            // get icon by event kind
            if (item.kind != null && repository != null) {
                // A getEventIcon result of -1 or below clears the left drawable of the name text;
                // any other id sets that drawable from the resource.
                int id = repository.getEventIcon(item.kind);
                if (id > -1) {
                    text.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(id), null, null, null);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
            // set text
            text.setText(MapUtils.pickString(item.korName, item.engName, MapUtils.isKorean()));
            // With neither a place name nor a district, no_place is shown. Otherwise the place
            // name (or an empty string) is followed by the district, formatted through the
            // vil_dong resource.
            String place;
            if (item.placeName == null && item.vilDong == null) {
                place = getString(R.string.no_place);
            } else {
                place = (item.placeName != null ? item.placeName : "") + getString(R.string.vil_dong, item.vilDong);
            }
            text3.setText(place);
            text2.setText(item.startDate + " ~ " + item.endDate);
            icon.setImageResource(R.drawable.list_pin_icon);
            return view;
        }
    }

    /**
     * Reads the fragment's categories list directly, so handleMessage only calls
     * notifyDataSetChanged after refilling it.
     */
    private class EventCategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public EventCategory getItem(int position) {
            return categories.get(position);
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
            EventCategory item = getItem(position);
            view.setTag(item);
            // Default icon unless repository has one for this category code.
            int iconId = R.drawable.event_list_default_icon;
            if (repository != null) {
                // Row text is the category's name resource followed by its count formatted by
                // event_count; a code without a name resource shows blank text.
                int txtId = repository.getEventCategoryName(item.code);
                if (txtId != -1) {
                    text.setText(getString(txtId) + getString(R.string.event_count, item.count + ""));
                } else {
                    text.setText("");
                }
                // icon
                int id = repository.getEventIcon(item.code);
                if (id > -1) {
                    iconId = id;
                }
            } else {
                text.setText("");
            }
            icon.setImageResource(iconId);
            return view;
        }
    }

    /**
     * Reads the ceremony_list array and appends each event that is not already in items (by
     * EventItem.equals) and has an id of 0 or more. A malformed reply stops at the failing point
     * and keeps the events added before it.
     */
    private int parseEvents(String data, ArrayList<EventItem> items) {
        int total = 0;
        try {
            JSONObject obj = new JSONObject(data);
            // Read only before the first page has been counted, so later replies never change
            // totalCount.
            if (currentPage == 0) {
                totalCount = obj.getInt("total");
            }
            JSONArray arr = obj.getJSONArray("ceremony_list");
            int size = arr.length();
            for (int i = 0; i < size; i++) {
                EventItem item = parseEvent(arr.getJSONObject(i));
                // skip invalid and duplicate items
                if (item.id >= 0 && !items.contains(item)) items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Appends categories from the ceremony_cate_list array; a JSONException keeps those added
     * before it.
     */
    private void parseCategories(String data, ArrayList<EventCategory> items) {
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray arr = obj.getJSONArray("ceremony_cate_list");
            int size = arr.length();
            for (int i = 0; i < size; i++) {
                EventCategory item = parseCategory(arr.getJSONObject(i));
                // A category is kept only if it has both a code and a name and repository knows a
                // name for its code. When repository is null, no categories are kept.
                if (item.code != null && item.name != null) {
                    if (repository != null && repository.getEventCategoryName(item.code) != -1) {
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are read in order with getString, so a missing key throws and leaves that field and
     * all later ones at EventItem's defaults. The partly filled item is still returned, and
     * parseEvents filters it by id.
     */
    private EventItem parseEvent(JSONObject obj) {
        EventItem item = new EventItem();
        try {
            item.id = obj.getInt("event_seq");
            item.kind = MapUtils.nullIfNullString(obj.getString("event_knd_fg"));
            item.korName = MapUtils.nullIfNullString(obj.getString("event_kor_nm"));
            item.engName = MapUtils.nullIfNullString(obj.getString("event_eng_nm"));
            item.startDate = MapUtils.nullIfNullString(obj.getString("fr_dt"));
            item.endDate = MapUtils.nullIfNullString(obj.getString("to_dt"));
            item.placeName = MapUtils.nullIfNullString(obj.getString("bd_nm"));
            item.vilDong = MapUtils.nullIfNullString(obj.getString("vil_dong_nm"));
            item.categoryName = MapUtils.nullIfNullString(obj.getString("cd_nm"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private EventCategory parseCategory(JSONObject obj) {
        EventCategory item = new EventCategory();
        try {
            item.code = MapUtils.nullIfNullString(obj.getString("cmmn_cd"));
            item.name = MapUtils.nullIfNullString(obj.getString("cd_nm"));
            // A missing tot_cnt gives a count of 0 instead of throwing.
            item.count = obj.has("tot_cnt") ? obj.getInt("tot_cnt") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
