/*
 * Hosts the campus tour web pages in a WebView fragment and links them to beacon zone broadcasts
 * and window insets. The page reports tour status through onTourStatusChanged. The first S after
 * an empty status registers a receiver and requests the zone list, whose reply arrives in
 * handleMessage and is parsed into beaconZones. Zone-enter broadcasts are then matched against
 * that list and forwarded to page JavaScript, while E or view destruction unregisters the receiver
 * and writes state 0 to preferences. An insets listener set in onCreateView positions the action
 * bar and WebView from cached base paddings and, on the S map page, draws a black cover over the
 * status bar in the decor overlay.
 */
package kr.ac.zenvodor.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that requestHandler, built with this in onCreate, delivers zone
 * list replies to handleMessage.
 */
public class CampusTourFragment extends WebFragment implements Handler.Callback{
	public  static final String TAG = "kr.ac.zenvodor.map.d";

	private boolean isMapPage = false;
	/**
	 * Kept in a field so the same listener instance can be removed from the decor's view tree
	 * observer in onDestroyView; on every global layout it re-lays out the cover while the cover
	 * is visible.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener overlayLayoutListener = () -> relayoutOverlay();
	private View topCoverView = null;          // 뷰를 오버레이에 붙인다 (status bar 위)
	/**
	 * Top inset after clampInset, written by the insets listener and reused by relayoutOverlay
	 * when the decor lays out again.
	 */
	private int statusBarInset = 0;            // 실제 그릴 높이
	/**
	 * Sequence of the tour being shown; the zone receiver only acts on beacon entries whose
	 * tour_seq equals it.
	 */
	private String currentTourSeq = "";
	/**
	 * Last status passed to onTourStatusChanged; empty or null means no tour has started yet,
	 * which is the only state from which the next S starts one.
	 */
	private String pageType = "";
	/**
	 * Null until a zone list reply is parsed; startTour and resetBeaconState set it back to null,
	 * so zone-enter broadcasts do nothing until a fresh list arrives.
	 */
	private ArrayList<ZoneBeacon> beaconZones = null;

	private Handler requestHandler = null;
	private ZoneBeaconReceiver zoneReceiver = null;

	// 기준값: 이 Fragment에서만 사용
	private int originalTopPadding = -1;
	/**
	 * The -1 values mean "not yet captured". onCreateView records each base only once, so padding
	 * that an inset has already raised is never taken as the new base, which would add the inset
	 * again on every pass.
	 */
	private int headerBasePaddingTop = -1;// actionBar의 원래 paddingTop
	// WebView 기본(원래) 패딩
	private int webViewBasePaddingTop = -1;
	private int lastAppliedFillHeightPx = -1;
	private int webViewBasePaddingBottom = -1;
	private int fourteenDpPx = -1; // 14dp 캐시

	// ===== 헬퍼 =====
	private int dpToPx(int dp) {
		// The int cast truncates, e.g. 14dp at density 2.625 is 36.75px and becomes 36.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}


	/**
	 * Sets the 60dp bottom margin only when the smallest width is at least 600dp; on smaller
	 * configurations the existing margin is left as it is. Assumes the WebView's layout params are
	 * margin params.
	 */
	private void applyTabletMargin() {
		if (isTablet(getContext())) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
			lp.bottomMargin = dpToPx(60);//60dp
			webView.setLayoutParams(lp);
		}
	}

	private boolean isTablet(Context context) {
		Configuration config = context.getResources().getConfiguration();
		int smallestScreenWidthDp = config.smallestScreenWidthDp;
		return smallestScreenWidthDp >= 600;
	}

	/**
	 * Keeps the status bar height within 0..56dp in pixels, e.g. at density 3.0 the cap is 168px,
	 * so 200 becomes 168 and -5 becomes 0.
	 */
	private int clampInset(int inset) {
		// StatusBar 최대 56dp까지만 허용
		int maxPx = dpToPx(56);
		int v = inset;
		if (v < 0) v = 0;
		if (v > maxPx) v = maxPx;
		return v;
	}

