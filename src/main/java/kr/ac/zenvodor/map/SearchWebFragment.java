/*
 * Fragment that shows a web search page in a WebView, with a native search bar and action bar
 * around it. onCreateView wires the bar buttons to onClick, loads the param.url argument and keeps
 * it as currentUrl. Each page start is compared with that URL: the start page shows the search bar
 * and the current-location button, and any other page shows the action bar. Page scripts call back
 * through a bridge registered as scm. Its methods move to the UI thread with webView.post before
 * pushing a web-page fragment or a route-search fragment, or before opening a URL externally.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.ui.ChromeClient;
import app.map.ui.PageWebViewClient;

public class SearchWebFragment  extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "kr.ac.zenvodor.map.l";

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when getIdentifier
     * reports no such resource with id 0.
     */
    public int getStatusBarHeight(){
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = getResources().getDimensionPixelSize (resourceId);
        return statusBarHeight;
    }

    /**
     * Set from the popup argument; when true, the layout adds a back strip that finishes the whole
     * activity.
     */
    private boolean isPopup = false;

    private View actionBar;
    private View actionBarSpace;
    private View searchBar;
    /**
     * The URL loaded from the arguments; a page start at exactly this URL counts as the start
     * page.
     */
    private String currentUrl;
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Never consumes the back press, so the back taps in onClick always fall through to popping
     * the back stack.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The menu buttons send message 8196 to the handler, the back icon and the search text
        // both pop this fragment, and the location button has the repository push the device
        // location into the page.
        switch(v.getId()) {
            case R.id.right_icon :
            case R.id.btn_menu :
                // ask the host to open the menu
                if (handler != null)
                    handler.sendEmptyMessage(8196);
                break;
            case R.id.left_icon :
            case R.id.search_text :
                if (!handleBackPressed())
                    getParentFragmentManager().popBackStack();
                break;
            case R.id.btn_curlocation :
                // Skipped when no repository is available, so a tap then does nothing.
                if (repository != null)
                    repository.sendLocationToWeb(getContext(), webView, handler);
                break;
        }
    }

    private ImageView curLocationButton;

    /**
     * Both bars are configured here, but the action bar and its spacer start hidden, and the
     * page-start callback switches between the search bar and the action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.search_web_main, container, false);
        final View actionbar = view.findViewById(R.id.actionbar);
        ImageView leftIcon = actionbar.findViewById(R.id.left_icon);
        ImageView rightIcon = actionbar.findViewById(R.id.right_icon);
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);

        leftIcon.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);

        leftIcon.setImageResource(R.drawable.common_back_white_btn);
        rightIcon.setImageResource(R.drawable.common_menu_white_btn);
        actionbar.setBackgroundColor(Color.TRANSPARENT);
        this.actionBar = actionbar;
        actionbar.setVisibility(View.GONE);
        (this.actionBarSpace = view.findViewById(R.id.actionbar_space)).setVisibility(View.GONE);
        final View searchbar = view.findViewById(R.id.searchbar);

        this.searchBar = searchbar;
        View searchLeftIcon = searchbar.findViewById(R.id.left_icon);
        searchLeftIcon.setOnClickListener(this);
        searchLeftIcon.setVisibility(View.VISIBLE);
        TextView searchtext = view.findViewById(R.id.search_text);
        searchtext.setOnClickListener(this);
        searchbar.findViewById(R.id.btn_menu).setOnClickListener(this);
        // Shared WebView setup, which turns on the JavaScript the scm bridge depends on.
        webView = view.findViewById(R.id.web);
        MapUtils.setupWebView(webView, getContext());
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PageWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // the start page shows the search bar, any other page the action bar
                if (currentUrl != null && currentUrl.equals(url)) {
                    searchbar.setVisibility(View.VISIBLE);
                    // curLocationButton is assigned further down, before loadUrl runs, so it is
                    // already set when this callback first fires.
                    curLocationButton.setVisibility(View.VISIBLE);
                    actionbar.setVisibility(View.GONE);
                } else {
                    searchbar.setVisibility(View.GONE);
                    curLocationButton.setVisibility(View.GONE);
                    actionbar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Exposes WebJsBridge to page scripts as the global scm; only its methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new WebJsBridge(getContext()), "scm");
        (this.curLocationButton = view.findViewById(R.id.btn_curlocation)).setVisibility(View.VISIBLE);
        this.curLocationButton.setOnClickListener(this);

        // With no arguments nothing is loaded. A missing param.url still sets currentUrl to null,
        // so no page start counts as the start page.
        Bundle arg = this.getArguments();
        if (arg != null) {
            String url = arg.getString("param.url");
            if (url != null) {
                webView.loadUrl(url);
            }
            this.currentUrl = url;
            searchtext.setText(arg.getString("param.title"));
            this.isPopup = arg.getBoolean("popup", false);
            // Popup mode shows a back strip padded below the status bar, whose tap finishes the
            // host activity rather than popping the fragment, and gives the search title the same
            // top padding.
            if (this.isPopup) {
                LinearLayout statbar = view.findViewById(R.id.static_back);
                statbar.setVisibility(View.VISIBLE);
                statbar.setPadding(0, this.getStatusBarHeight(), 0, 0);
                view.findViewById(R.id.static_back_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                ((TextView)view.findViewById(R.id.static_back_text)).setText( getContext().getResources().getText( R.string.map_back_text ) );

                view.findViewById(R.id.search_title).setPadding(0, this.getStatusBarHeight(), 0, 0);
            }
        }

        return view;
    }

    /**
     * Bridge calls arrive on a WebView background thread, so each method defers its fragment and
     * UI work to the main thread through webView.post.
     */
    private class WebJsBridge  extends  BaseWebFunction {
        WebJsBridge(Context ctx) {
            super(ctx);
        }

        @JavascriptInterface
        @Override
        public void moveNextPage(final String title, final String option, final String url, final String type) {
            // With type "N", tel: links go to openUrl, and other URLs are made absolute against
            // the server and pushed as a WebFragment with the given title. Any other type, null
            // included, opens the URL externally; option is only passed to the base class.
            super.moveNextPage(title, option, url, type);
            // Returns early when the WebView is gone, since the post below needs it.
            if (webView == null) return;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (type != null && type.equals("N")) {
                        if (url.startsWith("tel:")) {
                            MapUtils.openUrl(context, url);
                            return;
                        }
                        Bundle b = new Bundle();
                        b.putString( "param.url", MapUtils.toAbsoluteUrl(url));
                        b.putString( "param.title", title);
                        pushFragmentAnimated(new WebFragment(), WebFragment.TAG, b, false);
                    } else {
                        MapUtils.openUrl(context, url);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void searchRoadMove(final String name, final String latitude, final String longitude) {
            super.searchRoadMove(name, latitude, longitude);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("param.way.to.name", name);
                    b.putString("param.way.to.latitude", latitude);
                    b.putString("param.way.to.longitude", longitude);
                    pushFragment(new WaySearchFragment(), WaySearchFragment.TAG, b);
                }
            });
        }
    }
}
