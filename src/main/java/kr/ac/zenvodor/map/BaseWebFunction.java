/*
 * Bridges calls from a web page's JavaScript into the app, with every @JavascriptInterface method
 * running on a call from the page. Bookmark calls build a RouteItem, look it up in the ScmModel
 * history store by URL, by type or by locations, and toggle it: a match is unfavorited or removed,
 * otherwise a record is favorited or inserted. The device id and app version are read once in the
 * constructor and reported by getAppStatusInfo, while lastShareTime is shared by both share
 * methods to throttle them. Several handlers and the onBookmarkChecked hook are empty here, so
 * they do nothing unless a subclass overrides them.
 */
package kr.ac.zenvodor.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.map.ui.ItemLabels;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebFunction {

    public static final String TAG = "kr.ac.zenvodor.map.c";
    protected Context context;
    protected String uuid = "";
    protected String version = "";
    /**
     * Time in milliseconds of the last accepted share. Both shareData and shareEventData read and
     * set it, so a share of either kind blocks the other for 2200 ms. The starting value of 0 lets
     * the first call always pass.
     */
    protected long lastShareTime = 0;

    /**
     * The application context must be a ScmApplication or the cast throws. uuid and version are
     * snapshots taken here and are not refreshed later.
     */
    public BaseWebFunction(Context context) {
        this.context = context;
        uuid = ((ScmApplication) context.getApplicationContext()).getRepository().getDeviceId();
        version = ((ScmApplication) context.getApplicationContext()).getRepository().getAppVersion();
    }

    /**
     * Called by checkRoadBookmark with the probe item and the id found for it, whether or not a
     * match exists. It is empty here.
     */
    protected void onBookmarkChecked(RouteItem item, long hist_id) {

    }

    @JavascriptInterface
    public void bookmark(String typd, String title, String subTitle, String url, String lat, String lon, String lat_c, String lon_c, String date_info) {
        Log.d(TAG, "2BaseWebFunction:bookmark"
                + " typd=" + typd
                + " title=" + title
                + " subTitle=" + subTitle
                + " url=" + url
                + " lat=" + lat
                + " lon=" + lon
                + " lat_c=" + lat_c
                + " lon_c=" + lon_c
                + " date_info=" + date_info
        );
        // The URL is both the lookup key and the source of query parameters below, so a null or
        // empty one ends the call before any item is built.
        if(url==null || url.isEmpty()){
            Log.w(TAG, "BaseWebFunction:bookmark url null");
            return;
        }
        RouteItem item = new RouteItem();
        boolean needsCoordinatesC = false;
        // Types "1" to "3" are transit lines that keep subTitle and date_info as options. Types
        // "1" to "4" all need centre coordinates, but type "5" does not.
        if ("1".equals(typd)) { //셔틀
            item.itemType = 258;
            item.toOption1 = subTitle;
            item.toOption2 = date_info;
            needsCoordinatesC = true;
        } else if ("2".equals(typd)) { //버스
            item.itemType = 257;
            item.toOption1 = subTitle;
            item.toOption2 = date_info;
            needsCoordinatesC = true;
        } else if ("3".equals(typd)) { //지하철
            item.itemType = 256;
            item.toOption1 = subTitle;
            item.toOption2 = date_info;
            needsCoordinatesC = true;
        } else if ("4".equals(typd)) { //정류장
            item.itemType = 1024;
            needsCoordinatesC = true;
        } else if ("5".equals(typd)) { //장소
            item.itemType = 1056;
        } else if ("6".equals(typd) || (typd != null && typd.startsWith("EV"))) { // 행사
            item.itemType = 2048;
            if (date_info != null) {
                int len = date_info.length();
                if (date_info.length() < 20) {
                    return;
                }
                // first and last 10 characters hold the start and end dates
                String sDate = date_info.substring(0, 10);
                // For a 23-character value the end slice is characters 13 to 22, so whatever lies
                // between the two 10-character dates is ignored.
                String eDate = date_info.substring(len - 10, len);
                item.toOption1 = sDate;
                item.toOption2 = eDate;
                item.toSubId = typd;
            }
        } else {
            item.itemType = 0;
            Log.i(TAG, "BaseWebFunction:bookmark type none");
            return;
        }
        // This runs after the type switch but before the URL overrides. A missing or empty centre
        // coordinate shows a toast and stores nothing.
        if (
                needsCoordinatesC &&
                (
                        ((lat_c == null || lon_c == null) || ((lat_c.isEmpty() || lon_c.isEmpty())))
                )
        ) {
            Toast.makeText(context, R.string.alert_no_bookmark, Toast.LENGTH_SHORT).show();
            return;
        }
        item.toName = MapUtils.unescapeHtml(title);
        item.toSubName = subTitle;
        item.toLatitude = MapUtils.parseDouble(lat);
        item.toLongitude = MapUtils.parseDouble(lon);
        item.toLatitudeC = MapUtils.parseDouble(lat_c);
        item.toLongitudeC = MapUtils.parseDouble(lon_c);
        // item.url holds the passThrough form, which is what the history lookups compare, while
        // the raw url is parsed for query parameters.
        item.url = MapUtils.passThrough(url);
        Uri uri = Uri.parse(url);
        // The URL path overrides the typd-derived type. A bus stop page forces 1024, and
        // bus_station_div "T" gives 1026 and "S" gives 1025. Its option and id fields are replaced
        // by query values, which are null when a parameter is absent.
        if (url.contains("/m/bus_stop_detail.action")) {
            item.itemType = 1024;
            String val = uri.getQueryParameter("bus_station_div");
            if (val != null) {
                if (val.equals("T")) {
                    item.itemType = 1026;
                } else if (val.equals("S")) {
                    item.itemType = 1025;
                }
            }
            item.toOption1 = uri.getQueryParameter("bus_station_code");
            item.toOption2 = uri.getQueryParameter("bus_station_mode");
            item.toId = uri.getQueryParameter("bus_station_id");
            item.toSubId = uri.getQueryParameter("bus_stop_id");
            item.fromOption1 = uri.getQueryParameter("station_no");
        } else if (url.contains("/m/shuttle_bus_detail.action")) {
            String flag = uri.getQueryParameter("flag");
            if(flag!=null && flag.toLowerCase().equals("list")) {
                item.toId = uri.getQueryParameter("bus_route_id");
                item.toOption2 = uri.getQueryParameter("bus_route_type");
                item.itemType = ItemLabels.getItemType(item.toOption2);
            }else if(flag!=null && flag.toLowerCase().equals("view")) {
                item.itemType = 1072;
                item.toName = title;
                item.toId = uri.getQueryParameter("bus_route_id");
                item.toSubName = uri.getQueryParameter("bus_stop_nm");
                item.toOption2 = uri.getQueryParameter("bus_route_type");
            }else{
                Log.i(TAG, "BaseWebFunction:bookmark unknown shuttle");
                return;
            }
        }else if (url.contains("/m/event_detail.action")) {
            item.itemType = 2048;
            item.toId = uri.getQueryParameter("event_seq");
        }

        // A URL match means the bookmark is being switched off. item.lastTime is read after the
        // lookup: when it is positive the record is kept with favorites reset to 0, otherwise the
        // record is deleted.
        long history_id = ScmModel.findHistoryIdByUrl(context, item);
        if (history_id > -1) {
            if (item.lastTime > 0) {//last recent
                ContentValues values = new ContentValues();
                values.put("favorites", 0);
                ScmModel.updateHistoryRecord(context, history_id, values, true, false);
            } else { // remove 1
                ArrayList<Long> list = new ArrayList<>();
                list.add(history_id);
                ScmModel.removeHistoryIdsRecord(context, list, true, false);
            }
        } else {
            // With no URL match, a record of the same type is stamped with the current time and
            // given the new URL. If none is found, a new record is inserted with lastTime 0. The
            // toast is shown only on this adding path.
            long historyId = ScmModel.findHistoryIdByType(context, item);
            if (historyId > -1) {
                ContentValues values = new ContentValues();
                values.put("favorites", System.currentTimeMillis());
                values.put("url", item.url);
                ScmModel.updateHistoryRecord(context, historyId, values, true, false);
            } else {
                item.favorites = System.currentTimeMillis();
                item.lastTime = 0;
                ScmModel.insertHistoryRecord(context, item, true, false);
            }
            Toast.makeText(context, R.string.alert_favorites_added, Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * Returns "1" or "0" as a string for the page. The URL goes through the same passThrough step
     * as in bookmark so the two lookups agree.
     */
    @JavascriptInterface
    public String checkBookmark(String url) {

        if(url==null || url.isEmpty()){
            return "0";
        }
        RouteItem item = new RouteItem();
        item.url = MapUtils.passThrough(url);
        Log.d(TAG, "BaseWebFunction:checkBookmark url1=" + item.url);
        if (ScmModel.findHistoryIdByUrl(context, item) > -1) {
            return "1";
        }
        return "0";
    }

    /**
     * Builds the same type-512 route item as setRoadBookmark, matching both endpoints and the
     * vehicle, but only queries. The hook runs before the answer is returned.
     */
    @JavascriptInterface
    public String checkRoadBookmark(String latc1, String lonc1, String name1, String latc2, String lonc2, String name2, String vehicle) {
        RouteItem item = new RouteItem();
        item.itemType = 512;
        item.fromName = name1;
        item.fromLatitudeC = MapUtils.parseDouble(latc1);
        item.fromLongitudeC = MapUtils.parseDouble(lonc1);
        item.toName = name2;
        item.toLatitudeC = MapUtils.parseDouble(latc2);
        item.toLongitudeC = MapUtils.parseDouble(lonc2);
        item.toOption1 = vehicle;

        long history_id = ScmModel.findHistoryIdByLocations(context, item);
        onBookmarkChecked(item, history_id);
        if (history_id > -1) {
            return "1";
        }
        return "0";
    }

    /**
     * Returns a JSON string; on a JSONException the page gets null instead. cur_menu_no is always
     * empty, and disabled_yn reflects the stored preference, defaulting to "N".
     */
    @JavascriptInterface
    public String getAppStatusInfo() {
        JSONObject jsObj = null;
        try {
            jsObj = new JSONObject();
            jsObj.put("os", "ANDROID");
            jsObj.put("uuid", uuid);
            jsObj.put("version", version);
            jsObj.put("type", (MapUtils.isKorean() ? "KOR" : "ENG"));
            jsObj.put("cur_menu_no", "");
            jsObj.put("disabled_yn", (ScmModel.getPrefs(context).getBoolean("thedisabled.enabled", false) ? "Y" : "N"));
            String latitude = "";
            String longitude = "";
            // Any failure reading the last location is swallowed, leaving cur_lat and cur_lon as
            // empty strings rather than losing the whole status object.
            try {
                Location loc = ((ScmApplication) context.getApplicationContext()).getRepository().getLastLocation();
                if (loc != null) {
                    latitude = String.valueOf(loc.getLatitude());
                    longitude = String.valueOf(loc.getLongitude());
                }
            } catch (Exception ex) {
            }
            jsObj.put("cur_lat", latitude);
            jsObj.put("cur_lon", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
            jsObj = null;
        }

        return (jsObj != null ? jsObj.toString() : null);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    @JavascriptInterface
    public void moveBrowserUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void moveErrSendPage(String scmpMenuSeq, String errorCd, String userId, String errorMsg) {
        String code = MapUtils.nullIfNullString(errorCd);
        if (code != null) {
            MapUtils.unescapeHtml(code);
        }

        Intent intent = new Intent(context, SendErrorActivity.class);
        context.startActivity(intent);
    }

    /**
     * This handler and the other empty ones that follow are no-ops in this class.
     */
    @JavascriptInterface
    public void moveNextPage(String title, String option, String url, String type) {

    }

    @JavascriptInterface
    public void searchRoadMove(String type, String latc2, String lonc2) {

    }

    @JavascriptInterface
    public void setMapDataToApp(String map_x, String map_y, String map_level, String map_group, String poi_code) {

    }

    /**
     * Uses the same toggle as bookmark but matches on the two endpoints and the vehicle instead of
     * a URL. On the type-match path only favorites is updated, since a road item has no URL.
     */
    @JavascriptInterface
    public void setRoadBookmark(String latc1, String lonc1, String name1, String latc2, String lonc2, String name2, String vehicle) {
        RouteItem item = new RouteItem();
        item.itemType = 512;
        item.fromName = name1;
        item.fromLatitudeC = MapUtils.parseDouble(latc1);
        item.fromLongitudeC = MapUtils.parseDouble(lonc1);
        item.toName = name2;
        item.toLatitudeC = MapUtils.parseDouble(latc2);
        item.toLongitudeC = MapUtils.parseDouble(lonc2);
        item.toOption1 = vehicle;
        item.favorites = System.currentTimeMillis();

        long history_id = ScmModel.findHistoryIdByLocations(context, item);
        if (history_id > -1) {
            if (item.lastTime > 0) {//last recent
                ContentValues values = new ContentValues();
                values.put("favorites", 0);
                ScmModel.updateHistoryRecord(context, history_id, values, true, false);
            } else { // remove 1
                ArrayList<Long> list = new ArrayList<>();
                list.add(history_id);
                ScmModel.removeHistoryIdsRecord(context, list, true, false);
            }
        } else {
            long historyId = ScmModel.findHistoryIdByType(context, item);
            if (historyId > -1) {
                ContentValues values = new ContentValues();
                values.put("favorites", System.currentTimeMillis());
                ScmModel.updateHistoryRecord(context, historyId, values, true, false);
            } else {
                item.favorites = System.currentTimeMillis();
                item.lastTime = 0;
                ScmModel.insertHistoryRecord(context, item, true, false);
            }
            Toast.makeText(context, R.string.alert_favorites_added, Toast.LENGTH_SHORT).show();
        }
        return;
    }

    @JavascriptInterface
    public void setTourStatus(String state, String mode) {

    }

    @JavascriptInterface
    public void shareData(String menuName, String address, String reqBranchYn, String menuSeq) {

        // Example: a call at 5000 ms is accepted and sets lastShareTime to 5000. A call at 6000
        // gives a difference of 1000, below 2200, and is ignored without moving the window. A call
        // at 7300 gives 2300 and is accepted.
        long now = System.currentTimeMillis();
        // ignore repeated calls within a short interval
        if (now - lastShareTime < 2200) {
            Log.d(TAG, "BaseWebFunction:shareData wait");
            return;
        } else {
            lastShareTime = now;
        }
        RouteItem item = new RouteItem();
        item.toName = MapUtils.unescapeHtml(menuName);
        if (address != null) {
            item.url = MapUtils.passThrough(address);
            Uri uri = Uri.parse(item.url);
            // Rebuilds the query string. sName and eName are re-encoded with URLEncoder, which
            // turns spaces into '+', and the other values are encoded with Uri.encode. Parameters
            // with null or empty values are dropped.
            Set<String> pNames = uri.getQueryParameterNames();
            Iterator<String> pNameIt = pNames.iterator();
            int count = 0;
            String pNewAddress = "?";
            while (pNameIt.hasNext()) {
                String pName = pNameIt.next();
                // Example: with a=1, b empty and c=3, a is written and count becomes 1. b appends
                // '&', is skipped and resets count, so c adds no second '&', giving "?a=1&c=3". A
                // skipped last parameter leaves a trailing '&'.
                if (count != 0) {
                    pNewAddress += "&";
                }
                if (pName.equals("sName") || pName.equals("eName")) {
                    try {
                        pNewAddress += pName + "=" + URLEncoder.encode(uri.getQueryParameter(pName), "UTF-8");
                    } catch (Exception ex) {
                        // skip this parameter; a pending '&' is reused by the next one
                        count = 0;
                        continue;
                    }
                } else {
                    String val = uri.getQueryParameter(pName);
                    if (val == null || val.isEmpty()) {
                        // skip this parameter; a pending '&' is reused by the next one
                        count = 0;
                        continue;
                    }
                    pNewAddress += pName + "=" + Uri.encode(val);
                }
                count++;
            }
            // The URL is reassembled from scheme, authority and path, so any fragment of the
            // original is not carried over. With no parameters it ends in a bare "?".
            item.url = Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath() + pNewAddress).toString();
            Log.d(TAG, "shareData = " + item.url);
        }
        // When both reqBranchYn and menuSeq are present, the URL is shared as an event of type
        // 2048 with those values as options. Otherwise a plain text share is used, which has no
        // url when address was null.
        if (MapUtils.nullIfNullString(reqBranchYn)!=null && MapUtils.nullIfNullString(menuSeq)!=null && !reqBranchYn.isEmpty() && !menuSeq.isEmpty()) {
            item.toOption1 = MapUtils.nullIfNullString(reqBranchYn);
            item.toOption2 = MapUtils.nullIfNullString(menuSeq);
            item.itemType = 2048;
            MapUtils.shareEvent(context, item);
        }else{
            MapUtils.shareEventText(context, item);
        }
    }

    /**
     * Shares the throttle with shareData. It shares only when both imgPath and reqTelNo are
     * present; otherwise it just logs, although the throttle window was already consumed.
     */
    @JavascriptInterface
    public void shareEventData(String eName, String address, String imgPath, String reqTelNo, String reqEmail) {

        long now = System.currentTimeMillis();
        // ignore repeated calls within a short interval
        if (now - lastShareTime < 2200) {
            Log.d(TAG, "BaseWebFunction:shareEventData wait");
            return;
        } else {
            lastShareTime = now;
        }
        RouteItem item = new RouteItem();
        item.url = MapUtils.passThrough(address);
        if (MapUtils.nullIfNullString(imgPath)!=null && MapUtils.nullIfNullString(reqTelNo)!=null && !imgPath.isEmpty() && !reqTelNo.isEmpty()) {
            item.toName = MapUtils.unescapeHtml(eName);
            item.toOption1 = MapUtils.nullIfNullString(imgPath);
            item.toOption2 = MapUtils.nullIfNullString(reqTelNo);
            item.itemType = 2048;
            item.toSubName = MapUtils.unescapeHtml(reqEmail);
            MapUtils.shareEvent(context, item);
        }else{
            Log.d(TAG, "BaseWebFunction:shareEventData error");
        }
    }

    @JavascriptInterface
    public void showMyLocationBtn(String reverseGeocode) {

    }

    @JavascriptInterface
    public void updateVersion() {

    }


}