	/**
	 * 투어 상태(S/P/E) 변경에 따라 비콘 수신, 액션바, 레이아웃을 갱신
	 */
	@Override
	public void onTourStatusChanged(String seq, String status) {
		// 1) 상태가 비어 있다가 S 페이지로 진입할 때만 투어 시작
		boolean wasEmpty = pageType == null || pageType.isEmpty();
		// A tour starts only on the move from an empty or null status to S, so repeated S reports
		// do not re-register the receiver or re-request zones.
		if (wasEmpty && "S".equals(status)) {
			startTour(seq);
			setMyLocationButtonVisible(false);
		}

		// Stored before the branches below because isPageTypeS, isPageTypeP and isPageTypeE read
		// this field.
		pageType = status;
		currentTourSeq = seq;

		// 2) 액션바/버튼 UI 업데이트
		if(isPageTypeS()) {
			applyActionBarStyle(actionBar, 3);
		} else if(isPageTypeP()) {
			applyActionBarStyle(actionBar, actionBarStyle);
			if(actionBar!=null){
				View btnRight = actionBar.findViewById(R.id.right_icon);
				// INVISIBLE rather than GONE keeps the icon's space in the action bar, so the rest
				// of the bar does not shift.
				if(btnRight!=null) btnRight.setVisibility(View.INVISIBLE);
			}
		} else if(isPageTypeE()) {
			applyActionBarStyle(actionBar, actionBarStyle);
			if(actionBar!=null){
				View btnRight = actionBar.findViewById(R.id.right_icon);
				if(btnRight!=null) btnRight.setVisibility(View.INVISIBLE);
			}

			// 3) E(투어 종료) 상태가 들어올 때마다 리시버 해제+SharedPref 초기화
			resetBeaconState();
		}

		// 4) WebView 레이아웃 갱신
		if(getView() != null) {
			// Requests a fresh inset pass so the listener from onCreateView reapplies action bar
			// padding, WebView margin and the cover for the new status.
			ViewCompat.requestApplyInsets(getView());
		}
	}

	@Override
	protected boolean isHistoryEnabled() { return false; }

	// actionBar 버튼 id
	private static final int VIEW_LEFT_ACTIVE = R.id.left_icon;//왼쪽버튼 (리스트로 가는 버튼)
	private static final int VIEW_RIGHT_ACTIVE = R.id.right_icon;

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

			// Pops the back stack only when handleBackPressed returns false, which happens on the
			// tour list page outside S, P and E, or when the superclass declines.
			case VIEW_LEFT_ACTIVE:
				// ← 버튼 누르면 이전 페이지 처리
				if (!handleBackPressed()) {
					// 더 이상 처리할 것이 없으면 프래그먼트 매니저에 위임
					getParentFragmentManager().popBackStack();
				}
				break;

			case VIEW_RIGHT_ACTIVE:
				// → 버튼 처리
				if (handler != null) {
					// Right button messages go to the inherited handler, not requestHandler. 8196 is
					// 0x2004, so it would not pass handleMessage's 0x1000 mask.
					handler.sendEmptyMessage(8196);
				}
				break;

			// Any other id goes to WebFragment's click handling.
			default:super.onClick(v);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// **0) actionBar 스타일 결정**
		Bundle args = getArguments();
		if(args != null) {
			// Overwrites any style the caller put in the arguments with 1; when there are no
			// arguments nothing is written.
			args.putInt("param.actionbar.style", 1);
		}


