/*
 * Hosts a web page under a styled action bar. Unless the content type is 65535, it keeps its own
 * stack of decoded URLs, with a title for each, instead of using the web view's back history.
 * Navigation reaches it two ways: from the page, where onPageStarted records the URL and picks the
 * title and bar style, or through the "scm" bridge. The bridge posts its work to the UI thread and
 * calls overridable hooks such as interceptMoveNextPage, onTourStatusChanged and onPageLoaded. The
 * stack and title map are saved with the instance state, and onCreateView restores them and
 * reloads the newest page.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.ui.ChromeClient;
import app.map.ui.PageWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WebFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "kr.ac.zenvodor.map.p";

    // pages on which the action bar title is left empty
    public static final String[] FACILITY_URLS = new String[]{"/m/facility_detail.action"};

    protected View gradientView;
    protected View actionBarSpace;
    protected View myLocationSpace;
    protected View actionBar;
    protected ImageView myLocationButton;
    protected TextView titleView;
    protected FrameLayout webContainer;

    /**
     * Both values are read from the arguments in onCreateView. contentType selects special cases
     * (45072, 45088, 45104, 45120, 65535), and actionBarStyle is the style used whenever a page
     * has a title.
     */
    protected int contentType = 0;
    protected int actionBarStyle = 0;

    /**
     * historyEnabled is set once per onCreateView. urlHistory holds decoded URLs with the newest
     * last. titleByUrl maps each decoded URL to the title it was opened with, or to an empty
     * string.
     */
    protected boolean historyEnabled;
    protected ArrayList<String> urlHistory = new ArrayList<String>();
    protected LinkedHashMap<String,String> titleByUrl = new LinkedHashMap<String,String>();

    private final String currentUrlKey = "state.url.current";
    private final String titleMapKey = "state.url.map.title";

    /**
     * Example: with contentType 0, an empty title switches the bar to style 2, while a title such
     * as "Map" keeps actionBarStyle.
     */
    private void updateTitle(String title) {
        if (contentType == 45088) {
            title = getString(R.string.event_title);
        }
        // without a title the overlay style (2) is used, except for content 45104
        applyActionBarStyle(actionBar, contentType != 45104 && (title == null || title.isEmpty()) ? 2 : actionBarStyle);
        titleView.setText(title);
    }

    @Override
    public void onSaveInstanceState(Bundle output) {
        super.onSaveInstanceState(output);
        // Nothing is written while the stack is empty, so a later restore falls back to the URL in
        // the arguments.
        if (urlHistory.size() > 0) {
            output.putStringArrayList(currentUrlKey, urlHistory);
            output.putSerializable(titleMapKey, titleByUrl);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Without its own history, back follows the web view. With it, the top entry is dropped
        // and the one beneath is reloaded: [A, B, C] becomes [A, B] and B loads, and onPageStarted
        // does not add B again. A lone entry returns false so the caller can close the fragment.
        if (!historyEnabled && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        if (historyEnabled && urlHistory.size() > 1) {
            urlHistory.remove(urlHistory.size()-1);
            String url = urlHistory.get(urlHistory.size()-1);
            webView.loadUrl(url);
            return true;
        }

        return false;
    }

    /**
     * A subclass returns true to take over a moveNextPage request; the default leaves it to the
     * bridge.
     */
    protected boolean interceptMoveNextPage(String title, String option, String url, String type) {
        return false;
    }

    /**
     * The spacer is toggled only for content 45072. Calls made before the view exists are ignored
     * because the button is still null.
     */
    public void setMyLocationButtonVisible(boolean visible) {
        if (myLocationButton != null) {
            if (visible) {
                myLocationButton.setVisibility(View.VISIBLE);
                if (contentType == 45072)
                    myLocationSpace.setVisibility(View.VISIBLE);
            }
            else {
                myLocationButton.setVisibility(View.GONE);
                if (contentType == 45072)
                    myLocationSpace.setVisibility(View.GONE);
            }
        }
    }

    public void onTourStatusChanged(String cid, String status) {
    }

    protected boolean isHistoryEnabled() {
        return contentType != 65535;
    }

    /**
     * Called from onPageStarted, with the decoded URL when history is enabled and the raw URL
     * otherwise.
     */
    public void onPageLoaded(WebView web, String url, Bitmap favicon) {
    }

    // style 1: light, 2: transparent overlay, 3: hidden, otherwise primary color
    protected void applyActionBarStyle(View actionBar, int style) {
        // The gradient is hidden first, so only style 2 leaves it showing.
        if (gradientView != null)
            gradientView.setVisibility(View.GONE);

        TextView title;
        int color;

        if (style == 1) {
            actionBar.setBackgroundColor(getResources().getColor(R.color.actionbar_background_color_light));
            ImageView left = actionBar.findViewById(R.id.left_icon);
            ImageView right = actionBar.findViewById(R.id.right_icon);
            title = actionBar.findViewById(R.id.text);
            left.setImageResource(R.drawable.common_back_blue_btn);
            right.setImageResource(R.drawable.common_menu_blue_btn);
            color = getResources().getColor(R.color.actionbar_title_color_light);
        }
        else if (style == 2) {
            // Styles 2 and 3 return early and skip the shared title and spacer code at the end.
            // Here the background resource replaces the transparent color, and the spacer
            // collapses.
            actionBar.setBackgroundColor(Color.TRANSPARENT);
            actionBar.setBackgroundResource(R.drawable.bg_img);
            ImageView left = actionBar.findViewById(R.id.left_icon);
            ImageView right = actionBar.findViewById(R.id.right_icon);
            actionBar.findViewById(R.id.text).setVisibility(View.INVISIBLE);
            left.setImageResource(R.drawable.common_back_white_btn);
            right.setImageResource(R.drawable.common_menu_white_btn);
            actionBar.setVisibility(View.VISIBLE);
            actionBarSpace.setVisibility(View.GONE);
            if (gradientView != null)
                gradientView.setVisibility(View.VISIBLE);
            return;
        }
        else if (style == 3) {
            actionBar.setVisibility(View.GONE);
            actionBarSpace.setVisibility(View.GONE);
            return;
        }
        else {
            actionBar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ImageView left = actionBar.findViewById(R.id.left_icon);
            ImageView right = actionBar.findViewById(R.id.right_icon);
            title = actionBar.findViewById(R.id.text);
            left.setImageResource(R.drawable.common_back_white_btn);
            right.setImageResource(R.drawable.common_menu_white_btn);
            color = Color.WHITE;
        }

        title.setTextColor(color);
        title.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.VISIBLE);
        actionBarSpace.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_icon:
                // The fragment is popped only when there is no page to go back to.
                if (!handleBackPressed())
                    getParentFragmentManager().popBackStack();

                break;
            case R.id.right_icon:
                // 8196: message that opens the main menu
                if (handler != null)
                    handler.sendEmptyMessage(8196);

                break;
            case R.id.btn_curlocation:
                if (repository != null)
                    repository.sendLocationToWeb(getContext(), webView, handler);

                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.web_main, parent, false);

        View actionbar = result.findViewById(R.id.actionbar);
        ImageView left = actionbar.findViewById(R.id.left_icon);
        ImageView right = actionbar.findViewById(R.id.right_icon);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        titleView = actionbar.findViewById(R.id.text);

        this.actionBar = actionbar;

        this.gradientView = result.findViewById(R.id.bg_grad);
        this.actionBarSpace = result.findViewById(R.id.actionbar_space);

        this.webContainer = result.findViewById(R.id.webMainLayout);

        WebView web = result.findViewById(R.id.web);
        MapUtils.setupWebView(web, getContext());

        web.setWebChromeClient(new ChromeClient());
        // Downloads are not handled in the web view; the URL goes to whatever app answers an
        // ACTION_VIEW intent.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri source = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, source);
                startActivity(intent);
            }
        });

        web.setWebViewClient(new PageWebViewClient() {
            @Override
            public void onPageStarted(WebView web, String url, Bitmap favicon) {
                super.onPageStarted(web, url, favicon);

                // The location button is hidden at every page start; the page can show it again
                // through showMyLocationBtn.
                myLocationButton.setVisibility(View.GONE);

                if (!historyEnabled) {
                    onPageLoaded(web, url, favicon);
                    return;
                }

                boolean contains = false;

                // URLs are stored and looked up decoded, so differently escaped forms of one
                // address share a stack entry and a title. A URL already in the stack is not
                // appended again.
                String decoded = Uri.decode(url);
                if (!urlHistory.contains(decoded)) {
                    urlHistory.add(decoded);
                }

                String title = titleByUrl.get(decoded);

                // Facility pages get a null title, which makes updateTitle use style 2 unless
                // content is 45104. On content 45072, every other page shows the
                // surrounding-facilities title instead of its stored one.
                for (String urlPart : FACILITY_URLS) {
                    if (decoded.contains(urlPart)) {
                        contains = true;
                        break;
                    }
                }

                if (contentType == 45072 && !contains)
                    title = getString(R.string.surrounding_facilities);

                updateTitle(contains ? null : title);
                onPageLoaded(web, decoded, favicon);
            }
        });

        web.addJavascriptInterface(new WebBridge(getContext()), "scm");

        this.webView = web;

        ImageView maploc = result.findViewById(R.id.btn_curlocation);
        maploc.setOnClickListener(this);
        this.myLocationButton = maploc;

        this.myLocationSpace = result.findViewById(R.id.curlocation_space2);

        String url = null;
        String title = null;
        final Bundle args = getArguments();

        if (args != null) {
            url = args.getString("param.url");
            actionBarStyle = args.getInt("param.actionbar.style", 0);
            contentType = args.getInt("param.content", 0);
            title = args.getString("param.title");
        }

        // A saved stack replaces the empty one. The title map is read as a HashMap and copied into
        // a LinkedHashMap; any failure is printed and leaves the empty map in place.
        if (savedInstanceState != null) {
            ArrayList<String> urlList = savedInstanceState.getStringArrayList(currentUrlKey);
            if (urlList != null) {
                urlHistory = urlList;
            }

            try {
                HashMap<String,String> titleMap = (HashMap<String,String>) savedInstanceState.getSerializable(titleMapKey);

                if (titleMap != null) {
                    titleByUrl = new LinkedHashMap<String,String>(titleMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This must come after the arguments are read, since isHistoryEnabled depends on
        // contentType.
        historyEnabled = isHistoryEnabled();
        int count = urlHistory.size();

        // After a restore, the newest entry reloads with its stored title, which also sets the bar
        // style. Otherwise the argument URL loads and, with history on, becomes the first entry,
        // titled with the argument title or an empty string.
        if (historyEnabled && count > 0) {
            String latest = Uri.decode(urlHistory.get(count-1));
            web.loadUrl(latest);
            title = titleByUrl.get(latest);
            updateTitle(title);
        } else {
            if (url != null) {
                web.loadUrl(url);

                if (historyEnabled) {
                    url = Uri.decode(url);
                    titleByUrl.put(url, title == null ? "" : title);
                    urlHistory.add(url);
                }
            }
            // A style of 0 skips applyActionBarStyle and keeps the bar as inflated.
            if (actionBarStyle > 0)
                applyActionBarStyle(actionbar, actionBarStyle);
            titleView.setText(title);
        }

        // Only content 45120 lets the container fit system windows and gives the bar and its
        // spacer the web_fragment_actionbar_height dimension.
        if (contentType == 45120) {
            webContainer.setFitsSystemWindows(true);
            actionBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.web_fragment_actionbar_height);
            actionBarSpace.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.web_fragment_actionbar_height);
            webContainer.invalidate();
            actionBar.invalidate();
            actionBarSpace.invalidate();
        } else {
            webContainer.setFitsSystemWindows(false);
            webContainer.invalidate();
        }

        return result;
    }

    private class WebBridge extends BaseWebFunction {

        WebBridge(Context context) {
            super(context);
        }

        @Override
        @JavascriptInterface
        public void moveNextPage(final String title, final String option, final String url, final String type) {
            super.moveNextPage(title, option, url, type);
            View web = webView;

            if (web != null) {
                web.post(new Runnable() {
                    public void run() {
                        if (interceptMoveNextPage(title, option, url, type))
                            return;

                        // "N" opens the page inside this web view
                        if (type != null && type.equals("N")) {
                            // tel: links always go to MapUtils.openUrl, even for type "N". For
                            // other links, the title and stack entry are stored before loading so
                            // onPageStarted can find the title under the decoded URL.
                            if (url.startsWith("tel:")) {
                                MapUtils.openUrl(context, url);
                            } else if (webView != null) {
                                String modified = MapUtils.toAbsoluteUrl(url);

                                if (historyEnabled) {
                                    modified = Uri.decode(modified);
                                    titleByUrl.put(modified, title == null ? "" : title);
                                    urlHistory.add(modified);
                                }

                                webView.loadUrl(modified);
                            }
                        } else {
                            // Any type other than "N", null included, opens the URL through
                            // MapUtils.openUrl instead of this web view.
                            MapUtils.openUrl(context, url);
                        }
                    }
                });
            }
        }

        @Override
        @JavascriptInterface
        public void setTourStatus(final String cid, final String status) {
            super.setTourStatus(cid, status);

            webView.post(new Runnable() {
                public void run() {
                    // The status reaches onTourStatusChanged unchanged, and the base
                    // implementation ignores it.
                    onTourStatusChanged(cid, status);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void showMyLocationBtn(final String show) {
            super.showMyLocationBtn(show);

            webView.post(new Runnable() {
                public void run() {
                    // Only the exact string "Y" shows the button; anything else, null included,
                    // hides it.
                    setMyLocationButtonVisible("Y".equals(show));
                }
            });
        }

        @Override
        @JavascriptInterface
        public void searchRoadMove(final String title, final String latitude, final String longitude) {
            super.searchRoadMove(title, latitude, longitude);

            webView.post(new Runnable() {
                public void run() {
                    Bundle params = new Bundle();
                    params.putString("param.way.to.name", title);
                    params.putString("param.way.to.latitude", latitude);
                    params.putString("param.way.to.longitude", longitude);

                    // Opens a route search with this place as the destination; the latitude and
                    // longitude are passed on as unparsed strings.
                    pushFragment(new WaySearchFragment(), WaySearchFragment.TAG, params);
                }
            });
        }
    }
}
