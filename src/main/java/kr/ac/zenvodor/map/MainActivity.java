/*
 * Runs the campus map screen: a WebView showing the server's main map page, a right-hand drawer
 * menu built from server JSON, bottom buttons, a horizontal scroll menu, and fragments stacked
 * over the map. One Handler, with this activity as its callback, takes repository results and the
 * steps of the start-up chain; action steps that arrive while paused are parked in the repository
 * and resent from onResume. Menu JSON becomes MapMarker rows read by MenuAdapter, and their icon
 * bitmaps arrive later by message and are kept in iconCache. Native code drives the page through
 * javascript: URLs or evaluateJavascript, and the page calls back through the bridge registered as
 * "scm".
 */
package kr.ac.zenvodor.map;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.ui.ChromeClient;
import app.map.ui.HelpFragment;
import app.map.ui.LaunchFragment;
import app.map.ui.PageWebViewClient;
import app.map.ui.TermsAgreementFragment;
import app.permission.PermissionDialogFragment;

/**
 * Acting as Handler.Callback routes every message of the Handler built in onCreate to
 * handleMessage on the main thread; acting as the click listener lets the single onClick dispatch
 * every view registered in initViews.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener {
	/**
	 * Besides logging, this name is compared with the tag returned by repository.getMenuTag: a
	 * drawer item whose tag equals it returns to the main map instead of opening a fragment.
	 */
	public static final String TAG = MainActivity.class.getName();

	/**
	 * Obtained from the application in onCreate; it serves menu, icon and notice requests, keeps
	 * the one pending action message and starts and stops location updates.
	 */
	private ScmModel repository;
	private Handler handler;
	private LayoutInflater inflater;

	private DrawerLayout drawerLayout;
	private WebView webView;
	private LinearLayout menuView;
	private ListView menuList;
	private FrameLayout menuFooter;
	private LinearLayout searchBar;
	
	private HorizontalScrollView scrollMenuView;
	private LinearLayout scrollMenuLayout;
	private TextView searchText;
	private ImageView searchCancelButton;
	private ImageView curLocationButton;
	private CheckBox controlCheckBox;
	/**
	 * Set true after refreshFavoriteMarkers draws markers and false after it removes them, so each
	 * call flips between the two branches.
	 */
	private  boolean favoriteMarkersShown = false; // ⭐ 즐겨찾기 마커 표시 여부
	private ImageView controlButton;
	private Button densityButton;
	private Button facilityButton;
	private Button wayfindingButton;
	private LinearLayout cbMenuLayout;
	private CheckBox cbMenu1;
	private CheckBox cbMenu2;
	private CheckBox cbMenu3;
	private CheckBox cbMenu4;

	private String menuData;
	/**
	 * Rebuilt by setupMenu and read by MenuAdapter; a row whose index holds a parent's type (zero
	 * or more) is drawn as a sub row under that parent.
	 */
	private ArrayList<MapMarker> menuItems = new ArrayList<MapMarker>();
	/**
	 * Keyed by menu item type; it outlives setupMenu rebuilds, so parsing the same JSON again
	 * reuses downloaded bitmaps instead of requesting them again.
	 */
	private SparseArray<Bitmap> iconCache = new SparseArray<Bitmap>();
	/**
	 * -1 means the control button's resting Y has not been recorded yet; the first opening of the
	 * checkbox menu records it and later closings move the button back to it.
	 */
	private float controlButtonY = -1;
	/**
	 * Loaded from the "thedisabled.enabled" preference (default false) and flipped by the drawer's
	 * toggle row; it decides whether controlButton is shown and the toggle row's checked state.
	 */
	private boolean thedisabledEnabled = false;
	
	/**
	 * Set true in onCreate when a saved state is present.
	 */
	private boolean restored = false;
	/**
	 * Saved in the instance state so that a recreation during the splash schedules 8201 again and
	 * the chain continues from there.
	 */
	private boolean splashShown = false;
	/**
	 * Starts true; while true, handleMessage parks the listed action codes instead of running
	 * them.
	 */
	private boolean paused = true;

	@Override
	public boolean handleMessage(Message msg) {
		// Bit 0x1000 marks the result of a repository request and bit 0x2000 marks a step of
		// the screen flow; 4097 to 4107 carry the first bit and 8193 to 8201 the second. For
		// results, arg1 > 0 means success. The handler always returns false.
		if ((msg.what & 0x1000) == 0x1000){ // result message
			switch (msg.what){
			case 4097: // menu data
				if (msg.arg1 > 0){ // success
					setupMenu((String)msg.obj);
				} else {
					// With null the menu still gets built, holding only the thedisabled toggle row
					// that parseMenuJson appends.
					setupMenu(null);
				}
				break;
			case 4098: // menu icon
				if (msg.arg1 > 0){ // success
					// arg2 carries the menu item type the icon was requested for, as passed to
					// requestMenuIcon in parseMenuJson.
					setMenuIcon(msg.arg2, (Bitmap) msg.obj);
				}
				break;
			case 4107: // notice
				if (msg.arg1 > 0){ // success
					showNotice((String)msg.obj);
				}
				break;
			default:
				// For any other result code only failure matters: obj is shown as the error text
				// and arg2 as the status.
				if (msg.arg1 <= 0){
					returnFailMessage(msg.obj, msg.arg2);
				}
				break;
			}

			
			return false;
		}

		if ((msg.what & 0x2000) == 0x2000){ // action message
			if (paused){
				switch (msg.what){
				case 8193:
				case 8194:
				case 8195:
				case 8201:
				case 8199:
					// handled again on resume
					Message m = new Message();
					m.copyFrom(msg);
					// Action codes not listed here, such as 8196, 8198 and 8200, are dropped while
					// paused rather than parked.
					repository.setPendingMessage(m);
					break;
				}
				return false;
			}
			switch (msg.what){
			// Start-up chain: 8193 shows the splash, 8201 hides it 1500 ms later, then 8194
			// (terms), 8195 (help), 8198 (GPS check) and 8199 (notice) follow. Each step moves on only when its
			// screen is not shown; when a screen is shown the chain stops here, and that fragment
			// holds the handler.
			case 8193: // show splash
				showSplash();
				// The map page starts loading while the splash fragment covers it.
				webView.loadUrl(MapUtils.toAbsoluteUrl("/m/main.action"));
				break;
			case 8201: // hide splash
				hideSplash();
				break;
			case 8200: // show home
				// Removes every fragment, the splash and policy screens included, leaving the
				// WebView map.
				clearFragments();
				break;
			case 8196: // show menu
				// The drawer opens from the end edge, the same edge onBackPressed checks.
				if (!drawerLayout.isDrawerOpen(Gravity.END)){
					drawerLayout.openDrawer(Gravity.END);
				}
				break;
			case 8194: // show terms
				if (!showPolicyFragmentIfEnabled("screen.terms.enabled")){
					handler.sendEmptyMessage(8195); // show next step
				}
				break;
			case 8195: // show help
				if (!showPolicyFragmentIfEnabled("screen.help.enabled")){
					handler.sendEmptyMessage(8198); // show next step
					handler.sendEmptyMessage(8199); // then the start-up notice
				}
				// The permission request runs on every 8195, whether or not the help screen was
				// added.
				requestLocationPermission();
				break;
			case 8198: // check gps
				checkGpsEnabled();
				break;
			case 8199: // show notice
				// Defaults to true; the notice dialog's "no alert" button writes false, and from
				// then on no notice is requested.
				if (ScmModel.getPrefs(this).getBoolean("notice.run.enabled", true))
					repository.requestNotice(handler);
				break;
			}
			return false;
		}

		return false;
	}

	/**
	 * Both screens default to on when the preference is missing, so a first start shows them.
	 * The return value is the preference, not whether a fragment was added; an existing fragment
	 * with the same tag is reused rather than added twice.
	 */
	private boolean showPolicyFragmentIfEnabled(String key){
		SharedPreferences pref = ScmModel.getPrefs(MainActivity.this);
		boolean enabled = pref.getBoolean(key, true);

		Fragment dlg;
		if (enabled){
			String tag = "screen.terms.enabled".equals(key) ? TermsAgreementFragment.TAG :
					"screen.help.enabled".equals(key) ? HelpFragment.TAG : null;
			// The tag lookup keeps a fragment already restored by the FragmentManager, so a
			// recreation does not stack a second copy.
			FragmentManager fm = getSupportFragmentManager();
			dlg = fm.findFragmentByTag(tag);
			if (dlg == null){
				dlg = "screen.terms.enabled".equals(key) ? new TermsAgreementFragment() :
					"screen.help.enabled".equals(key) ? new HelpFragment() : null;
				// The handler lets the policy fragment send the next step itself once the user
				// finishes with it.
				if (dlg instanceof BaseFragment){
					((BaseFragment)dlg).setHandler(handler);
				}
				// Replace in main_layout swaps out whatever sits there, such as the splash, rather
				// than stacking on top.
				fm.beginTransaction()
					.replace(R.id.main_layout, dlg, tag)
					.commit();
			}
		}
		return enabled;
	}

	/**
	 * Removes the launch fragment with the exit animation, clears splashShown and advances the
	 * chain to 8194; when no launch fragment is found nothing happens and the chain does not
	 * advance from here.
	 */
	private void hideSplash(){
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(LaunchFragment.TAG);
		if (f != null){
			fm.beginTransaction()
				.setCustomAnimations(0, R.anim.splash_outfocus, 0, R.anim.splash_outfocus)
				.remove(f)
				.commit();
			splashShown = false;
			handler.sendEmptyMessage(8194);
		}
	}

	/**
	 * Adds the launch fragment only when none exists, marks splashShown and schedules 8201 for
	 * 1500 ms later; when one already exists no new 8201 is scheduled here.
	 */
	private void showSplash(){
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(LaunchFragment.TAG);
		if (f == null){
			if (f instanceof BaseFragment){
				((BaseFragment)f).setHandler(handler);
			}
			fm.beginTransaction()
				.replace(R.id.main_layout, new LaunchFragment(), LaunchFragment.TAG)
				.setCustomAnimations(0, R.anim.splash_outfocus, 0, R.anim.splash_outfocus)
				.commit();
			splashShown = true;
			handler.sendEmptyMessageDelayed(8201, 1500);
		}
	}

	/**
	 * Unchecks only the first checked box, in the order 1 to 4, and tells the page that view is
	 * off, for example appScript.viewDisabled('3', 'off') when box 3 was checked;
	 * onCheckboxSelected keeps at most one box checked, so one pass is enough after clicks through
	 * it.
	 */
	private void uncheckAllCheckboxes(){
		CheckBox cb = null;
		if (cbMenu1.isChecked()){
			cb = cbMenu1;
		} else if (cbMenu2.isChecked()){
			cb = cbMenu2;
		} else if (cbMenu3.isChecked()){
			cb = cbMenu3;
		} else if (cbMenu4.isChecked()){
			cb = cbMenu4;
		}
		if (cb != null){
			cb.setChecked(false);
			sendViewDisabled(cb);
		}
	}

	/**
	 * Each call builds a new fragment for a known tag and does nothing for any other tag; it is
	 * added over the map in content_main, not replaced, and put on the back stack so Back pops it.
	 */
	private void showFragment(String tag, Bundle args){
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment f = SearchHistoryFragment.TAG.equals(tag) ? new SearchHistoryFragment() :
						WaySearchFragment.TAG.equals(tag) ? new WaySearchFragment() :
							BusSearchFragment.TAG.equals(tag) ? new BusSearchFragment() :
								EventSearchFragment.TAG.equals(tag) ? new EventSearchFragment() :
									CampusTourFragment.TAG.equals(tag) ? new CampusTourFragment() :
										WebFragment.TAG.equals(tag) ? new WebFragment() :
									null;
		if (f != null){
			f.setHandler(handler);
			if (args != null){
				f.setArguments(args);
			}
			fm.beginTransaction()
				.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
				.add(R.id.content_main, f, tag)
				.addToBackStack(null)
				.commit();
		}
	}
	
	/**
	 * Builds the facility map URL for the AED kind: the Korean name is URL-encoded and "(AED)"
	 * appended as is, the kind code is 0, and the position is the last network fix or fixed
	 * fallback coordinates.
	 */
	private void openAedFacilities(View v) {
	    String officetypecode = "convin_inst_knd_cd";
	    String zone = "&current_lat_val=";
	    String xy = "&current_lon_val=";

	    try {
	        String place = URLEncoder.encode("자동심장충격기", "UTF-8");
	        String addName = "(AED)";
	        String queryName = place + addName;

	        // 현재 위치 가져오기
	        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	        // This returns null when the network provider has no cached fix; the fallback pair
	        // below is used then.
	        Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        double latitude = (location != null) ? location.getLatitude() : 37.466426; // 기본값
	        double longitude = (location != null) ? location.getLongitude() : 126.943815;

	        // URL 생성
	        String url = MapUtils.serverUrl() + "/m/facility_map.action?"
	                + officetypecode + "=" + 0
	                + "&convin_inst_knd_kor_nm=" + queryName
	                + zone + String.format("%f", latitude)  // 위도 (zone → current_lat_val)
	                + xy   + String.format("%f", longitude); // 경도 (xy → current_lon_val)

	        // WebView Fragment 로 전달
	        Bundle args = new Bundle();
	        args.putString("param.url", url);
	        args.putString("param.title", getString(R.string.surrounding_facilities));
	        // Same title and content code as the facility list button in onClick.
	        args.putInt("param.content", 45072);
	        showFragment(WebFragment.TAG, args);

	        Log.d("AED", "📌 최종 AED URL: " + url); // 확인용 로그
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Unlike the 8200 step, this also makes the WebView visible again and reloads the main page.
	 */
	public void showHome(){
		clearFragments();
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(MapUtils.toAbsoluteUrl("/m/main.action"));
		Log.d(TAG, "🏠 showHome() → 메인 복귀 완료");
	}


	
	// JavaScript -> native 함수호출 브릿지 ======================================
	private class ScmJsBridge extends BaseWebFunction {

		/**
		 * Registered in initViews under the name "scm"; methods marked with JavascriptInterface
		 * can be called by the page's scripts.
		 */
		public ScmJsBridge(Context context) {
			super(context);
		}

		@Override
		@JavascriptInterface
		public void moveNextPage(String title, String option, String url, String type) {
			super.moveNextPage(title, option, url, type);

			Bundle args = new Bundle();
			args.putString("param.url", MapUtils.toAbsoluteUrl(url));
			args.putString("param.title", title);
			args.putInt(url.contains("density_info_error.action") ? "param.content" : "param.actionbar.style",
					url.contains("density_info_error.action") ? 45120 : 2);
			showFragment(WebFragment.TAG, args);
		}

		@Override
		@JavascriptInterface
		public void updateVersion() {
			//안드로이드의 경우 업데이트 및 종료기능 필요
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("업데이트");
			alertDialog.setMessage("새로운 버전의 캠퍼스맵 어플리케이션이 확인되었습니다. 최신버전으로 업데이트 해주시기 바랍니다.\r\n\r\n※ 업데이트를 하지 않으면 사용이 제한됩니다.");
			alertDialog.setPositiveButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//취소 했을때 종료
					MainActivity.this.finish();
				}
			});
			alertDialog.setNegativeButton("업데이트", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//어플리케이션 업데이트 화면 실행 후 종료
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.ac.zenvodor.map"));
					MainActivity.this.startActivity(intent);
					MainActivity.this.finish();
				}
			});

			alertDialog.show();
		}
	}


	/**
	 * After each finished page load, not only the first, a launching intent with the extra density
	 * equal to "Y" makes the page run drawBuilCall, the same call as the density button.
	 */
	public class PageFinishedClient extends PageWebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// 메인화면에서 밀도 버튼으로 이동하는 경우 --> density Y
			if (getIntent() != null) {
				String densityFlag = getIntent().getStringExtra("density");
				if (densityFlag != null && densityFlag.equals("Y")) {
					webView.loadUrl("javascript:drawBuilCall()");
				}
			}
		}
	}
	// ===============================================================================================

	// 즐겨찾기 항목
	public class FavoriteItem {
		/**
		 * Filled from the histories rows; Gson uses these field names as the JSON keys given to
		 * appScript.viewFavorite.
		 */
		private String name;
		private double latitude;
		private double longitude;
		private String url;
	}
	
	/**
	 * Two row kinds: type 1 for sub rows (index zero or more), inflated from menu_item_sub as a
	 * bare TextView, and type 0 for top rows with text, check box and icon; item ids are the
	 * marker types.
	 */
	public class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public MapMarker getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return menuItems.get(position).index >= 0 ? 1 : 0;
		}

			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			View view = convertView;
			if (view == null){
				// Because getViewTypeCount returns 2, a recycled convertView always matches this
				// position's row kind, so the cast below holds.
				view = inflater.inflate(viewType == 1 ? R.layout.menu_item_sub : R.layout.menu_item, parent, false);
			}   

			MapMarker item = menuItems.get(position);
			boolean kor = MapUtils.isKorean();
			// Chooses between label (from "text") and title (from "eng_text") according to
			// MapUtils.isKorean.
			String m = MapUtils.pickString(item.label, item.title, kor);
			
			if (viewType == 1){
				TextView text = (TextView) view;
				text.setText(m);
			} else {
				TextView text = view.findViewById(R.id.text);
				text.setText(m);

				CheckBox check = view.findViewById(R.id.check);
				// Only selected rows, the toggle row in practice, show a check box, and its state
				// mirrors enabled.
				check.setVisibility(item.selected ? View.VISIBLE : View.GONE);
				check.setChecked(item.enabled);
				
				ImageView icon = view.findViewById(R.id.icon);
				// Icon order: the downloaded bitmap, else the resource id kept in zIndex from
				// repository.getMenuIcon, else no image, so a recycled row never keeps an old
				// picture.
				if (item.icon != null){
					icon.setImageBitmap(item.icon);
				} else if (item.zIndex >= 0){
					icon.setImageResource(item.zIndex);
				} else {
					icon.setImageDrawable(null);
				}
			}
			
			// The click listener in setupMenu reads the MapMarker from this tag, not from the
			// position.
			view.setTag(item);

			return view;
		}
	}


			
	public MainActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applyLocale();

		setContentView(R.layout.activity_main);

		// 현재 언어 변경 코드
		Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
		// The locale preference defaults to "ko"; setting the JVM default also decides the %f
		// number formats used for URLs and map scripts.
		Locale locale = new Locale(ScmModel.getPrefs(this).getString("locale", "ko"));
		Locale.setDefault(locale);
		config.locale = locale;

		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		repository = ((ScmApplication)getApplication()).getRepository();
		handler = new Handler(this);
		inflater = getLayoutInflater();

		loadThedisabledSetting();

		initViews(savedInstanceState);

			
		if (savedInstanceState != null){
			restored = true;
			menuData = savedInstanceState.getString("state.menudata", null);
			splashShown = savedInstanceState.getBoolean("state.splash.showed", false);
		} else {
			// initialize app status
			final int campustour_state = ScmModel.getPrefs(this).getInt("campustour.state", 0);
			if (campustour_state != 0){
				ScmModel.getPrefs(this).edit().putInt("campustour.state", 0).commit();
			}
		}

		// Restored JSON rebuilds the menu without a request; otherwise the menu arrives later as
		// message 4097.
		if (menuData == null){
			repository.requestMenu(handler);
		} else {
			setupMenu(menuData);
		}

		// An event intent opens the event page and skips the start-up chain; a fresh start begins
		// at the splash; a recreation during the splash hides it after 1500 ms; any other
		// recreation resumes at the terms step.
		if (handleEventIntent(getIntent())){
			// nothing to do
		} else if (savedInstanceState == null){
			handler.sendEmptyMessage(8193); // show next step
		} else {
			if (splashShown){
				handler.sendEmptyMessageDelayed(8201, 1500);
			} else {
				handler.sendEmptyMessage(8194); // show next step
			}
		}
		webView.loadUrl(MapUtils.toAbsoluteUrl("/m/main.action"));


		// An intent URI with a non-empty seq parameter opens the search history screen over the
		// map.
		handleDeepLink();

		WebView.setWebContentsDebuggingEnabled(ScmApplication.debugBuild); // 웹뷰 디버깅 추가

		if (ScmApplication.testBuild)
			Toast.makeText(getBaseContext(), MapUtils.toAbsoluteUrl("/m/main.action") + " / " + MapUtils.currentMode, Toast.LENGTH_SHORT).show();

		// 버튼이 짤리는 부분은 비율 보정하자.
		ViewCompat.setOnApplyWindowInsetsListener(menuFooter, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);
			return insets;
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (menuData != null)
			outState.putString("state.menudata", menuData);
		outState.putBoolean("state.searchbar.enabled", controlCheckBox.isChecked());
		outState.putBoolean("state.splash.showed", splashShown);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null){
			ViewGroup parent = (ViewGroup)webView.getParent();
			parent.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null){
			for (Fragment f : fragments){
				if (f != null){
					if (f instanceof BaseFragment){
						((BaseFragment)f).setHandler(handler);
					}
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		final Fragment f = getTopFragment();
		if (drawerLayout.isDrawerOpen(Gravity.END)) {
			drawerLayout.closeDrawer(Gravity.END);
		} else if (!(f instanceof BaseFragment) || !((BaseFragment)f).handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * From here on, action messages are parked instead of run, and location updates stop until
	 * onResume.
	 */
	protected void onPause(){
		super.onPause();
		paused = true;
		if (repository != null)
			repository.stopLocationUpdates();
	}
	
	/**
	 * The parked action message is resent once the activity is visible, so the start-up chain
	 * continues where it was interrupted.
	 */
	protected void onResume(){
		super.onResume();
		paused = false;
		Message msg = repository.takePendingMessage();
		if (msg != null)
			handler.sendMessage(msg);

		if (repository != null)
			repository.startLocationUpdates();
	}

	/**
	 * Each fragment goes in its own transaction, then every back stack entry is popped
	 * inclusively, so nothing remains over the map.
	 */
	private void clearFragments(){
		FragmentManager fm = getSupportFragmentManager();

		List<Fragment> fragments = fm.getFragments();
		if (fragments != null){
			for (Fragment f : fragments){
				if (f != null) fm.beginTransaction().remove(f).commit();
			}
		}

		if (fm.getBackStackEntryCount() > 0){
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void returnFailMessage(Object failData, int failStatus){
		// The repository's failure text and status go to the shared error dialog.
		MapUtils.showErrorDialog(MainActivity.this, (String)failData, failStatus);
	}

	/**
	 * Maps JSON keys onto MapMarker fields: id to type, text to label, eng_text to title, url to
	 * detail, eng_url to subtitle and icon to description; a missing id gives -1, a missing string
	 * gives null. For example {"id":3,"text":"A"} gives type 3, label "A", other strings null, and
	 * zIndex from getMenuIcon(null).
	 */
	private MapMarker parseMenuItem(JSONObject item) throws JSONException {
		MapMarker marker = new MapMarker();
		marker.type = item.has("id") ? item.getInt("id") : -1;
		marker.label = item.has("text") ? MapUtils.nullIfNullString(item.getString("text")) : null;
		marker.title = item.has("eng_text") ? MapUtils.nullIfNullString(item.getString("eng_text")) : null;
		marker.detail = item.has("url") ? MapUtils.nullIfNullString(item.getString("url")) : null;
		marker.subtitle = item.has("eng_url") ? MapUtils.nullIfNullString(item.getString("eng_url")) : null;
		marker.description = item.has("icon") ? MapUtils.nullIfNullString(item.getString("icon")) : null;
		// zIndex holds a built-in icon resource looked up from the item's url, used by MenuAdapter
		// when no bitmap has arrived; invalid items get -1.
		marker.zIndex = marker.type >= 0 ? repository.getMenuIcon(marker.detail) : -1;
		Log.d(TAG, "MenuItem(id="+marker.type+", text="+marker.label +", eng_text="+marker.title+", url="+marker.detail+" eng_url="+marker.subtitle+", iconUrl="+marker.description);
		return marker;
	}

	/**
	 * Reads two levels only: the root's children and each one's children; deeper levels are
	 * ignored, and an item without an id is skipped together with its children. For example
	 * {"children":[{"id":1,"children":[{"id":5}]},{"id":2}]} yields rows 1, 5 (index 1), 2 and
	 * then the toggle row 160.
	 */
	private void parseMenuJson(String data, ArrayList<MapMarker> outItems){
		try {
			JSONObject json = new JSONObject(data);
			JSONArray root = json.getJSONArray("children");
			int len = root.length();
			for (int i = 0; i < len; i++){
				JSONObject item = root.getJSONObject(i);
				MapMarker marker = parseMenuItem(item);
				if (marker.type >= 0){
					outItems.add(marker);
					marker.icon = iconCache.get(marker.type);
					if (marker.icon == null && marker.description != null){
						// The bitmap comes back later as message 4098 with this type in arg2.
						repository.requestMenuIcon(handler, marker.type, MapUtils.apiUrl(marker.description));
					}
					if (item.has("children")){
						JSONArray children = item.getJSONArray("children");
						int childLen = children.length();
						for (int j = 0; j < childLen; j++){
							MapMarker child = parseMenuItem(children.getJSONObject(j));
							if (child.type >= 0){
								child.index = marker.type; // 상위메뉴 index 지정
								outItems.add(child);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// On a JSON error the rows parsed so far remain and the toggle row below is still
			// appended.
			e.printStackTrace();
		}

		// 장애인 모드 토글 항목
		outItems.add(new MapMarker(160, getString(R.string.thedisabled_mode))
			.setSelected(true)
			.setEnabled(thedisabledEnabled)
			.setZIndex(repository.getMenuIcon(String.valueOf(160)))
		);
	}

	/**
	 * Stores the bitmap on the first row with this type and in the cache, then redraws; a negative
	 * type rebuilds the whole menu from menuData instead.
	 */
	private void setMenuIcon(int type, Bitmap icon){
		if (type >= 0){ // marker icon
			int len = menuItems.size();
			for (int i = 0; i < len; i++){
				MapMarker marker = menuItems.get(i);
				if (marker.type == type){
					marker.icon = icon;
					iconCache.put(marker.type, icon);
					((MenuAdapter)menuList.getAdapter()).notifyDataSetChanged();
					break;
				}
			}
		} else { // menu icons
			setupMenu(menuData);
		}
	}
	
	/**
	 * Each call replaces the adapter, the item listener and the footer view; removeAllViews keeps
	 * repeated calls from stacking settings rows.
	 */
	private void setupMenu(String data){
		menuData = data;
		menuItems.clear();
		if (menuData != null){
			parseMenuJson(menuData, menuItems);
		}
		MenuAdapter menuAdapter = new MenuAdapter();
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if (tag instanceof MapMarker){
					MapMarker marker = (MapMarker)tag;
					// Selected rows are toggles and only type 160 does anything; turning it off
					// also clears any checked box, returns controlButton to its place and hides
					// the checkbox menu.
					if (marker.selected){
						if (marker.type == 160){
							marker.enabled = !marker.enabled;
							((MenuAdapter)parent.getAdapter()).notifyDataSetChanged();
							// update control button
							thedisabledEnabled = marker.enabled;
							ScmModel.getPrefs(MainActivity.this)
								.edit()
								.putBoolean("thedisabled.enabled", marker.enabled)
								.commit();
							controlButton.setVisibility(marker.enabled ? View.VISIBLE : View.GONE);
							if (!marker.enabled){
								uncheckAllCheckboxes();
								controlButton.setTranslationY(0);
								cbMenuLayout.setVisibility(View.INVISIBLE);
							}
						}
					} else {
						// Navigation rows: the fragment tag comes from the repository by url, and
						// the page URL by language; when both are null nothing happens and the
						// drawer stays open.
						boolean kor = MapUtils.isKorean();
						String content = repository.getMenuTag(marker.detail);
						String detail = MapUtils.pickString(marker.detail, marker.subtitle, kor);
						if (detail != null || content != null){
							drawerLayout.closeDrawer(Gravity.END);
							clearFragments();
							if (TAG.equals(content)){ // 메인맵
								if (webView.getVisibility() != View.VISIBLE){
									webView.setVisibility(View.VISIBLE);
								}
								uncheckAllCheckboxes();
								setCheckboxMenuVisible(false, false);
							} else {
								Bundle args = new Bundle();
								if (detail != null){
									// An absolute http or https URL with no fragment tag is used
									// unchanged; any other path goes through
									// MapUtils.toAbsoluteUrl.
									if (content == null && (detail.startsWith("http://") || detail.startsWith("https://"))){ // web url
										args.putString("param.url", detail);
									} else {
										args.putString("param.url", MapUtils.toAbsoluteUrl(detail));
									}
									if (detail.equals("/m/snuro_tour_list.action")){
										args.putString("param.title", getString(R.string.walkingSnuroMenuTitle));
										args.putInt("param.content", 45136);
										args.putInt("param.actionbar.style", 1); // 팝업 위쪽에 타이틀 여백 필요한 경우
									} else {
										final String title = MapUtils.pickString(marker.label, marker.title, kor);
										args.putString("param.title", title);
									}
									// Without a tag a WebFragment opens with content code 65535;
									// for example url "/m/a.action" and no tag give the absolute
									// URL, the row's label as title and content 65535.
									if (content == null){
										args.putInt("param.content", 65535);
									}
								}
								showFragment(content != null ? content : WebFragment.TAG, args);
							}
						}
					}
				}
			}
		});

		menuFooter.removeAllViews();
		inflater.inflate(R.layout.menu_setting, menuFooter);
		menuFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view){
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
				drawerLayout.closeDrawer(Gravity.END);
			}
		});
	}
	
	/**
	 * A CheckBox has already toggled itself when its click listener runs, so isChecked below reads
	 * the new state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_menu:
				drawerLayout.openDrawer(Gravity.END);
				break;
			case R.id.search_text:
				openSearch();
				break;
			case R.id.btn_curlocation:
				if (repository != null){
					repository.sendLocationToWeb(this, webView, handler);
				}
				break;
			case R.id.btn_control:
				setSearchBarVisible(controlCheckBox.isChecked(), true);
				break;
			case R.id.btn_density:
				webView.loadUrl("javascript:drawBuilCall()"); // 밀도
				break;
			case R.id.btn_lb:
				Bundle args = new Bundle();
				args.putString("param.url", MapUtils.toAbsoluteUrl("/m/facility_list.action"));	
				args.putString("param.title", getString(R.string.surrounding_facilities));
				args.putInt("param.content", 45072);
				showFragment(WebFragment.TAG, args);
				break;
			case R.id.btn_rb:
				openScreen(WaySearchFragment.TAG);
				break;
			case R.id.btn_cb:
				setCheckboxMenuVisible(cbMenuLayout.getVisibility() != View.VISIBLE, true);
				break;
			case R.id.cbmenu1:
			case R.id.cbmenu2:
			case R.id.cbmenu3:
			case R.id.cbmenu4:
				onCheckboxSelected(v);
				break;
		}
	}

	/**
	 * Reports one box's on or off state to the page's appScript.viewDisabled with its number 1 to
	 * 4; any other view, null included, sends nothing.
	 */
	private void sendViewDisabled(View v){
		String script = null;
		if (v == cbMenu1){
			script = String.format("javascript:appScript.viewDisabled('%s', '%s')", "1", (cbMenu1.isChecked() ? "on" : "off"));
			webView.loadUrl(script);

		} else if (v == cbMenu2){
			script = String.format("javascript:appScript.viewDisabled('%s', '%s')", "2", (cbMenu2.isChecked() ? "on" : "off"));
			webView.loadUrl(script);
		} else if (v == cbMenu3){
			script = String.format("javascript:appScript.viewDisabled('%s', '%s')", "3", (cbMenu3.isChecked() ? "on" : "off"));
			webView.loadUrl(script);
		} else if (v == cbMenu4){
			script = String.format("javascript:appScript.viewDisabled('%s', '%s')", "4", (cbMenu4.isChecked() ? "on" : "off"));
			webView.loadUrl(script);
		}
	}

	/**
	 * A newly checked box unchecks the other three and clears favoriteToggled; an unchecked box
	 * leaves the others as they are; null unchecks all. The clicked box's state is then sent to
	 * the page and the menu closes with an animation. For example tapping box 2 sends
	 * appScript.viewDisabled('2', 'on').
	 */
	private void onCheckboxSelected(View checkbox){

		// ⭐ 즐겨찾기 토글 (favoriteToggled) 조건 처리
		if ((cbMenu1 == checkbox && cbMenu1.isChecked())
				|| (cbMenu2 == checkbox && cbMenu2.isChecked())
				|| (cbMenu3 == checkbox && cbMenu3.isChecked())
				|| (cbMenu4 == checkbox && cbMenu4.isChecked())) {
			favoriteToggled = false; // ✖️ 즐겨찾기 OFF
		}

		if (cbMenu1 == checkbox && cbMenu1.isChecked()){
			cbMenu2.setChecked(false);
			cbMenu3.setChecked(false);
			cbMenu4.setChecked(false);

		} else if (cbMenu2 == checkbox && cbMenu2.isChecked()){
			cbMenu1.setChecked(false);
			cbMenu3.setChecked(false);
			cbMenu4.setChecked(false);
		} else if (cbMenu3 == checkbox && cbMenu3.isChecked()){
			cbMenu1.setChecked(false);
			cbMenu2.setChecked(false);
			cbMenu4.setChecked(false);
		} else if (cbMenu4 == checkbox && cbMenu4.isChecked()){
			cbMenu1.setChecked(false);
			cbMenu2.setChecked(false);
			cbMenu3.setChecked(false);
		} else if (checkbox == null){
			cbMenu1.setChecked(false);
			cbMenu2.setChecked(false);
			cbMenu3.setChecked(false);
			cbMenu4.setChecked(false);
		}
		sendViewDisabled(checkbox);

		setCheckboxMenuVisible(false, true);
	}

	private void openSearch(){
		openScreen(SearchHistoryFragment.TAG);
	}
	
	private void openScreen(String tag){
		showFragment(tag, null);
	}

	/**
	 * Toggles native favorite markers on the page's map: when shown, every stored marker is
	 * removed; otherwise the favorite rows of histories (favorites above 0, item_type below 512,
	 * highest favorites first) each become a marker with an info window.
	 */
	private void refreshFavoriteMarkers() {
		if (favoriteMarkersShown) {
			// 🔄 기존 마커 제거
			String removeMarkerJs = "if(window.favoriteMarkers) {" +
					"window.favoriteMarkers.forEach(m => m.setMap(null));" +
					"window.favoriteMarkers = [];" +
					"console.log('❌ 마커 제거 완료');}";
			webView.evaluateJavascript(removeMarkerJs, null);
			favoriteMarkersShown = false;
		} else {
			ArrayList<FavoriteItem> favoritesList = new ArrayList<>();
			String selection = "favorites>? and item_type<?";
			String[] args = new String[]{"0", "512"};
			String sortOrder = "favorites DESC";

			Cursor cursor = getApplicationContext().getContentResolver().query(
					ScmProvider.buildDirUri("histories", false),
					null, selection, args, sortOrder);

			if (cursor != null && cursor.getCount() > 0) {
				int nameIndex = cursor.getColumnIndex("to_name");
				int latIndex = cursor.getColumnIndex("to_latitude");
				int lngIndex = cursor.getColumnIndex("to_longitude");
				int urlIndex = cursor.getColumnIndex("url");

				// When a column is missing the method returns with the flag unchanged, so the next
				// call tries to add markers again.
				if (nameIndex == -1 || latIndex == -1 || lngIndex == -1 || urlIndex == -1) {
					Log.e("즐겨찾기", "❌ 즐겨찾기 컬럼 인덱스 중 하나 이상이 존재하지 않습니다.");
					cursor.close();
					return;
				}
				
				// 기존 마커 초기화
				webView.evaluateJavascript("window.favoriteMarkers = [];", null);

				if (cursor.moveToFirst()) {
					do {
						FavoriteItem item = new FavoriteItem();
						item.name = cursor.getString(nameIndex);
						item.latitude = cursor.getDouble(latIndex);
						item.longitude = cursor.getDouble(lngIndex);
						item.url = cursor.getString(urlIndex);
						favoritesList.add(item);
					} while (cursor.moveToNext());
				}
				cursor.close();

				// 마커 추가
				for (FavoriteItem item : favoritesList) {
					// JSONObject.quote yields a double-quoted, escaped string that is also a valid
					// JavaScript literal; the name and url are HTML-escaped before going into the
					// info window markup.
					String nameLiteral = JSONObject.quote(item.name);
					String contentLiteral = JSONObject.quote(
							"<a href='" + TextUtils.htmlEncode(item.url) + "' target='_blank'><div style='padding:8px;'>"
									+ TextUtils.htmlEncode(item.name) + "</div></a>");
					double lat = item.latitude;
					double lng = item.longitude;

					String js = String.format(
							"try {" +
									"var marker = new kakao.maps.Marker({" +
									"map: map, " +
									"position: new kakao.maps.LatLng(%f, %f), " +
									"title: %s});" +
									"var iw = new kakao.maps.InfoWindow({ content: %s, removable: true });" +
									"kakao.maps.event.addListener(marker, 'click', function() { iw.open(map, marker); });" +
									"window.favoriteMarkers.push(marker);" +
									"console.log('✅ 마커 추가: ' + %s);" +
									"} catch(e) { console.error('🚫 마커 에러', e); }",
							lat, lng, nameLiteral, contentLiteral, nameLiteral);

					webView.evaluateJavascript(js, null);
				}
				favoriteMarkersShown = true;
			} else {
				if (cursor != null) cursor.close();
				// With no rows the flag stays false, so the next call queries again.
				Toast.makeText(this, "즐겨찾기 항목이 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// AED / 정류장 / 즐겨찾기 
	@SuppressLint("Range")
	private void initScrollMenu() {
	    // Adds three buttons in a fixed order, AED, bus stop and favorites, and the loop index
	    // picks each one's listener; only buttons after the first get the left margin.
	    scrollMenuView.setVisibility(View.VISIBLE);
	    scrollMenuView.setAlpha(1f);

	    int[] imgResIds = {
	        R.drawable.main_scroll_heart,       // AED
	        R.drawable.main_scroll_bus_station, // 정류장
	        R.drawable.main_scroll_favorite     // 즐겨찾기
	    };

	    int[] txtResIds = {
	        R.string.mainScrollMenuHeart,
	        R.string.mainScrollMenuBusStation,
	        R.string.mainScrollMenuFavorite
	    };

	    for (int i = 0; i < imgResIds.length; i++) {
	        View view = inflater.inflate(R.layout.main_scroll_btn_item, scrollMenuLayout, false);

	        ImageView imageView = view.findViewById(R.id.main_scroll_img);
	        TextView title = view.findViewById(R.id.main_scroll_txt);

	        imageView.setImageDrawable(getResources().getDrawable(imgResIds[i]));
	        title.setText(getResources().getText(txtResIds[i]));

	        if (i > 0) {
	            // Inflating with a parent and attachToRoot false gives the view LinearLayout
	            // params, so this cast and the margin change hold.
	            LinearLayout.LayoutParams marginLp = (LinearLayout.LayoutParams) view.getLayoutParams();
	            int sideMargin = (int) this.getResources().getDimension(R.dimen.main_scroll_menu_left_margin);
	            marginLp.setMargins(sideMargin, 0, 0, 0);
	            view.setLayoutParams(marginLp);
	        }

	        // 클릭 이벤트 지정
	        if (i == 0) {
	            view.setOnClickListener(this::openAedFacilities);
	        } else if (i == 1) {
	            view.setOnClickListener(this::showMoveTabFragment);
	        } else if (i == 2) {
	            // 즐겨찾기는 favoriteToggled → 함수 내부에서 토글
	            view.setOnClickListener(this::showFavorites);
	        }

	        scrollMenuLayout.addView(view);
	    }
	}
	
	/**
	 * Flipped by each favorites tap and cleared when a checkbox is checked or the empty dialog is
	 * confirmed; it picks the "Y" or "N" flag passed to appScript.viewFavorite.
	 */
	private boolean favoriteToggled = false;

	private void resetFavoriteToggle(DialogInterface dialog, int which) {
		favoriteToggled = false;
	}
	private void loadUrlInWebView(String js) {
		webView.loadUrl(js);
	}
	private void callViewFavorite(String flag, String json, String value) {
		// value is the page's evaluation result as a string, "true" only when
		// appScript.viewFavorite exists as a function.
		if ("true".equals(value)) {
			String js = String.format("appScript.viewFavorite(%s, %s)", JSONObject.quote(flag), JSONObject.quote(json));
			// Posting runs the call on the WebView's thread after this callback returns.
			webView.post(() -> webView.evaluateJavascript(js, null));
			Log.d("즐겨찾기", "✅ JS 호출: " + js); //js 확인용 로그
		} else {
			Log.w("즐겨찾기", "⛔ viewFavorite 함수가 아직 준비되지 않음");
			Toast.makeText(this, "즐겨찾기 표시 준비 중입니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		}
	}

	
	// 즐겨찾기 함수	
	private void showFavorites(View view) {
		// The order: clear the checkboxes and close their menu, toggle the native markers, flip
		// the flag, query the favorite rows, serialize them with Gson, check the page function,
		// then call it. For example a first tap with two favorites sends flag "Y" and a JSON array
		// of two objects.
		uncheckAllCheckboxes();
		onCheckboxSelected(null);
		refreshFavoriteMarkers();
		
		favoriteToggled = !favoriteToggled;
		final String flag = favoriteToggled ? "Y" : "N";

		// 즐겨찾기
		ArrayList<FavoriteItem> favoritesList = new ArrayList<>();
		String selection = "favorites>? and item_type<?";
		String[] args = new String[]{"0", "512"};
		String sortOrder = "favorites DESC";

		Cursor cursor = getApplicationContext().getContentResolver().query(
				ScmProvider.buildDirUri("histories", false),
				null, selection, args, sortOrder);
		
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					FavoriteItem item = new FavoriteItem();
					item.name = cursor.getString(cursor.getColumnIndex("to_name"));				
					item.latitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
					item.longitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
					item.url = cursor.getString(cursor.getColumnIndex("url"));
					favoritesList.add(item);
				} while (cursor.moveToNext());
			}
		} else {
			androidx.appcompat.app.AlertDialog.Builder favoriteEmptyDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
			favoriteEmptyDialog.setTitle(getString(R.string.mainScrollMenuavoriteEmptyTitle));
			favoriteEmptyDialog.setMessage(getString(R.string.mainScrollMenuavoriteEmptySubTitle));
			// Confirming the empty dialog resets the flag, so an empty list does not leave
			// favorites marked as on.
			favoriteEmptyDialog.setPositiveButton(R.string.send_error_email_alert_ok, (dialog, which) -> {
						this.resetFavoriteToggle(dialog, which);
					}
			);
			androidx.appcompat.app.AlertDialog dialog = favoriteEmptyDialog.create();
			dialog.show();
			cursor.close();

			return;
		}
		cursor.close();

		final String favoriteJson = new Gson().toJson(favoritesList);

		webView.evaluateJavascript(
				"typeof appScript.viewFavorite === 'function'",
				value -> this.callViewFavorite(flag, favoriteJson, value)
		);
	}

	// 👉 버스 검색 화면의 특정 탭 열기
	private void showMoveTabFragment(View view) {
	    // Opens the bus search screen on the tab numbered 2; it is added without a tag, so
	    // clearFragments removes it but a tag lookup cannot find it.
	    Bundle bundle = new Bundle();
	    bundle.putInt("moveSelectTab", 2);

	    Fragment busSearchFragment = new BusSearchFragment();
	    busSearchFragment.setArguments(bundle);
	    ((BaseFragment)busSearchFragment).setHandler(handler);

	    FragmentManager fm = getSupportFragmentManager();
	    fm.beginTransaction()
	        .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
	        .add(R.id.content_main, busSearchFragment, null)
	        .addToBackStack(null)
	        .commit();
	}

	// 체크박스 메뉴 펼치기 애니메이션
	private void showFloatingMenu() {
	    // Heights are only known after layout, which is why it runs through post. For example with
	    // controlButtonY 1000, a control height of 100 and a menu height of 400: hidden 1120, menu
	    // target 1100 - 280 = 820, button target 820 + 200 - 50 = 970.
	    float hiddenY = controlButtonY + controlButton.getHeight() + 20;
	    float targetY = controlButtonY + controlButton.getHeight() - cbMenuLayout.getHeight() * 0.7f;
	    float controlButtonTargetY = targetY + cbMenuLayout.getHeight() / 2.0f - (controlButton.getHeight() / 2.0f);

	    // 초기 위치 설정
	    cbMenuLayout.setTranslationY(hiddenY);
	    cbMenuLayout.animate().translationY(targetY).setDuration(200).start();
	    controlButton.animate().y(controlButtonTargetY).setDuration(200).start();
	}

	private void setSearchBarVisible(boolean visible, boolean anim){
		// Hiding moves the search bar and scroll menu up by main_searchbar_bottom and the bottom
		// buttons down by main_bottom_vertical_margin plus 200 pixels, with alpha 0; showing
		// returns all to offset 0 and alpha 1.
		final int yOffset = visible ? 0 : -getResources().getDimensionPixelSize(R.dimen.main_searchbar_bottom);
		final int buttonOffset = visible ? 0 : getResources().getDimensionPixelSize(R.dimen.main_bottom_vertical_margin) + 200;
		final float alpha = visible ? 1.f : 0.f;
		if (anim){
			searchBar.animate().translationY(yOffset).alpha(alpha).start();
			scrollMenuView.animate().translationY(yOffset).alpha(alpha).start();
			findViewById(R.id.btn_lb).animate().translationY(buttonOffset).alpha(alpha).start();
			findViewById(R.id.btn_rb).animate().translationY(buttonOffset).alpha(alpha).start();
			findViewById(R.id.btn_cb).animate().translationY(buttonOffset).alpha(alpha).start();
			findViewById(R.id.btn_density).animate().translationY(buttonOffset).alpha(alpha).start(); // 밀도 보기
		} else {
			searchBar.setAlpha(alpha);
			scrollMenuView.setAlpha(alpha);
			findViewById(R.id.btn_lb).setAlpha(alpha);
			findViewById(R.id.btn_rb).setAlpha(alpha);
			findViewById(R.id.btn_density).setAlpha(alpha);
			findViewById(R.id.btn_cb).setAlpha(alpha);
			
			searchBar.setTranslationY(yOffset);
			scrollMenuView.setTranslationY(yOffset);
			findViewById(R.id.btn_lb).setTranslationY(buttonOffset);
			findViewById(R.id.btn_rb).setTranslationY(buttonOffset);
			findViewById(R.id.btn_density).setTranslationY(buttonOffset);
			findViewById(R.id.btn_cb).setTranslationY(buttonOffset);
		}
		// Keeping the checkbox in step matters when this is called from initViews with a saved
		// state rather than from a click.
		controlCheckBox.setChecked(visible);
	}


	private void setCheckboxMenuVisible(boolean visible, boolean anim) {
	    if (anim) {
	        if (visible) {
	            // The resting Y is recorded only once, before the first opening moves the button.
	            if (controlButtonY == -1) {
	                controlButtonY = controlButton.getY();
	            }
	            cbMenuLayout.setVisibility(View.VISIBLE);
	            cbMenuLayout.post(this::showFloatingMenu);
	        } else {
	            cbMenuLayout.animate()
	                .translationY(controlButtonY + controlButton.getHeight() + 20)
	                .setDuration(200)
	                .setListener(new Animator.AnimatorListener() {

						@Override
	                    public void onAnimationCancel(Animator animation) {
						}

						@Override
	                    public void onAnimationEnd(Animator animation) {
	                        // The animator is reused for this view, so the listener is cleared to
	                        // keep later animations from running this end action again.
	                        cbMenuLayout.animate().setListener(null);
	                        cbMenuLayout.setVisibility(View.INVISIBLE);
	                        if (controlButtonY != -1) {
	                            controlButton.animate().y(controlButtonY).setDuration(200).start();
	                        }
	                    }

	                    @Override
			            public void onAnimationRepeat(Animator animation) {
						}

						@Override

	                    public void onAnimationStart(Animator animation) {
						}
	                }).start();
	        }
	    } else {
	        // ✨ 눈알버튼(controlButton)의 현재 위치를 기준으로 계산
	        float controlButtonCurrentY = controlButton.getY();
	        float menuTargetY;

	        if (visible) {
	            menuTargetY = controlButtonCurrentY + controlButton.getHeight() - cbMenuLayout.getHeight() * 0.7f;
	        } else {
	            menuTargetY = controlButtonCurrentY + controlButton.getHeight() + 20;
	        }

	        // 🔑 controlButtonY는 초기 위치 (복귀용으로 계속 사용됨)
	        float controlButtonTargetY = controlButtonY;

	        if (visible) {
	            if (controlButtonY == -1) {
	                controlButtonY = controlButton.getY(); // 처음만 저장
	            }
	            controlButtonTargetY = menuTargetY + cbMenuLayout.getHeight() / 2.0f - (controlButton.getHeight() / 2.0f);
	            controlButton.setY(controlButtonTargetY);
	        } else {
	            if (controlButtonY != -1) {
	                controlButton.setY(controlButtonY); // 초기 위치로 복귀
	            }
	        }

	        cbMenuLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	        cbMenuLayout.setTranslationY(menuTargetY);
	        // Clears any hide listener still attached from an earlier animated close.
	        cbMenuLayout.animate().setListener(null);
	    }
	}

	
	/**
	 * Setting application locales can recreate the activity, so it is only called when the stored
	 * tag differs, compared ignoring case.
	 */
	private void applyLocale(){
		final String lang = ScmModel.getPrefs(this).getString("locale", "ko");
		final LocaleListCompat applyLocales = LocaleListCompat.forLanguageTags(lang);
		final LocaleListCompat prevApp = AppCompatDelegate.getApplicationLocales();
		if (prevApp == null || !lang.equalsIgnoreCase(prevApp.toLanguageTags())){
			AppCompatDelegate.setApplicationLocales(applyLocales);
		}
	}




	private void loadThedisabledSetting(){
		thedisabledEnabled =  ScmModel.getPrefs(this).getBoolean("thedisabled.enabled", false);
	}

	private void initViews(Bundle savedInstanceState){

		// Lets content draw under the status bar.
		findViewById(R.id.main_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		webView = findViewById(R.id.content_web);
		MapUtils.setupWebView(webView, getApplicationContext());
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new PageFinishedClient());
		webView.addJavascriptInterface(new ScmJsBridge(this), "scm");


		drawerLayout = findViewById(R.id.drawer_layout);
		menuView = findViewById(R.id.menu_view);
		menuList = findViewById(R.id.menu_list);
		menuFooter = findViewById(R.id.menu_footer);

		searchBar = findViewById(R.id.searchbar);
		searchCancelButton = searchBar.findViewById(R.id.search_cancel);
		searchCancelButton.setOnClickListener(this);

		View menuButton = searchBar.findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(this);
		
		searchText = searchBar.findViewById(R.id.search_text);
		searchText.setOnClickListener(this);

		scrollMenuView = findViewById(R.id.scrollMenuView);
		scrollMenuLayout = findViewById(R.id.main_scroll_menu);

		curLocationButton = findViewById(R.id.btn_curlocation);
		curLocationButton.setOnClickListener(this);
		controlCheckBox = findViewById(R.id.btn_control);
		controlCheckBox.setOnClickListener(this);

		
		// A fresh start shows the search bar; a recreation restores the saved state, defaulting to
		// shown.
		final boolean searchBarVisible = savedInstanceState != null ? 
			savedInstanceState.getBoolean("state.searchbar.enabled", true) : 
					// newly
					true;

		densityButton = findViewById(R.id.btn_density);
		densityButton.setText(getString(R.string.density));
		densityButton.setOnClickListener(this);
		
		facilityButton = findViewById(R.id.btn_lb);
		facilityButton.setText(getString(R.string.surrounding_facilities));
		facilityButton.setOnClickListener(this);
		
		wayfindingButton = findViewById(R.id.btn_rb);
		wayfindingButton.setText(getString(R.string.wayfinding));
		wayfindingButton.setOnClickListener(this);

		controlButton = findViewById(R.id.btn_cb);
		controlButton.setOnClickListener(this);
		controlButton.setVisibility(thedisabledEnabled ? View.VISIBLE : View.GONE);

		cbMenuLayout = findViewById(R.id.cbmenu_layout);
		cbMenu1 = cbMenuLayout.findViewById(R.id.cbmenu1);
		cbMenu2 = cbMenuLayout.findViewById(R.id.cbmenu2);
		cbMenu3 = cbMenuLayout.findViewById(R.id.cbmenu3);
		cbMenu4 = cbMenuLayout.findViewById(R.id.cbmenu4);
		cbMenu1.setOnClickListener(this);
		cbMenu2.setOnClickListener(this);
		cbMenu3.setOnClickListener(this);
		cbMenu4.setOnClickListener(this);


		// reset state
		controlCheckBox.setVisibility(View.VISIBLE);
		searchCancelButton.setVisibility(View.GONE);
		searchText.setText(getString(R.string.search_hint));
		facilityButton.setVisibility(View.VISIBLE);
		wayfindingButton.setVisibility(View.VISIBLE);
		controlButton.setVisibility(thedisabledEnabled ? View.VISIBLE : View.GONE);
		// The checkbox menu starts GONE; later closings leave it INVISIBLE.
		cbMenuLayout.setVisibility(View.GONE);
		setSearchBarVisible(searchBarVisible, false);
		
		initScrollMenu();
	}


	/**
	 * Returns the last non-null entry of getFragments, the most recently added one, or null when
	 * none exist.
	 */
	private Fragment getTopFragment(){
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null){
			int len = fragments.size() - 1;
			for (int i = len; i >= 0; i--){
				Fragment f = fragments.get(i);
				if (f != null) return f;
			}
		}
		return null;
	}
	
	/**
	 * Only the first of "rows" is shown, and only when both notice_ctnt and ttl are present; a
	 * missing key throws JSONException, which is logged. "<br>" tags become line breaks.
	 */
	public void showNotice(String data){
		try {
			JSONObject json = new JSONObject(data);
			JSONArray list = json.getJSONArray("rows");
			if (list.length() > 0){
				JSONObject item = list.getJSONObject(0);
				final String content = MapUtils.nullIfNullString(item.getString("notice_ctnt"));
				final String title = MapUtils.nullIfNullString(item.getString("ttl"));
				if (content != null && title != null){
					androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
					b.setTitle(getString(R.string.notice_prefix) + " " +title);
					b.setMessage(content.replaceAll("<br>", "\r\n"));
					b.setPositiveButton(android.R.string.ok, null);
					b.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScmModel.getPrefs(MainActivity.this)
								.edit()
								.putBoolean("notice.run.enabled", false)
								.commit();
						}
					});
					// show can throw when the activity window is no longer valid; the failure is
					// only logged.
					try {
						b.show();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 위치 권한에 대한 동의 창 요청하기
	private void requestLocationPermission(){
		// On API 23 and up, when either permission is missing, the app's own explanation dialog
		// appears first and only its confirm button sends the system request with code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			final String[] permissions = new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
					};
			if (!hasPermissions(this, permissions)){
				showPermissionDialog(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);
					}
				});
			}
		}
	}
	
	private boolean hasPermissions(Context context, String... permissions) {
	    // A null context or array counts as granted; otherwise true only when every listed
	    // permission is granted.
	    if (context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    // Only the first result is checked, and a cancelled request, which has none, counts as a
	    // denial. A grant reloads the last location, restarts updates when resumed and reloads the
	    // page; a denial ends the process once the dialog is confirmed.
	    if (requestCode == 1) {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            if (repository != null) {
	                repository.loadLastLocation(getApplicationContext());
	            }
	            // 다시 위치 업데이트 시작
	            if (!paused && repository != null) {
	                // Stopping first makes the updates restart with the new grant.
	                repository.stopLocationUpdates();
	                repository.startLocationUpdates();
	            }

	            if (webView != null) {
	                webView.reload();
	            }

	        } else {
	            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
	            alertDialogBuilder.setTitle("알림");
	            alertDialogBuilder.setMessage("권한승인을 하지 않으면 앱을 실행할 수 없습니다.");
	            alertDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                    System.exit(0);
	                }
	            });

	            androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();
	        }
	    }
	}

	// 권한 동의 다이얼로그 출력하기
	public void showPermissionDialog(DialogInterface.OnClickListener l) {
		// The listener runs when the dialog is confirmed; the tag identifies this dialog in the
		// FragmentManager.
		PermissionDialogFragment dialog = new PermissionDialogFragment();
		dialog.setOnConfirmListener(l);
		dialog.show(getSupportFragmentManager(), "PermissionMsgDialogFragment");
	}

	private void handleDeepLink() {
		if (getIntent() !=null){ // 수신된 intent 캐치 (app link)
			Uri deepLink = getIntent().getData();
			if(deepLink != null){
				// For example a link ending in ?seq=12 opens the search history screen with the
				// argument seq "12"; an empty seq opens nothing.
				String id = deepLink.getQueryParameter("seq");

				if(id != null && !id.equals("")){
					Bundle args = new Bundle();
					args.putString("seq",id);
					showFragment(SearchHistoryFragment.TAG, args);
				}
			}
		}
	}

	/**
	 * Only the SHOW_EVENT action with a non-null event sequence opens the event page, and the
	 * return value of true makes onCreate skip the start-up chain. For example sequence "7" gives
	 * the absolute event_detail URL with ?event_seq=7, encoded by the Uri builder.
	 */
	private boolean handleEventIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("kr.ac.zenvodor.map.action.SHOW_EVENT".equals(action)) {
				final String eventSeq = intent.getStringExtra("param.event.seq");
				if (eventSeq != null) {
					final Uri uri = Uri.parse(MapUtils.toAbsoluteUrl("/m/event_detail.action")).buildUpon()
							.appendQueryParameter("event_seq", eventSeq).build();
					final Bundle args = new Bundle();
					args.putString("param.url", uri.toString());
					args.putInt("param.actionbar.style", 1); // 팝업 위쪽에 타이틀 여백 필요한 경우
					args.putInt("param.content", 45088);
					args.putString("param.title",  getString(R.string.event_title));
					showFragment(WebFragment.TAG, args);
					return true;
				}
			}
		}
		return false;
	}

	// GPS 설정이 되어 있지 않을 경우
	public boolean checkGpsEnabled() {
		// Only the GPS provider is checked; the dialog offers the location settings screen, and OK
		// just dismisses it. Returns false when GPS is off, true otherwise.
		LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean gpsEnable = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsEnable) {
			androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
			alertBuilder.setMessage(R.string.alert_gps_off);
			alertBuilder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent gpsSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					gpsSettings.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(gpsSettings);
				}
			});
			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			try {
				alertBuilder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else {
			return true;
		}
	}
}