		// Handler(Callback) binds to the looper of the thread running onCreate, so handleMessage
		// runs on that thread.
		requestHandler = new Handler(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyTabletMargin();
		// 회전/태블릿 변경 대응으로 인셋 리스너만 다시 요청(베이스값은 유지)
		View root = getView();
		if (root != null) {
			ViewCompat.requestApplyInsets(root);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View creatorView = super.onCreateView(inflater, container, savedInstanceState);
		webView.setFocusableInTouchMode(false);

		applyTabletMargin();

		// 14dp 캐시
		if (fourteenDpPx == -1) fourteenDpPx = dpToPx(14);

		// WebView 기본(원래) 패딩 캐시
		if (webViewBasePaddingTop == -1 && webView != null) {
			webViewBasePaddingTop = webView.getPaddingTop();
			// bottom 원래 값 캐시(하단 인셋 합산 기준)
			webViewBasePaddingBottom = webView.getPaddingBottom();
		}

		// actionBar 기본값 캐시
		View actionBar = this.actionBar;
		if (actionBar != null) {
			// SystemWindows 간섭 제거
			actionBar.setFitsSystemWindows(false);

			if (headerBasePaddingTop == -1) {
				headerBasePaddingTop = actionBar.getPaddingTop();
			}
		}

		if (originalTopPadding == -1) {
			// Captured once. The insets listener writes it back on every pass, so the root view's
			// top padding never takes up the status bar inset as well as the action bar.
			originalTopPadding = creatorView.getPaddingTop();
		}

		// 디바이스 변경 대응: 인셋 변경 수신
		ViewCompat.setOnApplyWindowInsetsListener(creatorView, (v, wi) -> {
			// 상단(및 하단) 인셋
			int topStatus = wi.getInsets(WindowInsetsCompat.Type.systemBars()| WindowInsetsCompat.Type.displayCutout()).top;

			// The bottom inset counts system bars only, while the top also includes the display
			// cutout. For example, a 126px navigation bar over a base bottom padding of 0 gives
			// the WebView 126px of bottom padding in both branches below.
			int bottomInset = wi.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets().bottom;

			// 상태바 안전 높이
			statusBarInset = clampInset(topStatus);

			// 루트 뷰의 상단 패딩을 원래 값으로 유지
			v.setPadding(v.getPaddingLeft(), originalTopPadding, v.getPaddingRight(), v.getPaddingBottom());

			// S 페이지에서는 actionbar 처리 스킵
			if (!isPageTypeS()) {
				// On pages other than S the action bar takes up the status bar through its top
				// padding, e.g. base 0 and inset 84 gives 84; on S pages the action bar padding is
				// left as it was.
				View ab = this.actionBar;
				if (ab != null) {
					ab.setPadding(ab.getPaddingLeft(), headerBasePaddingTop + statusBarInset, ab.getPaddingRight(), ab.getPaddingBottom());
				}
			}

			// WebView 레이아웃 파라미터
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

			// === S/지도에서만 상단 오버레이 ===
			if (isPageTypeS() && isMapPage) {
				// 상단은 인셋만큼 마진, 하단 패딩에 시스템바 인셋 가산
				lp.topMargin = statusBarInset;
				// On the S map page the WebView is pushed down by the clamped inset and the black
				// cover fills the gap above it, e.g. an inset of 84 gives topMargin 84 and an 84px
				// cover.
				webView.setLayoutParams(lp);
				// Paddings are rebuilt from the cached bases on each pass instead of adding to the
				// current values, so repeated passes do not accumulate.
				webView.setPadding(
						webView.getPaddingLeft(),
						webViewBasePaddingTop,
						webView.getPaddingRight(),
						webViewBasePaddingBottom + bottomInset
				);

				showOverlay(statusBarInset);
			} else {
				// Elsewhere the margin is cleared and the cover is hidden but kept in the overlay,
				// so it can be reused.
				lp.topMargin = 0;
				webView.setLayoutParams(lp);
				webView.setPadding(
						webView.getPaddingLeft(),
						webViewBasePaddingTop,
						webView.getPaddingRight(),
						webViewBasePaddingBottom + bottomInset
				);
				hideOverlay();
			}
			// The insets are returned unchanged rather than consumed.
			return wi;
		});

		// Triggers the first pass at once, so layout matches the current status before any change
		// arrives.
		ViewCompat.requestApplyInsets(creatorView);

		return creatorView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The cover and the layout listener live on the activity's decor view, not on the
		// fragment's view, so they must be removed here or they would outlast it. resetBeaconState
		// then unregisters the zone receiver, whose callbacks use webView, and writes state 0.
		if (topCoverView != null) {
			ViewGroup decor = (ViewGroup) requireActivity().getWindow().getDecorView();
			decor.getOverlay().remove(topCoverView);
			decor.getViewTreeObserver().removeOnGlobalLayoutListener(overlayLayoutListener);
			topCoverView = null;
		}

		// 리시버 해제를 함수로 중복 없이 처리
		resetBeaconState();
	}

	// 공통 리셋 함수: 리스너 해제 + 프리퍼런스 초기화
	private void resetBeaconState() {
		// Without a context the receiver and the cached zones are left untouched, but the
		// preference below is still written.
		Context ctx = getContext();
		if (ctx != null) {
			// 1) 리시버 해제
			if (zoneReceiver != null) {
				try {
					// IllegalArgumentException, thrown when the receiver is not registered, is
					// ignored. The field is cleared after either outcome, so a second call does
					// nothing to the receiver.
					ctx.unregisterReceiver(zoneReceiver);
				} catch (IllegalArgumentException ignored) {
				} catch (Exception e) {
					e.printStackTrace();
				}
				zoneReceiver = null;
			}

			// 2) 캐시 초기화
			beaconZones = null;
		}

		// 3) 프리퍼런스 초기화
		ScmModel.getPrefs(ctx).edit().putInt("campustour.state", 0).commit();
	}

	/**
	 * Null-safe comparisons against the stored status.
	 */
	private boolean isPageTypeS(){
		return pageType!=null && pageType.equals("S");
	}
	private boolean isPageTypeP(){
		return pageType!=null && pageType.equals("P");
	}
	private boolean isPageTypeE(){
		return pageType!=null && pageType.equals("E");
	}

	@Override
	public boolean handleBackPressed() {
		String goTourPage = MapUtils.toAbsoluteUrl("/m/campus_tour_list.action");
		String currentUrl = webView.getUrl();

		Log.d(TAG, "🔙 onBackPressed - currentUrl = " + currentUrl);

		// S pages hand back navigation to page JavaScript and report it handled. P and E either
		// leave the tour list for home or reload the list with cleared history. Any other status
		// returns false on the tour list, so the caller pops the fragment; otherwise it reloads
		// the list and returns the superclass's answer.
		if (isPageTypeS()) {
			webView.loadUrl("javascript:appScript.campus_history_back()");
			Log.d(TAG, "📍 JS campus_history_back() 호출");
		} else if (isPageTypeP() || isPageTypeE()) {
			if (currentUrl != null && currentUrl.contains("/m/campus_tour_list.action")) {
				// 메인 페이지로 이동
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showHome();
				} else {
					// 안전장치: 그래도 메인 URL로 로드
					webView.loadUrl(MapUtils.toAbsoluteUrl("/m/main.action"));
					webView.clearHistory();
				}
				Log.d(TAG, "🏠 메인 페이지로 이동");
			} else {
				webView.clearHistory();
				webView.loadUrl(goTourPage);
				titleView.setText("캠퍼스 투어");
				Log.d(TAG, "➡️ campus_tour_list.action 로드");
			}
		} else {
			if (currentUrl != null && currentUrl.contains("/m/campus_tour_list.action")) {
				// 현재가 campus_tour_list면 false 반환
				return false; // 메인 전환은 외부에서 처리함
			}
			// 일반적인 투어 메인 페이지일 경우
			webView.loadUrl(goTourPage);
			titleView.setText("캠퍼스 투어");
			Log.d(TAG, "⬅️ 기본 super.onBackPressed() 처리");
			return super.handleBackPressed();
		}
		// Every S, P and E path reports the back press as handled.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 필요 시 추가 상태 저장 가능
	}


