/*
 * Runs the route search screen. The start and destination places are chosen from a place search
 * fragment, from history or favourites lists fed by two cursor loaders, or from preset arguments.
 * Once both are set, startRouteSearch checks them and fetches missing secondary coordinates one
 * place at a time through the repository and requestHandler; handleMessage stores each reply and
 * retries. When everything is present, it asks before opening an external map route link and
 * records the pair in history. startPlace, endPlace, the two waiting flags, step and toFocused are
 * shared by all these paths. A web view with a JavaScript bridge appears only outside the search
 * step.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.map.ui.ChromeClient;
import app.map.ui.CoordinatePair;
import app.map.ui.FavoritesAdapter;
import app.map.ui.PageWebViewClient;
import app.map.ui.SearchCursorAdapter;
import app.map.ui.SearchItem;

/**
 * 길찾기화면의 조작을 담당하는 Fragment class이다.
 */
public class WaySearchFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, Handler.Callback, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "kr.ac.zenvodor.map.n";

	/**
	 * 웹기능들과 UI요소들과의 Bridge class
	 */
	private class WaySearchJsBridge extends BaseWebFunction {
		/**
		 * Registered on the web view as "scm" in onCreateView. Page scripts call the annotated
		 * methods off the UI thread, so any method that touches views posts its work to the web
		 * view.
		 */
		WaySearchJsBridge(Context context) {
			super(context);
		}

		/**
		 * With a preset destination the whole fragment view was hidden in onCreateView, so there
		 * is no search step to return to and the fragment is popped instead.
		 */
		@JavascriptInterface
		public void callBackRoadSearch(final String ret) {
			// A result of "1" is ignored. Any other value either runs getParentFragmentManager().popBackStack() for a preset
			// destination or returns to the search step on the UI thread.
			if ("1".equals(ret)) {
				return;
			}

			webView.post(new Runnable() {
				public void run() {
					if (hasPresetTo)
						getParentFragmentManager().popBackStack();
					else {
						step = STEP_WAYSEARCH;
						updateLayoutForStep(null);
					}
				}
			});
		}

		@JavascriptInterface
		public void setCurAddrFromWebToApp(String addr) {
		}

		/**
		 * 목적지에 대한 길찾기작업에서 현재위치 버튼의 보이게 하기, 감추기
		 * @param visible	"Y" : 보이게, 그외 : 감춘다.
		 */
		@Override
		@JavascriptInterface
		public void showMyLocationBtn(final String visible) {
			// The base class handling runs first. The button is checked for null because it is
			// only assigned in onCreateView.
			super.showMyLocationBtn(visible);
			webView.post(new Runnable() {
				public void run() {
					if (curLocationButton != null)
						curLocationButton.setVisibility("Y".equals(visible) ? View.VISIBLE : View.GONE);
				}
			});
		}

		@Override
		protected void onBookmarkChecked(RouteItem routeItem, long id) {
		}
	}

	/**
	 * Any other value of step makes updateLayoutForStep show the result layout, and makes
	 * handleBackPressed forward the back key to the page.
	 */
	private static final int STEP_WAYSEARCH = 0;

	/** 데이터베이스 Loader의 ID */
	private static final int LOADER_HISTORY = 1;
	/**
	 * Both ids are routed by loader.getId() in onCreateLoader, onLoadFinished and onLoaderReset;
	 * an unknown id gets no loader and no adapter update.
	 */
	private static final int LOADER_FAVORITES = 2;

	/** 출발위치와 목적위치 */ 
	private CoordinatePair startPlace = null;
	/**
	 * A secondary coordinate (latitudeC or longitudeC) equal to 0.0 counts as not fetched yet, and
	 * startRouteSearch then requests it. Null means no place is chosen.
	 */
	private CoordinatePair endPlace = null;

	/** 현재 화면을 정의하는 상태 값 */
	private int step = STEP_WAYSEARCH;
	/** 목적위치검색입력에 focus가 가있는가를 검사할때 리용되는 변수 */
	private boolean toFocused = false;
	/** 목적위치가 사전에 설정되였는가를 검사할때 리용되는 변수 */
	private boolean hasPresetTo = false;

	/** 2차좌표를 요청하고 결과를 기다리는 중인가를 표시한다. */
	private boolean waitingFrom = false;
	/**
	 * Only one flag can be set at a time. startRouteSearch returns early while either is set and
	 * requests the start before the end, so handleMessage can assign a reply by testing
	 * waitingFrom first.
	 */
	private boolean waitingTo = false;

	/**
	 * Created in onCreate with this fragment as its callback, so secondary coordinate replies
	 * arrive in handleMessage.
	 */
	private Handler requestHandler;
	
	// UI elements
	private TextView fromInput;
	private TextView toInput;
	private TextView fromText;
	private TextView toText;
	private View textLine;
	private TabView tabView;

	/**
	 * 출발위치와 목적위치를 바꾸는 단추
	 */
	private ImageView changeButton;
	/**
	 * 메뉴단추 
	 */
	private ImageView menuButton;
	/**
	 * Holds the web view and the current location button, and is visible only outside the search
	 * step.
	 */
	private View webLayout;
	/**
	 * 현재위치 단추
	 */
	private ImageView curLocationButton;

	/**
	 * 력사검색기능이 붙여진 해당한 Container
	 */
	private HistoryView historyView;
	/**
	 * 즐겨찾기기능이 붙여진 해당한 Container
	 */
	private FavoritesView favoritesView;

	/**
	 * 력사기록목록을 Display하기 위한 Adapter
	 */
	private SearchCursorAdapter historyAdapter;
	/**
	 * 즐겨찾기목록을 Display하기 위한 Adapter
	 */
	private FavoritesAdapter favoritesAdapter;

	/**
	 * Passes no history row id, so startRouteSearch finds or inserts the history record by content
	 * instead of touching a known row.
	 */
	private void requestRoute(View v, String tag) {
		startRouteSearch(v, tag, -1, null);
	}
	/**
	 * 길찾기요청을 진행하는 부분. 2차위치좌표가 없으면 먼저 그것을 요청하고,
	 * 있으면 카카오맵 길찾기로 이동하고 력사기록을 갱신한다.
	 * @param rowId	력사기록의 ID, 없으면 -1
	 */
	private void startRouteSearch(View v, String tag, long rowId, String comment) {
		// A detached fragment has no context, so no toast, dialog or database work is possible.
		final Context context = getContext();
		if (context == null)
			return;

		// 위치좌표가 아직 얻어지고있는 중이면 검색을 진행할수 없다.
		if (waitingFrom || waitingTo)
			return;

		if (startPlace == null) {
			Toast.makeText(context, R.string.input_start_place, Toast.LENGTH_SHORT).show();
			return ;
		}

		if (endPlace == null) {
			Toast.makeText(context, R.string.input_end_place, Toast.LENGTH_SHORT).show();
			return ;
		}

		// 위치좌표가 유효하지 않다면 처리를 정지한다.
		if (!startPlace.hasValidCoordinates() || !endPlace.hasValidCoordinates()) {
			Toast.makeText(context, R.string.not_found_location, Toast.LENGTH_SHORT).show();
			return ;
		}

		// 2차 위치좌표가 아직 얻어지지 않았다면 그것을 요청한다.
		if (startPlace.latitudeC == 0.0 || startPlace.longitudeC == 0.0) {
			repository.requestCongnamulCoords(startPlace.latitude, startPlace.longitude, requestHandler);
			waitingFrom = true;
			return;
		}

		if (endPlace.latitudeC == 0.0 || endPlace.longitudeC == 0.0) {
			repository.requestCongnamulCoords(endPlace.latitude, endPlace.longitude, requestHandler);
			waitingTo = true;
			return;
		}

		// These labels replace the inputs in the result layout.
		fromText.setText(getPlaceName(startPlace));
		toText.setText(getPlaceName(endPlace));

		step = STEP_WAYSEARCH;
		updateLayoutForStep(null);
		// Clearing after updateLayoutForStep has loaded about:blank drops earlier pages from the
		// web view's back list.
		webView.clearHistory();

		// 출발위치와 목적위치가 모두 현재위치가 아닌 이름있는 위치일때만 력사기록에 남긴다.
		boolean fromNamed = startPlace.label != null && !MapUtils.isCurrentLocationName(getContext(), startPlace.label);
		boolean toNamed = endPlace.label != null && !MapUtils.isCurrentLocationName(getContext(), endPlace.label);
		boolean needCheckDB = fromNamed && toNamed;

		// The dialog does not block. The history update below runs whether the user confirms,
		// cancels or dismisses it.
		new AlertDialog.Builder(getActivity())
			.setMessage("카카오맵으로 이동합니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The link uses only the primary coordinates, start first and then end, with
					// latitude before longitude in each pair. The secondary values are not part of
					// it.
					MapUtils.openDaumMap(getContext(), "daummaps://route?sp=" + startPlace.latitude + "," + startPlace.longitude
						+ "&ep=" + endPlace.latitude + "," + endPlace.longitude + "&by=FOOT");
				}
			}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();

		// A known row only has last_time refreshed. Otherwise a matching row is looked up by
		// ScmModel.findHistoryIdByType; any match at or above 0 is overwritten with the full
		// record, else a new row is inserted.
		if (needCheckDB) {
			if (rowId > -1) {
				ContentValues values = new ContentValues();
				values.put("last_time", System.currentTimeMillis());
				ScmModel.updateHistory(context, rowId, values, true);
			}
			else {
				RouteItem item = RouteItem.fromPlaceRecords(startPlace, endPlace);
				item.lastTime = System.currentTimeMillis();

				rowId = ScmModel.findHistoryIdByType(context, item);
				if (rowId >= 0)
					ScmModel.updateHistory(context, rowId, RouteItem.toContentValues(item), true);
				else
					ScmModel.insertHistory(context, item, true);
			}
		}

	}

	private String getPlaceName(CoordinatePair place) {
		// Returns the label unchanged, which can be null.
		return place.label;
	}

	/**
	 * 시작위치 입력에 직접 글을 보여주는 함수
	 * @param text
	 */
	private void setFromText(String text) {
		// Detaching the watcher keeps this programmatic change out of onTextChanged. Otherwise
		// setting "" reports count 0 and would null startPlace.
		fromInput.removeTextChangedListener(fromWatcher);
		fromInput.setText(text);
		fromInput.addTextChangedListener(fromWatcher);
	}

	/**
	 * 목적위치 입력에 직접 글을 보여주는 함수
	 * @param text
	 */
	private void setToText(String text) {
		// Same reason as setFromText: without detaching, toWatcher would null endPlace on an empty
		// text.
		toInput.removeTextChangedListener(toWatcher);
		toInput.setText(text);
		toInput.addTextChangedListener(toWatcher);
	}

	/**
	 * 시작, 목적위치입력에서 글을 완전히 지웠을때 처리부분
	 * @param text
	 */
	private void onTextCleared(String text) {
	}

	private TextWatcher fromWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}

		// Runs for user edits only, because programmatic text goes through setFromText. count is
		// the number of inserted characters, so any plain deletion nulls startPlace, not just a
		// full clear. Example: backspacing one character off a chosen place's name gives count 0,
		// and the place is dropped although text remains.
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			// 출발위치가 입력되였다가 완전히 지워졌을때 처리
			if (count == 0)
				startPlace = null;

			// Focus only gates the empty-text handling; the place is nulled above regardless of
			// focus.
			if (!fromInput.hasFocus())
				return;

			final String text = sequence == null ? "" : sequence.toString();
			if (text.isEmpty())
					onTextCleared(text);
		}
	};

	private TextWatcher toWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}

		// Mirrors fromWatcher for the destination: any change that inserts no characters nulls
		// endPlace.
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			// 목적위치가 입력되였다가 완전히 지워졌을때 처리
			if (count == 0)
				endPlace = null;

			if (!toInput.hasFocus())
				return;

			final String text = sequence == null ? "" : sequence.toString();
			if (text.isEmpty())
					onTextCleared(text);
		}
	};

	// 각이한 화면현시에 대응하는 배치를 갱신시킨다.
	private void updateLayoutForStep(Bundle states) {
		// Search step: inputs, tabs and the swap button are shown, and the web view is hidden and
		// blanked. The result step does the reverse, with fixed labels instead of inputs.
		if (step == STEP_WAYSEARCH) {
			fromText.setVisibility(View.GONE);
			toText.setVisibility(View.GONE);
			textLine.setVisibility(View.GONE);

			fromInput.setVisibility(View.VISIBLE);
			toInput.setVisibility(View.VISIBLE);

			tabView.setVisibility(View.VISIBLE);
			changeButton.setVisibility(View.VISIBLE);

			menuButton.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			webView.loadUrl("about:blank");
			webView.clearHistory();

			curLocationButton.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);

			// Focus returns to the input last in use. Its focus listener then sets toFocused to
			// the same value.
			TextView focus = toFocused ? toInput : fromInput;
			focus.requestFocus();
		} else {
			fromText.setVisibility(View.VISIBLE);
			toText.setVisibility(View.VISIBLE);
			textLine.setVisibility(View.VISIBLE);

			// INVISIBLE rather than GONE keeps the inputs' space in the layout while the labels
			// are shown.
			fromInput.setVisibility(View.INVISIBLE);
			toInput.setVisibility(View.INVISIBLE);

			tabView.setVisibility(View.GONE);
			changeButton.setVisibility(View.GONE);

			menuButton.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
		}
	}

	private void onMainTabSelected() {
	}

	/**
	 * 위치설정을 뒤집어버린다.
	 */
	private void swapPlaces() {
		// An empty side has its input text cleared first. After the swap the texts are exchanged
		// through the setters, so the watchers do not null the swapped places. Example: start set,
		// end null. The to input is cleared, then startPlace becomes null and endPlace the old
		// start, and the texts are exchanged; in the search step the method stops there.
		CoordinatePair curFrom = startPlace;
		CoordinatePair curTo = endPlace;

		if (curFrom == null) {
			setFromText("");
			onTextCleared("");
		}

		if (curTo == null) {
			setToText("");
			onTextCleared("");
		}

		if (curFrom == null && curTo == null)
			return;

		startPlace = curTo;
		endPlace = curFrom;

		// These locals shadow the label fields, hence this.fromText and this.toText below.
		String fromText = fromInput.getText().toString().trim();
		String toText = toInput.getText().toString().trim();
		setFromText(toText);
		setToText(fromText);

		if (step != STEP_WAYSEARCH) {
			this.fromText.setText(toText);
			this.toText.setText(fromText);
		}
		else if (startPlace == null || endPlace == null)
			return;

		// Reached with both places set in the search step, or in the result step even if one is
		// null; startRouteSearch then shows its toast.
		requestRoute(null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys are read back in onCreateView. They override preset arguments, and the default
		// start is only created if no start is restored.
		super.onSaveInstanceState(outState);

		outState.putInt("state.waysearch.step", step);
		outState.putParcelable("state.waysearch.from", startPlace);
		outState.putParcelable("state.waysearch.to", endPlace);
		outState.putBoolean("state.waysearch.to.focus", toFocused);
	}

	@Override
	public boolean handleBackPressed() {
		// Returning false lets the caller handle back in the search step. Otherwise the page's own
		// back handler is invoked through a javascript: URL, and the key counts as consumed.
		if (step == STEP_WAYSEARCH) {
			return false;
		}
		webView.loadUrl("javascript:appScript.backKeyFromApp()");
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so restored result-step labels are rebuilt from whatever text
		// the inputs hold at this point.
		super.onActivityCreated(savedInstanceState);

		if (step != STEP_WAYSEARCH) {
			fromText.setText(fromInput.getText().toString().trim());
			toText.setText(toInput.getText().toString().trim());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_HISTORY) {
			// Both loaders read the same table and keep item_type up to 512, places and routes. History needs a
			// positive last_time and is newest first. Favorites need a positive favorites value
			// and are sorted by it, highest first.
			return new CursorLoader(getContext(), 
				ScmProvider.buildDirUri("histories", false), 
				null, 
				"last_time>? and item_type<=?", 
				new String[] { "0", "512" }, 
				"last_time DESC");
		}
		else if (id == LOADER_FAVORITES) {
			return new CursorLoader(getContext(), 
				ScmProvider.buildDirUri("histories", false), 
				null, 
				"favorites>? and item_type<=?", 
				new String[] { "0", "512" }, 
				"favorites DESC");
		}
		else
			return null;
	}

	/**
	 * 력사기록 및 즐겨찾기 목록이 변동되였을때 해당한 cursor adapter에 새 data를 갱신시킨다.
	 * @param loader
	 * @param data
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes its cursors.
		CursorAdapter adapter;
		switch (loader.getId()) {
			case LOADER_HISTORY:
				adapter = historyAdapter;
				break;
			case LOADER_FAVORITES:
				adapter = favoritesAdapter;
				break;
			default:
				return;
		}

		adapter.swapCursor(data);
	}

	/**
	 * loader가 초기화되였을때 해당한 cursor adapter의 data를 해제한다.
	 * @param loader
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		CursorAdapter adapter;
		switch (loader.getId()) {
			case LOADER_HISTORY:
				adapter = historyAdapter;
				break;
			case LOADER_FAVORITES:
				adapter = favoritesAdapter;
				break;
			default:
				return;
		}

		adapter.swapCursor(null);
	}

	/**
	 * 위치설정기능이 설정된 모듈로부터 2차좌표받기 결과가 올때의 처리루틴이다.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Only messages with bit 4096 set are handled, and only what equal to 4108 is acted on
		// (4108 has that bit set). Every path returns false, so the Handler's own handleMessage
		// also runs.
		final Context context = getContext();
		if (context == null)
			return false;

		int task = msg.what;

		if ((task & 4096) == 4096) {
			// 오유가 생겼을때의 처리
			if (msg.arg1 < 1) {
				// 2차좌표를 얻는 요청단계에서의 오유
				if (task == 4108) {
						// A failure clears whichever flag is set, waitingFrom first, and does not
						// retry the route; the user has to start it again.
						if (waitingFrom)
							waitingFrom = false;
						else if (waitingTo)
							waitingTo = false;
					}
				else
					return false;

				Toast.makeText(context, R.string.not_found_location, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (task == 4108) {
				// places[0] goes to latitudeC and places[1] to longitudeC. The waiting flag is
				// cleared even if the place was nulled meanwhile, and the route request is retried
				// either way. A reply that can't be parsed clears the flag as an error does.
				double[] places = MapUtils.parseCongnamulCoords((String)msg.obj);
				if (places != null) {
					if (waitingFrom) {
						waitingFrom = false;
						if (startPlace != null) {
							startPlace.latitudeC = places[0];
							startPlace.longitudeC = places[1];
						}
					}
					else if (waitingTo) {
						waitingTo = false;
						if (endPlace != null) {
							endPlace.latitudeC = places[0];
							endPlace.longitudeC = places[1];
						}
					}

					// The retry may start the next place's request; see startRouteSearch.
					requestRoute(null, null);
					return false;
				}

				if (waitingFrom)
					waitingFrom = false;
				else if (waitingTo)
					waitingTo = false;
				Toast.makeText(context, R.string.not_found_location, Toast.LENGTH_SHORT).show();
			}
			else
				return false;
		}

		return false;
	}

	/**
	 * 65536 is the request code set in showPlaceSearch. toFocused picks the side the result fills,
	 * and the setters keep the watchers from nulling the new place.
	 */
	public void onActivityResult(int code, Bundle args) {
		if (code == 65536) {
			CoordinatePair place = args.getParcelable("WayInfo");
			if (place == null)
				return;

			String toName = getPlaceName(place);

			if (!toFocused) {
				setFromText(toName);
				startPlace = place;
			}
			else {
				setToText(toName);
				endPlace = place;
			}

			// 출발지와 목적위치가 둘다 설정되였다면 길찾기를 요청한다.
			if (startPlace != null && endPlace != null)
				requestRoute(null, null);
		}
	}

	/**
	 * 시작위치 또는 목적위치에 focus가 가있는데 따라 해당한 도착지 검색을 요청하기 위한 함수
	 * 실행결과는 onActivityResult 함수에서 받는다.
	 * @param query
	 */
	public void showPlaceSearch(String query) {
		// way.type tells the search fragment which side it fills: 1 for the destination, 0 for the
		// start.
		Bundle bundle = new Bundle();
		bundle.putInt("way.type", toFocused ? 1 : 0);
		SearchByWayFragment frag = new SearchByWayFragment();
		frag.setTargetFragment(this, 65536);
		pushFragment(frag, SearchByWayFragment.TAG, bundle);
	}


	@Override
	public void onClick(View target) {
		switch (target.getId()) {
			case R.id.btn_back:
				// In the result step the back button is forwarded to the page first, and the
				// fragment is popped only if that is not consumed.
				if (!handleBackPressed())
					getParentFragmentManager().popBackStack();
				break;

			case R.id.input_from:
			case R.id.input_to:
				// Tapping an input opens the place search instead of editing in place, and records
				// which side it is for.
				toFocused = target.getId() == R.id.input_to;
				showPlaceSearch(""); // 해당한 위치에 대한 검색 요청
				break;

			case R.id.text_from:
			case R.id.text_to:
				// Tapping a label returns to the search step, with focus on the tapped side.
				step = STEP_WAYSEARCH;
				toFocused = target.getId() != R.id.text_from;
				updateLayoutForStep(null);
				break;

			case R.id.btn_menu:
				Handler handler = this.handler;
				// Uses the handler field of the base class; nothing is sent when it is null.
				if (handler != null)
					handler.sendEmptyMessage(8196);
				break;

			case R.id.btn_change:
				swapPlaces();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the search action key without doing anything else; other actions
		// go to the default handling.
		return actionId == EditorInfo.IME_ACTION_SEARCH;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getContext() == null)
			return;

		CoordinatePair place;

		// 력사기록 혹은 즐겨찾기 목록의 한 항목을 선택하는 경우 - DB에서 얻는다.
		if (parent == historyView.getList()) {
			Object item = historyAdapter.getItem(position);
			if (!(item instanceof Cursor))
				return;
			Cursor cursor = (Cursor)item;

			int type = cursor.getInt(cursor.getColumnIndex("item_type"));
			if (type > 512)
				return;

			// A single history place always fills the destination, whatever has focus, and
			// requestRoute finds or inserts the history row by content.
			if (type < 512) {
				place = new CoordinatePair();
				place.label = cursor.getString(cursor.getColumnIndex("to_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("to_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("to_longitude_c"));

				endPlace = place;

				setToText(place.label);

				if (startPlace != null && endPlace != null)
					requestRoute(null, null);
				return;
			}
			else {
				place = new CoordinatePair();
				place.label = cursor.getString(cursor.getColumnIndex("from_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("from_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("from_longitude_c"));

				// A route row fills both sides through the setters, so the watchers do not null
				// the places just set.
				startPlace = place;

				setFromText(place.label);

				place = new CoordinatePair();

				place.label = cursor.getString(cursor.getColumnIndex("to_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("to_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("to_longitude_c"));

				endPlace = place;

				setToText(place.label);
			}

			// Passing the row's _id makes startRouteSearch refresh only that row's last_time, when
			// both labels are named places.
			startRouteSearch(null, null, cursor.getLong(cursor.getColumnIndex("_id")), null);

			return;
		}

		if (parent == favoritesView.getList()) {
			Object item = favoritesAdapter.getItem(position);
			if (!(item instanceof Cursor))
				return;

			Cursor cursor = (Cursor)item;

			int type = cursor.getInt(cursor.getColumnIndex("item_type"));
			if (type > 512)
				return;

			if (type < 512) {
				place = new CoordinatePair();
				place.label = cursor.getString(cursor.getColumnIndex("to_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("to_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("to_longitude_c"));

				// Unlike history, a single favourite fills whichever side currently has focus.
				if (fromInput.hasFocus()) {
					startPlace = place;
					setFromText(getPlaceName(place));
				}
				else {
					endPlace = place;
					setToText(getPlaceName(place));
				}

				if (startPlace == null || endPlace == null)
					return;

				requestRoute(null, null);
				return;
			}
			else {
				place = new CoordinatePair();
				place.label = cursor.getString(cursor.getColumnIndex("from_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("from_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("from_longitude_c"));

				startPlace = place;
				setFromText(getPlaceName(place));

				place = new CoordinatePair();

				place.label = cursor.getString(cursor.getColumnIndex("to_name"));
				place.latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
				place.longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
				place.latitudeC = cursor.getDouble(cursor.getColumnIndex("to_latitude_c"));
				place.longitudeC = cursor.getDouble(cursor.getColumnIndex("to_longitude_c"));

				endPlace = place;

				setToText(getPlaceName(place));
			}

			// Same as history: the row _id lets startRouteSearch refresh that row instead of
			// searching for a match.
			startRouteSearch(null, null, cursor.getLong(cursor.getColumnIndex("_id")), null);

			return;
		}

		Object tag = view.getTag();
		if (tag == null || !(tag instanceof SearchItem))
			return;
		SearchItem item = (SearchItem)tag;

		// Secondary coordinates come from the item, so a nonzero pair skips the secondary request
		// in startRouteSearch.
		place = new CoordinatePair();
		place.label = item.name;
		place.latitude = item.lat;
		place.longitude = item.lon;
		place.latitudeC = item.subLat;
		place.longitudeC = item.subLon;

		if (item.vilDong != null) {
			// The vilDong value is appended through the R.string.vil_dong format string.
			place.label += getString(R.string.vil_dong, item.vilDong);
		}

		// If neither input has focus, the tapped place is discarded.
		if (fromInput.hasFocus()) {
			startPlace = place;
			setFromText(getPlaceName(place));
		}
		else if (toInput.hasFocus()) {
			endPlace = place;
			toInput.setText(place.label);
			setToText(getPlaceName(place));
		}

		// 출발지와 목적위치가 둘다 설정되였다면 길찾기를 요청한다.
		if (startPlace == null || endPlace == null) {
			onTextCleared("");
			return;
		}

		requestRoute(null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before onCreateView, which can call requestRoute for a preset destination.
		requestHandler = new Handler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. Preset arguments set endPlace, saved state then overrides the places, and
        // a default current-location start is made only if none exists. The text watchers are
        // attached after these setText calls, so initial text does not null the places.
        View view = inflater.inflate(R.layout.waysearch_main, container, false);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        changeButton = view.findViewById(R.id.btn_change); changeButton.setOnClickListener(this);
        menuButton = view.findViewById(R.id.btn_menu); menuButton.setOnClickListener(this);

        tabView = view.findViewById(R.id.waysearch_tab);
        tabView.setOnSelectTabListener(new TabView.OnSelectTabListener() {
			public boolean onSelectTab(int which) {
				if (which == 2) {
					onMainTabSelected();
					return true;
				}

				return false;
			}
		});

        historyView = view.findViewById(R.id.history_content);
        favoritesView = view.findViewById(R.id.favorites_content);
        historyView.setAdapter(historyAdapter = new SearchCursorAdapter(getContext(), null, 0, 1));
        historyView.setOnItemClickListener(this);
        favoritesView.setAdapter(favoritesAdapter = new FavoritesAdapter(getContext(), null, 0, 1));
        favoritesView.setOnItemClickListener(this);
        
        fromInput = view.findViewById(R.id.input_from);
        toInput = view.findViewById(R.id.input_to);
        fromText = view.findViewById(R.id.text_from);
        toText = view.findViewById(R.id.text_to);
        fromText.setOnClickListener(this);
        toText.setOnClickListener(this);
        // Default focus side; restored state may override it below.
        toFocused = true;
        fromInput.setOnClickListener(this);
        toInput.setOnClickListener(this);

        final Bundle arguments = getArguments();
		if (arguments != null) {
			// A preset needs a name. The coordinates arrive as strings parsed by
			// MapUtils.parseDouble, and no secondary values are given, so the first route attempt
			// requests them.
			String placeName=arguments.getString("param.way.to.name"); 
			String presetToA=arguments.getString("param.way.to.latitude"); 
			String presetToB=arguments.getString("param.way.to.longitude"); 
			final double toA = MapUtils.parseDouble(presetToA);
			final double toB = MapUtils.parseDouble(presetToB);
			if (placeName != null) {
				toInput.setText(placeName);
				endPlace = new CoordinatePair();
				endPlace.label = placeName;
				endPlace.latitude = toA;
				endPlace.longitude = toB;
				hasPresetTo = true;
			}
		}

        textLine = view.findViewById(R.id.text_line);

        if (savedInstanceState != null) {
        	step = savedInstanceState.getInt("state.waysearch.step", STEP_WAYSEARCH);
        	startPlace = savedInstanceState.getParcelable("state.waysearch.from");
        	endPlace = savedInstanceState.getParcelable("state.waysearch.to");
        	toFocused = savedInstanceState.getBoolean("state.waysearch.to.focus", true);
        }

        if (startPlace == null) {
        	startPlace = new CoordinatePair();
        	// Without a last known location the coordinates stay unset, and hasValidCoordinates
        	// decides whether a route can start.
        	final Location location = repository.getLastLocation();
			if (location != null) {
				startPlace.latitude = location.getLatitude();
				startPlace.longitude = location.getLongitude();
			}
			startPlace.label = getString(R.string.current_location);
        	fromInput.setText(startPlace.label);
        }

        fromInput.addTextChangedListener(fromWatcher);
        fromInput.setOnEditorActionListener(this);
        // The two focus listeners keep toFocused matched to the focused input, which
        // onActivityResult, showPlaceSearch and updateLayoutForStep read.
        fromInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == fromInput && hasFocus)
					toFocused = false;
			}
		});

        toInput.addTextChangedListener(toWatcher);
        toInput.setOnEditorActionListener(this);
        toInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == toInput && hasFocus)
					toFocused = true;
			}
		});

        webLayout = view.findViewById(R.id.web_layout);
        webView = webLayout.findViewById(R.id.webview);
        MapUtils.setupWebView(webView, getContext());
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        // Page scripts reach WaySearchJsBridge under the name "scm".
        webView.addJavascriptInterface(new WaySearchJsBridge(getContext()), "scm");
        curLocationButton = webLayout.findViewById(R.id.btn_curlocation);
        curLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the device location to the page through the repository, with the handler
				// field of the base class.
				if (repository != null)
					repository.sendLocationToWeb(getContext(), webView, handler);
			}
		});

		// Runs after state is restored, so a restored step picks its layout.
		updateLayoutForStep(savedInstanceState);

		// initLoader reuses existing loaders after recreation; results arrive in onLoadFinished.
		getLoaderManager().initLoader(LOADER_HISTORY, null, this);
		getLoaderManager().initLoader(LOADER_FAVORITES, null, this);

		// With a preset destination the route starts at once and the view stays hidden.
		// callBackRoadSearch later pops the fragment.
		if (hasPresetTo) {
			requestRoute(null, null);
			view.setVisibility(View.GONE);
		}

        return view;
	}
}
