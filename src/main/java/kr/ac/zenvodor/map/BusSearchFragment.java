/*
 * Searches bus stops and shuttle routes and shows them in history, favorites, nearby-web and
 * shuttle tabs. A typed query goes to the repository with requestHandler, and the JSON reply
 * reaches handleMessage, where parseStations turns it into ItemLabels that are sorted and shown
 * through ResultAdapter. Two cursor loaders fill the history and favorites lists from the
 * "histories" provider. Tapping an item in any list builds or reads a detail URL, pushes a
 * WebFragment through openPage and records the visit in history. requestHandler is created in
 * onCreate, so it exists before any view callback can send a request.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.ui.ChromeClient;
import app.map.ui.FavoritesAdapter;
import app.map.ui.ItemLabels;
import app.map.ui.PageWebViewClient;
import app.map.ui.SearchCursorAdapter;

/**
 * The fragment is the click listener for all four lists, and onItemClick decides what to do by
 * which list was tapped.
 */
public class BusSearchFragment extends BaseSearchFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {
	public static final String TAG = "kr.ac.zenvodor.map.h";
	
	/**
	 * onEditorAction compares these with the lowercased, trimmed query, so an entry matches only
	 * if it is itself lowercase; typing "Shuttle " matches "shuttle".
	 */
	private static final String[] SHUTTLE_KEYWORDS = {"셔틀버스", "셔틀", "shuttle", "shuttlebus"};
	
	/**
	 * Built with this fragment as its callback, so repository replies posted to it arrive in
	 * handleMessage on the thread that ran onCreate.
	 */
	private Handler requestHandler;
	
	private TabView tabView;
	private HistoryView historyView;
	private FavoritesView favoritesView;
	private SearchCursorAdapter historyAdapter;
	private FavoritesAdapter favoritesAdapter;	
	/**
	 * Its adapter stays null until the first shuttle reply, and the tab listener uses that to
	 * decide whether to request the list.
	 */
	private ListView shuttleList;
	private ImageView locationButton;
	
	/**
	 * Orders by routeType parsed as an integer, so route 1 sorts before route 3. Stations have no
	 * routeType: a null or non-numeric type throws inside its try and sorts before every route,
	 * which keeps the order consistent for the sort.
	 */
	private class RouteOrderComparator implements Comparator<ItemLabels> {
		@Override
		public int compare(ItemLabels infoA, ItemLabels infoB) {
			// A value that fails to parse keeps MIN_VALUE, which is how stations and routes
			// without a type end up first.
			int a = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
			try {
				a = Integer.valueOf(infoA.routeType);
			} catch (Exception e) {
			}
			try {
				b = Integer.valueOf(infoB.routeType);
			} catch (Exception e) {
			}
			return Integer.compare(a, b);
		}
	}
	
	/**
	 * Holds the caller's list as given and serves both searchList and shuttleList.
	 */
	private class ResultAdapter extends BaseAdapter {
		private ArrayList<ItemLabels> items;
		
		public ResultAdapter(ArrayList<ItemLabels> result) {
			super();
			
			items = result;
		}

		@Override
		public ItemLabels getItem(int position) {
			if (items == null)
				return null;
			return items.get(position);
		}

		@Override
		public int getCount() {
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when there is one and inflates search_list_item otherwise.
			View listView = convertView;
			if (listView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				listView = inflater.inflate(R.layout.search_list_item, parent, false);
			}
			
			ImageView iconView = listView.findViewById(R.id.icon);
			TextView labelView = listView.findViewById(R.id.text);
			TextView labelSub = listView.findViewById(R.id.right_text);
			TextView textView = listView.findViewById(R.id.text_sub);
			// A recycled row may have had this view hidden elsewhere, so it is made visible on
			// every bind.
			textView.setVisibility(View.VISIBLE);
			
			ItemLabels item = getItem(position);
			// onItemClick reads the item back from this tag instead of asking the adapter.
			listView.setTag(item);
			
			int iconResource = 0;
			
			// Stations (type 1) show their name with the station number below and an icon from
			// their division. Routes (type 2) show a label and color from routeType with the route
			// name below.
			if (item.type == 1) {
				labelView.setText(item.name);
				labelView.setTextColor(getContext().getResources().getColor(R.color.list_text_color));
				textView.setText(item.stationNo);
				iconResource = ItemLabels.iconForDivision(item.division);
			} else if (item.type == 2) {
				labelView.setText(ItemLabels.labelForType(item.routeType));
				labelView.setTextColor(ItemLabels.colorForType(item.routeType));
				textView.setText(item.name);
				iconResource = ItemLabels.iconForType(item.routeType);
			} else {
				return listView;
			}
			
			iconView.setImageResource(iconResource);

			return listView;
		}
		
	}
	