	/**
	 * JS에서 호출된 moveNextPage 메서드를 가로채고,
	 * 캠퍼스투어 리스트나 일반 페이지의 경우 타이틀을 설정합니다.
	 */
	@Override
	protected boolean interceptMoveNextPage(String title, String option, String url, String type) {
		// type이 "N"이면 moveNextPage 호출로 판단
		if (type != null && type.equals("N")) {
			// 캠퍼스투어 리스트는 actionBar 처리
			Log.d("WebFragment", "📲 moveNextPage → title: " + title + ", url: " + url);
			// Only type "N" calls change the title; any URL containing the tour list path shows
			// the fixed tour title, and other pages take the title passed from JavaScript.
			if(url != null && (url.endsWith("/m/campus_tour_list.action") || url.contains("campus_tour_list.action"))) {
				titleView.setText("캠퍼스 투어");
			}
			else {
				titleView.setText(title);
			}
		}
		// 기본 동작 여부는 기존 코드를 따름
		return false;
	}

	@Override
	public void onPageLoaded(WebView wv, String url, Bitmap fav) {
		super.onPageLoaded(wv,url,fav);

		// The insets listener reads isMapPage, so the cover appears or hides on the next inset
		// pass, such as one requested by onTourStatusChanged or by a configuration change.
		isMapPage = url != null && url.contains("campus_tour_map.action");
		if (isMapPage) {
			// 상단바 높이 (status bar insets)
			int top = 0;
			View root = getView();
			if (root != null) {
				WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(root);
				if (wi != null) {
					// Unlike statusBarInset, this raw inset is not clamped to 56dp before it goes
					// into the page script.
					top = wi.getInsets(WindowInsetsCompat.Type.systemBars()| WindowInsetsCompat.Type.displayCutout()).top;
				}
			}
			// 웹 페이지의 상단 바를 안전 영역 아래에 고정
			injectFreezeTopbar(top);
		} else {
			removeFreezeTopbar();
		}
	}

