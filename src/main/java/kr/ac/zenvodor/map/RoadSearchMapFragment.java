/*
 * Shows a web map page for picking a road location and hands the picked point back to the fragment
 * that opened it. The select button asks the page for its current map data. The page replies by
 * calling setMapDataToApp on the "scm" bridge, which packs the coordinates into a CoordinatePair
 * under "WayInfo", delivers it on the UI thread to the target fragment and then pops this
 * fragment. The back icon pops the fragment without delivering anything.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.ui.ChromeClient;
import app.map.ui.CoordinatePair;
import app.map.ui.PageWebViewClient;

public class RoadSearchMapFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "kr.ac.zenvodor.map.o";

    /**
     * Only a target request code of 65536 sends the page request; with any other code the select
     * button does nothing, so no selection is ever returned.
     */
    public void requestCurrentMapData() {
        if (getTargetRequestCode() == 65536) {
            // the page answers through setMapDataToApp
            webView.loadUrl("javascript:appScript.getRequestCurMapData()");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_curlocation:
                // The location is forwarded to the page only if a repository is set; otherwise the
                // tap is ignored.
                if (repository != null)
                    repository.sendLocationToWeb(getContext(), webView, handler);
                break;
            case R.id.btn_select:
                requestCurrentMapData();
                break;
            case R.id.left_icon:
                getParentFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waysearch_map, parent, false);

        View actionbar = view.findViewById(R.id.actionbar);
        actionbar.setBackgroundColor(getResources().getColor(R.color.actionbar_background_color_light));

        ImageView left = actionbar.findViewById(R.id.left_icon);
        left.setVisibility(View.VISIBLE);
        left.setImageResource(R.drawable.common_back_blue_btn);
        left.setOnClickListener(this);

        TextView title = actionbar.findViewById(R.id.text);
        title.setTextColor(getResources().getColor(R.color.actionbar_title_color_light));
        title.setText(R.string.map_search);

        Button pickup = view.findViewById(R.id.btn_select);
        pickup.setOnClickListener(this);

        ImageView gps = view.findViewById(R.id.btn_curlocation);
        gps.setOnClickListener(this);

        WebView web = view.findViewById(R.id.webview);
        MapUtils.setupWebView(web, getContext());

        web.setWebChromeClient(new ChromeClient());
        web.setWebViewClient(new PageWebViewClient());
        // The interface is added before loadUrl because a web view exposes added interfaces to
        // scripts only from the next page load on.
        web.addJavascriptInterface(new RoadMapBridge(getContext()), "scm");
        web.loadUrl(MapUtils.toAbsoluteUrl("/m/road_pin.action"));

        webView = web;

        return view;
    }

    @Override
    public void onDestroyView() {
        // Loading a blank page stops the map page before the view is torn down.
        webView.loadUrl("about:blank");
        super.onDestroyView();
    }

    private class RoadMapBridge extends BaseWebFunction {

        public RoadMapBridge(Context context) {
            super(context);
        }

        @Override
        @JavascriptInterface
        public void setMapDataToApp(String latitude, String longitude, String latitudeC, String longitudeC, String title) {
            super.setMapDataToApp(latitude, longitude, latitudeC, longitudeC, title);

            final Bundle data = new Bundle();
            CoordinatePair coord = new CoordinatePair();
            coord.label = title;
            coord.latitude = MapUtils.parseDouble(latitude);
            coord.longitude = MapUtils.parseDouble(longitude);
            coord.latitudeC = MapUtils.parseDouble(latitudeC);
            coord.longitudeC = MapUtils.parseDouble(longitudeC);
            data.putParcelable("WayInfo", coord);

            // Fragment calls must run on the UI thread, so delivery is posted to the web view. If
            // that view is already gone, the result is dropped and the fragment is not popped.
            View view = webView;
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        final Fragment parent = RoadSearchMapFragment.this.getTargetFragment();
                        // Either caller type gets the same bundle and request code. Any other
                        // target gets nothing, but this fragment still leaves the back stack.
                        if (parent instanceof WaySearchFragment) {
                            WaySearchFragment fragment = (WaySearchFragment) parent;
                            fragment.onActivityResult(RoadSearchMapFragment.this.getTargetRequestCode(), data);
                        } else if (parent instanceof SearchByWayFragment) {
                            SearchByWayFragment fragment = (SearchByWayFragment) parent;
                            fragment.returnSelection(RoadSearchMapFragment.this.getTargetRequestCode(), data);
                        }
                        RoadSearchMapFragment.this.getParentFragmentManager().popBackStack();
                    }
                });
            }
        }

    }
}