	/**
	 * Appends stations as type 1 and then routes as type 2 to result. Any missing required key or
	 * array throws JSONException, which stops parsing and keeps only what was added so far. For
	 * example, if the third station has no bus_station_name, two stations are kept and the route
	 * array is never read.
	 */
	private void parseStations(String json, ArrayList<ItemLabels> result) {
		try {
			JSONObject descriptor = new JSONObject(json);
			JSONArray stations = descriptor.getJSONArray("bus_station_list");
			int count = stations.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = stations.getJSONObject(i);
				
				ItemLabels item = new ItemLabels();
				item.id = object.getString("bus_station_id");
				item.mode = object.getString("bus_station_mode");
				item.name = object.getString("bus_station_name");
				item.latitude = object.getDouble("bus_station_latitude");
				item.longitude = object.getDouble("bus_station_longitude");
				item.code = object.getString("bus_station_code");
				// Division and station number are optional and become null when absent.
				item.division = object.has("bus_station_div") ? object.getString("bus_station_div") : null;
				item.type = 1;
				item.daumStationId = object.getString("daum_station_id");
				item.stationNo = object.has("station_no") ? object.getString("station_no") : null;
				
				// stations without a usable station number are skipped
				if (item.stationNo == null || item.stationNo.isEmpty() || item.stationNo.equals("0")) {
					continue;
				}
				
				result.add(item);
			}

			// Read only after the whole station array has parsed.
			JSONArray routes = descriptor.getJSONArray("suttle_route_list");
			count = routes.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = routes.getJSONObject(i);
				ItemLabels item = new ItemLabels();
				item.id = object.getString("bus_route_id");
				item.name = object.getString("bus_route_name");
				item.mode = object.getString("bus_route_mode");
				item.routeType = object.has("bus_route_type") ? object.getString("bus_route_type") : null;
				item.type = 2;
				
				result.add(item);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onSearch(String query) {
		// An empty query clears the results right away. Any other query is sent out, and its
		// results come back through requestHandler.
		if (query == null || query.isEmpty()) {
			searchList.setAdapter(null);
		} else {
			repository.requestBusSearch(requestHandler, query);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CursorAdapter adapter = null;
		
		// Loader id 1 feeds history and id 2 feeds favorites, matching the initLoader calls in
		// onCreateView.
		int id = loader.getId();
		switch (id) {
			case 1:
				adapter = historyAdapter;
				break;
			case 2:
				adapter = favoritesAdapter;
				break;
			default:
				return;
		}
		
		adapter.swapCursor(data);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both loaders read "histories" rows whose item_type lies in 1024 to 1072 inclusive.
		// History keeps rows with last_time above zero, newest first. Favorites keeps rows with a
		// positive favorites value, highest first.
		switch (id) {
			case 1:
				return new CursorLoader(getContext(), ScmProvider.buildDirUri("histories", false),
						null,
						"last_time>? and item_type>=? and item_type<=?",
						new String[] { "0", String.valueOf(1024), String.valueOf(1072) },
						"last_time DESC");
			case 2:
				return new CursorLoader(getContext(), ScmProvider.buildDirUri("histories", false),
						null,
						"favorites>? and item_type>=? and item_type<=?",
						new String[] { "0", String.valueOf(1024), String.valueOf(1072) },
						"favorites DESC");
			default:
				return null;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		CursorAdapter adapter = null;
		
		int id = loader.getId();
		switch (id) {
			case 1:
				adapter = historyAdapter;
				break;
			case 2:
				adapter = favoritesAdapter;
				break;
			default:
				return;
		}
		
		// Detaches the cursor so the adapter holds no reference to it once the loader releases it.
		adapter.swapCursor(null);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the IME search action is handled here; other actions return false so the editor
		// handles them itself.
		if (actionId != EditorInfo.IME_ACTION_SEARCH) {
			return false;
		}
		
		MapUtils.hideKeyboard(getContext(), v);
		
		String query = v.getText().toString().trim();
		if (query != null && !query.isEmpty()) {
			// A shuttle keyword opens tab 3 and clears the input instead of running a search.
			// Returning before super means no query is sent.
			for (String keyword : SHUTTLE_KEYWORDS) {
				if (keyword.equals(query.toLowerCase())) {
					tabView.setCurrentTab(3);
					searchInput.setText("");
					return false;
				}
			}
		}
		
		return super.onEditorAction(v, actionId, event);
	}
	
	@Override
	public boolean handleMessage(Message msg) {		
		// Replies that arrive after the fragment has detached are ignored.
		Context ctx = getContext();
		if (ctx == null)
			return false;
		
		// Only codes with bit 0x1000 set and a positive arg1 are handled. For example, 0x1005 &
		// 0x1000 equals 0x1000, so it passes if arg1 is 1.
		if ((msg.what & 0x1000) != 0x1000 || msg.arg1 <= 0) {
			return false;
		}
		
		switch (msg.what) {
			// The shuttle reply is not tied to a search word, so it fills shuttleList without a
			// staleness check.
			case 0x100E: {
				ArrayList<ItemLabels> result = new ArrayList<ItemLabels>();
				parseStations((String) msg.obj, result);
				Collections.sort(result, new RouteOrderComparator());
				shuttleList.setAdapter(new ResultAdapter(result));
			}
			break;
			case 0x1005: {
				Bundle data = msg.getData();
				// getData creates an empty Bundle when none was set, so a reply without
				// search_word is dropped as well.
				if (data != null) {
					// drop results that belong to an older search word
					String last = data.getString("search_word");
					if (last == null || !last.equals(searchInput.getText().toString().trim())) {
						return false;
					}
				}
				
				ArrayList<ItemLabels> result = new ArrayList<ItemLabels>();
				parseStations((String) msg.obj, result);
				Collections.sort(result, new RouteOrderComparator());
				searchList.setAdapter(new ResultAdapter(result));
				
				// Shows the no-result view only when parsing produced no items.
				updateNoResultView(result.size() == 0);
			}
			break;
			default:
				break;
		}
		
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Context ctx = getContext();
		if (ctx == null)
			return;
		
		String url = null;
		String title = null;
		
		if (parent == historyView.getList()) {
			Object object = historyAdapter.getItem(position);
			if (!(object instanceof Cursor)) {
				return;
			}
			
			Cursor cursor = (Cursor) object;
			// item_type picks how the detail URL is rebuilt from the stored columns.
			int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
			
			// 1024-1026: bus stops, 1056-1059: shuttle routes, 1072: saved page
			if (itemType >= 1024 && itemType <= 1026) {
				title = getString(R.string.busstop);
				// The columns supply the same parameters that the search-list branch takes from
				// ItemLabels fields.
				Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/bus_stop_detail.action")).buildUpon()
					.appendQueryParameter("bus_stop_id", cursor.getString(cursor.getColumnIndex("to_sub_id")))
					.appendQueryParameter("bus_station_code", cursor.getString(cursor.getColumnIndex("to_option1")))
					.appendQueryParameter("bus_station_nm", cursor.getString(cursor.getColumnIndex("to_name")));
				
				String value = null;
				double latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
				value = String.valueOf(latitude);
				b.appendQueryParameter("lat_val", value);
				value = String.valueOf(longitude);
				b.appendQueryParameter("lon_val", value);

				b.appendQueryParameter("bus_station_mode", cursor.getString(cursor.getColumnIndex("to_option2")))
					.appendQueryParameter("bus_station_id", cursor.getString(cursor.getColumnIndex("to_id")))
					.appendQueryParameter("bus_station_div", ItemLabels.divisionForType(itemType))
					.appendQueryParameter("station_no", cursor.getString(cursor.getColumnIndex("from_option1")));
				
				url = b.build().toString();
			} else if (itemType >= 1056 && itemType <= 1059) {
				title = cursor.getString(cursor.getColumnIndex("to_name"));
				Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/shuttle_bus_detail.action")).buildUpon()
					.appendQueryParameter("bus_route_id", cursor.getString(cursor.getColumnIndex("to_id")))
					.appendQueryParameter("flag", "list")
					.appendQueryParameter("bus_route_type", cursor.getString(cursor.getColumnIndex("to_option2")));
				url = b.build().toString();
			} else if (itemType == 1072) {
				title = cursor.getString(cursor.getColumnIndex("to_sub_name"));
				url = cursor.getString(cursor.getColumnIndex("url"));
			}
			
			// For types outside the three ranges, url and title stay null and are passed on as
			// such.
			openPage(url, title);
			
			MapUtils.hideKeyboard(ctx, searchInput);
			
			// Refreshing last_time moves the row to the top of the history list, since that loader
			// sorts by last_time descending.
			long historyId = cursor.getLong(cursor.getColumnIndex("_id"));
			ContentValues values = new ContentValues();
			values.put("last_time", System.currentTimeMillis());
			ScmModel.updateHistory(ctx, historyId, values, true);
		} else if (parent == favoritesView.getList()) {
			Object object = favoritesAdapter.getItem(position);
			if (!(object instanceof Cursor)) {
				return;
			}
			
			boolean update = true;
			
			Cursor cursor = (Cursor) object;
			int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
			// Unlike history, favorites open the stored URL for every type instead of rebuilding
			// it.
			String value = cursor.getString(cursor.getColumnIndex("url"));
			
			if (itemType >= 1024 && itemType <= 1026) {
				title = getString(R.string.busstop);
			} else if (itemType >= 1056 && itemType <= 1059) {
				title = cursor.getString(cursor.getColumnIndex("to_name"));
			} else if (itemType == 1072) {
				title = cursor.getString(cursor.getColumnIndex("to_sub_name"));
				// Saved pages open without touching their last_time.
				update = false;
			}
			
			Bundle args = new Bundle();
			args.putString("param.url", value);
			openPage(value, title);
			
			MapUtils.hideKeyboard(ctx, searchInput);
			
			if (!update) {
				return;
			}

			long historyId = cursor.getLong(cursor.getColumnIndex("_id"));
			ContentValues values = new ContentValues();
			values.put("last_time", System.currentTimeMillis());
			ScmModel.updateHistory(ctx, historyId, values, true);
		} else if (parent == searchList || parent == shuttleList) {
			Object object = view.getTag();
			if (object instanceof ItemLabels) {
				ItemLabels item = (ItemLabels) object;

				if (item.type == 1) {
					title = getString(R.string.busstop);
					Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/bus_stop_detail.action")).buildUpon()
						.appendQueryParameter("bus_stop_id", String.valueOf(item.daumStationId))
						.appendQueryParameter("bus_station_code", item.code)
						.appendQueryParameter("bus_station_nm", item.name);
					
					String value = null;
					value = String.valueOf(item.latitude);
					b.appendQueryParameter("lat_val", value);
					value = String.valueOf(item.longitude);
					b.appendQueryParameter("lon_val", value);

					b.appendQueryParameter("bus_station_mode", item.mode)
						.appendQueryParameter("bus_station_id", item.id)
						.appendQueryParameter("bus_station_div", item.division)
						.appendQueryParameter("station_no", item.stationNo);
					
					url = b.build().toString();
				} else if (item.type == 2) {
					title = item.name;
					Uri.Builder b = Uri.parse(MapUtils.toAbsoluteUrl("/m/shuttle_bus_detail.action")).buildUpon()
						.appendQueryParameter("bus_route_id", String.valueOf(item.id))
						.appendQueryParameter("flag", "list")
						.appendQueryParameter("bus_route_type", item.routeType);
					url = b.build().toString();
				}

				openPage(url, title);
				MapUtils.hideKeyboard(ctx, searchInput);
				
				// An existing history row of the same kind is updated with the fresh record; a
				// negative id means none was found, so a new row is inserted.
				RouteItem record = RouteItem.fromItemRecord(item);
				record.lastTime = System.currentTimeMillis();
				
				long historyId = ScmModel.findHistoryIdByType(ctx, record);
				
				if (historyId >= 0) {
					ScmModel.updateHistory(ctx, historyId, RouteItem.toContentValues(record), true);
				} else {
					ScmModel.insertHistory(ctx, record, true);
				}
			}
		} else {
			return;
		}
	}
	
	/**
	 * Exposed to page scripts as "scm". Type "N" opens the URL in an in-app WebFragment; any other
	 * type hands the URL to MapUtils.openUrl as given.
	 */
	private class WebBridge extends BaseWebFunction {
		WebBridge(Context ctx) {
			super(ctx);
		}
		
		@JavascriptInterface
		@Override
		public void moveNextPage(final String title, String option, final String url, String type) {
			super.moveNextPage(title, option, url, type);
			if (type != null && type.equals("N")) {
				// JavascriptInterface methods run on a WebView background thread, so the fragment
				// push is posted to the view's UI thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						openPage(MapUtils.toAbsoluteUrl(url), title);
					}
				});
			} else {
				MapUtils.openUrl(context, url);
			}
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestHandler = new Handler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Adds the tab layout into bodyContent from the base view, so the lookups below search v.
		inflater.inflate(R.layout.search_bus_tab, bodyContent);
		searchInput.setHint(R.string.search_bus_hint);
		
		historyView = v.findViewById(R.id.history_content);
		favoritesView = v.findViewById(R.id.favorites_content);
		webView = v.findViewById(R.id.nearby_webview);
		
		MapUtils.setupWebView(webView, getContext());
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new PageWebViewClient());
		// The name "scm" is how page scripts reach WebBridge.
		webView.addJavascriptInterface(new WebBridge(getContext()), "scm");
		
		shuttleList = v.findViewById(R.id.shuttle_content);
		// Starting with no adapter makes the first visit to tab 3 request the shuttle list.
		shuttleList.setAdapter(null);
		shuttleList.setOnItemClickListener(this);
		
		locationButton = v.findViewById(R.id.nearby_content).findViewById(R.id.btn_curlocation);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (repository != null)
					repository.sendLocationToWeb(getContext(), webView, handler);
			}
		});
		
		// Both cursor adapters start empty and get cursors when the loaders finish.
		historyAdapter = new SearchCursorAdapter(getContext(), null, 0, 2);
		historyView.setAdapter(historyAdapter);
		historyView.setOnItemClickListener(this);
		
		favoritesAdapter = new FavoritesAdapter(getContext(), null, 0, 2);
		favoritesView.setAdapter(favoritesAdapter);
		favoritesView.setOnItemClickListener(this);

		tabView = v.findViewById(R.id.search_tab);
		tabView.setOnSelectTabListener(new TabView.OnSelectTabListener() {
			@Override
			public boolean onSelectTab(int index) {
				// Tab 2 reloads the nearby-stops page on every selection. Tab 3 requests shuttles
				// only while its list is empty, so earlier results are kept.
				if (index == 2) {
					webView.loadUrl(MapUtils.toAbsoluteUrl("/m/around_bus_stop.action"));
				} else if (index == 3) {
					if (shuttleList.getAdapter() == null || shuttleList.getAdapter().getCount() == 0)
						repository.requestShuttleSearch(requestHandler);
				}
				return false;
			}
		});
		
		if (getArguments() != null) {
			// getInt returns 0 when moveSelectTab is absent from the arguments.
			int tab = getArguments().getInt("moveSelectTab");			
			tabView.setCurrentTab(tab);
		}
		
		// initLoader reuses a loader that already exists under the same id, so re-creating the
		// view reattaches to existing results.
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
		
		return v;
	}
	
	/**
	 * Every detail page opens through a new WebFragment pushed with the URL, the title and fixed
	 * style and content values.
	 */
	private void openPage(String url, String title) {
		Bundle b = new Bundle();
		
		b.putString("param.url", url);
		b.putString("param.title", title);
		b.putInt("param.actionbar.style", 1);
		b.putInt("param.content", 45104);
		
		pushFragment(new WebFragment(), WebFragment.TAG, b);
	}
}