	/** 웹 페이지 상단 바를 safeTopPx 아래에 고정하는 스크립트를 주입 */
	private void injectFreezeTopbar(int safeTopPx) {
		if (webView == null) return;

		// The style element is looked up by id and rewritten in place, so injecting again with a
		// new safe top updates the offset instead of adding a second sheet. The tagged element
		// becomes sticky at 0 and is shifted down by the safe top.
		final String js =
				"javascript:(function(){\n" +
						"  var ST = " + safeTopPx + ";\n" +
						"  var MAXH = " + dpToPx(120) + ";\n" +
						"  var STYLE_ID='__freeze_topbar_css__';\n" +
						"  var DATA='data-freeze-topbar';\n" +
						"\n" +
						"  // 1) 고정용 CSS(헤더 후보에만 적용될 클래스)\n" +
						"  var css = ''+\n" +
						"  ':root{--safe-top:'+ST+'px}'+\n" +
						"  'html,body{padding-top:0!important;}'+\n" +
						"  '['+DATA+'=\"1\"]{'\n" +
						"    + 'position:sticky!important;top:0!important;'\n" +
						"    + 'transform:translateY(var(--safe-top))!important;'\n" +
						"    + 'transition:none!important;animation:none!important;'\n" +
						"    + 'will-change:auto!important;z-index:9999;'\n" +
						"  + '}';\n" +
						"\n" +
						"  var st = document.getElementById(STYLE_ID);\n" +
						"  if(!st){ st=document.createElement('style'); st.id=STYLE_ID; st.textContent=css; document.head.appendChild(st); }\n" +
						"  else { st.textContent = css; }\n" +
						"\n" +
						"  // 2) 화면 맨 위에 실제로 걸쳐있는 얇은 바만 골라 태깅\n" +
						"  function tagTopBar(){\n" +
						"    // 기존 태그 해제\n" +
						"    document.querySelectorAll('['+DATA+']').forEach(function(el){ el.removeAttribute(DATA); });\n" +
						"    var cand = [];\n" +
						"    var nodes = document.body.children; // 최상위 레벨에서 먼저 탐색 (헤더가 보통 여기에 있음)\n" +
						"    for(var i=0;i<nodes.length;i++){\n" +
						"      var el = nodes[i];\n" +
						"      if(!(el instanceof HTMLElement)) continue;\n" +
						"      var r = el.getBoundingClientRect();\n" +
						"      // 화면 상단(0~safeTop+MAXH) 범위에 있고, 높이가 과도하게 크지 않으면 후보\n" +
						"      if (r.top <= (ST+4) && r.height > 0 && r.height <= MAXH) {\n" +
						"        cand.push({el:el, top:r.top, h:r.height});\n" +
						"      }\n" +
						"    }\n" +
						"    // 가장 위에 붙어있는( top이 가장 작은 ) 얇은 요소 하나만 고정\n" +
						"    if (cand.length){\n" +
						"      cand.sort(function(a,b){ return a.top - b.top || a.h - b.h; });\n" +
						"      cand[0].el.setAttribute(DATA,'1');\n" +
						"    }\n" +
						"  }\n" +
						"\n" +
						"  // 최초 태깅 + 스크롤/리사이즈/DOM 변경 시 재태깅\n" +
						"  function debounce(fn, d){ var t; return function(){ clearTimeout(t); t=setTimeout(fn,d); } }\n" +
						"  var retag = debounce(tagTopBar, 50);\n" +
						"  tagTopBar();\n" +
						"  window.addEventListener('scroll', retag, {passive:true});\n" +
						"  window.addEventListener('resize', retag);\n" +
						"  if(!window.__FREEZE_OBS__){\n" +
						"    window.__FREEZE_OBS__ = new MutationObserver(retag);\n" +
						"    window.__FREEZE_OBS__.observe(document.documentElement,{subtree:true,attributes:true,childList:true});\n" +
						"  }\n" +
						"})();";

		// tagTopBar scans only direct children of body. It tags one element whose top is at most
		// ST+4 and whose height is above 0 and at most MAXH, preferring the smallest top and then
		// the smallest height. For example, with ST 84 an element at top 0 and 56 high qualifies,
		// while one at top 100 does not. Retagging is debounced by 50ms, and the MutationObserver
		// is created only once per page, guarded by a window flag.
		webView.loadUrl(js);
	}


	/**
	 * Undoes the style sheet, tags and observer by the same id, attribute and window flag that
	 * injectFreezeTopbar uses, so both scripts must keep those names in step.
	 */
	private void removeFreezeTopbar() {
		if (webView == null) return;
		String js =
				"javascript:(function(){\n" +
						"  var STYLE_ID='__freeze_topbar_css__';\n" +
						"  var s=document.getElementById(STYLE_ID); if(s&&s.parentNode) s.parentNode.removeChild(s);\n" +
						"  document.querySelectorAll('[data-freeze-topbar]').forEach(function(el){ el.removeAttribute('data-freeze-topbar'); });\n" +
						"  if(window.__FREEZE_OBS__){ window.__FREEZE_OBS__.disconnect(); window.__FREEZE_OBS__=null; }\n" +
						"})();";
		webView.loadUrl(js);
	}

	private void addOverlay() {
		// A second call keeps the existing cover and does not register the layout listener twice.
		if (topCoverView != null) return;

		View coverView = new View(requireContext());
		coverView.setBackgroundColor(Color.BLACK);
		coverView.setClickable(false);
		coverView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		this.topCoverView = coverView;

		ViewGroup decor = (ViewGroup) requireActivity().getWindow().getDecorView();
		decor.getViewTreeObserver().addOnGlobalLayoutListener(overlayLayoutListener);
		// Views in a ViewOverlay are not measured or laid out by the decor, so layoutOverlay
		// positions this one by hand.
		decor.getOverlay().add(topCoverView);
	}

	private void hideOverlay() {
		if (topCoverView != null) {
			// Hiding keeps the cover and its layout listener attached; only onDestroyView removes
			// them.
			topCoverView.setVisibility(View.GONE);
		}
	}

	private void showOverlay(int heightPx) {
		// addOverlay must run first so that topCoverView is non-null when it is laid out and
		// shown.
		addOverlay();
		layoutOverlay(heightPx);
		topCoverView.setVisibility(View.VISIBLE);
	}

	private void layoutOverlay(int heightPx) {
		if (topCoverView == null) return;
		ViewGroup decor = (ViewGroup) requireActivity().getWindow().getDecorView();
		int w = decor.getWidth();
		// Before the decor has been laid out its width is 0, so the screen width is used instead.
		if (w == 0) w = getResources().getDisplayMetrics().widthPixels;
		int h = Math.max(0, heightPx);
		// Covers a band from the top-left corner, e.g. 1080 by 84px; a negative height collapses
		// to 0.
		topCoverView.layout(0, 0, w, h);
	}

	private void relayoutOverlay() {
		// Only a visible cover is re-laid out, using the latest clamped inset.
		if (topCoverView != null && topCoverView.getVisibility() == View.VISIBLE) {
			layoutOverlay(statusBarInset);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Context ctx = getContext();
		// 유효성 체크
		if (ctx == null)
			return false;

		// Only the 0x1000 bit is tested. For example, 4109 is 0x100D, so it passes, while any
		// value lacking that bit returns at once.
		int cmd = (msg.what & 0x1000);

		if (cmd != 0x1000)
			return false;

		final int what = msg.what;

		switch (what) {

			case 4109: {
				int code   = msg.arg1;

				// A non-positive arg1 leaves beaconZones as it is, which after startTour is null,
				// so zone-enter broadcasts keep being ignored.
				if (code > 0) {
					// ZONE 정보를 테이블로 저장
					String data   = (String)msg.obj;
					ArrayList<ZoneBeacon> zones = new ArrayList<>();
					parseZoneList(data, zones);
					// The list is fully built before it is assigned, so the receiver, which copies
					// the reference, never sees a half-filled list.
					beaconZones = zones;
				}
			}
			break;
			default:
				break;
		}

		// Returning false lets Handler's own handleMessage run after this callback.
		return false;
	}
	// JSON에서 zone 목록을 입력받아서 ZoneBeacon 목록을 생성함.
	private void parseZoneList(String text, ArrayList<ZoneBeacon> list){
		try {
			// A parse error stops the loop but keeps the entries added before it, e.g. if the
			// third entry lacks "ord", the first two are still stored.
			JSONObject json = new JSONObject(text);
			JSONArray arr = json.getJSONArray("zonebeacon_list");
			for(int i=0,l=arr.length();i<l;++i){
				JSONObject obj = arr.getJSONObject(i);
				ZoneBeacon item = new ZoneBeacon();
				item.a = obj.getString("tour_seq");
				item.b = obj.getString("ord");
				item.c = obj.getString("tour_pl_seq");
				item.d = obj.getString("beacon_equip_no");
				list.add(item);
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

	private void startTour(String tour_seq){
		// Cleared first so that a zone entered before the new reply arrives cannot match entries
		// from an earlier tour.
		beaconZones = null;


		Context ctx = getContext();
		// ① receiver 준비
		if (ctx != null) {
			if (zoneReceiver != null) {
				// Any earlier receiver is unregistered first, so this fragment has only one
				// registered at a time.
				try { ctx.unregisterReceiver(zoneReceiver); } catch (Exception ignore) {}
				zoneReceiver = null;
			}
			zoneReceiver = new ZoneBeaconReceiver();
			IntentFilter filter = new IntentFilter("kr.ac.zenvodor.map.action.BEACON.ZONE_ENTER");
			filter.addAction("kr.ac.zenvodor.map.action.BEACON.ZONE_EXIT");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From Android 13 the receiver is registered as not exported, so broadcasts from
				// other apps do not reach it; older versions use the two-argument form.
				ctx.registerReceiver(zoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(zoneReceiver, filter);
			}
		}

		// Replies arrive on requestHandler and are processed in handleMessage on the thread that created
		// requestHandler.
		repository.requestZoneList(requestHandler,tour_seq);
		// "캠퍼스 투어 시작됨" 상태를 저장
		ScmModel.getPrefs(ctx).edit().putInt("campustour.state", 1).commit();

	}
	//inner type
	private class ZoneBeacon{
		/**
		 * Filled by parseZoneList from the JSON keys named in these comments; the receiver
		 * compares a with currentTourSeq and d with the zone number, and passes b to the page.
		 */
		String a; //tour_seq
		String b; //ord
		String c; //tour_pl_seq;
		String d; // beacon_equip_no
	}

	private class ZoneBeaconReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if ("kr.ac.zenvodor.map.action.BEACON.ZONE_ENTER".equals(action)) {
				int placeNo = intent.getIntExtra("zone.placeNo", -1);
				int zoneNo  = intent.getIntExtra("zone.zoneNo", -1);
				// Broadcasts without a zone number are ignored.
				if (zoneNo == -1) return;


				// The field is read once, so the loop works on one list even if beaconZones is
				// replaced meanwhile.
				ArrayList<ZoneBeacon> beaconZonesLocal = beaconZones;
				if(beaconZonesLocal==null)
					return;
				if(!isPageTypeS())
					return;
				final String tourSeq = currentTourSeq;
				if(!isPageTypeS())
					return;
				for (ZoneBeacon zd: beaconZonesLocal){
					if( zd.a!=null && zd.a.equals(tourSeq) ) {
						// The zone number is compared as a decimal string, e.g. 12 matches "12"
						// but not "012". Each matching entry triggers its own pair of script
						// calls.
						if( zd.d!=null && zd.d.equals(""+zoneNo)  ) {
							if(zd.b==null)
								continue;
							if(webView!=null) {
								// JSONObject.quote turns each value into a quoted, escaped string
								// literal for the JavaScript call.
								webView.loadUrl("javascript:appScript.getTourSpot(" + JSONObject.quote(tourSeq) + "," + JSONObject.quote(zd.b) + ")");
								webView.loadUrl("javascript:appScript.showTourBeaconIcon('Y')");
							}
						}
					}
				}

			} else if ("kr.ac.zenvodor.map.action.BEACON.ZONE_EXIT".equals(action)) {
				int zoneNo = intent.getIntExtra("zone.zoneNo", -1);

				if(isPageTypeS()){
					// On S pages an exit hides the beacon icon, whatever the zone number.
					webView.loadUrl("javascript:appScript.showTourBeaconIcon('N')");
				}
			}
		}
	}

}
