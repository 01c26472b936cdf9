/*
 * Holds one place result from a search response and turns JSON into these objects. parseList reads
 * the search_list array and appends each entry that parse accepts, while parse fills coordinates,
 * names and optional codes from a single JSON object. facilityIconRes maps the numeric kind code
 * to a facility icon resource, and equality is defined only by seq.
 */
package app.map.ui;

import java.util.ArrayList;

import kr.ac.zenvodor.map.R;
import kr.ac.zenvodor.map.MapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem {

    public int distance = 0;
    public String kindCode = null;

    /**
     * Main coordinate pair from lat_val and lon_val; subLat and subLon come from lat_val1 and
     * lon_val1.
     */
    public double lat = 0;
    public double lon = 0;

    public double subLat = 0;
    public double subLon = 0;

    public String name = null;
    public String englishName = null;
    public String conType = null;
    /**
     * Defaults to -1, which never counts as equal to another item.
     */
    public int seq = -1;
    public boolean checked = false;
    public String vilDong = null;

    /**
     * Appends to the given list without clearing it; a JSON error stops the loop, but items
     * already added remain.
     */
    public static void parseList(String textStr, ArrayList<SearchItem> item)
    {
        try {
            JSONObject json = new JSONObject(textStr);
            JSONArray searchList = json.getJSONArray("search_list");
            int length = searchList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObj = searchList.getJSONObject(i);
                    SearchItem si = SearchItem.parse(jsonObj);
                    if (si != null) {
                        item.add(si);
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key read with getInt or getString must be present or the whole item is discarded and
     * null returned; con_type, vil_dong_nm and knd_cd are optional and become null when absent.
     */
    public static SearchItem parse(JSONObject json) {
        SearchItem si = null;
        try {
            si = new SearchItem();
            si.distance = json.getInt("distance");
            si.lat = MapUtils.parseDouble(json.getString("lat_val"));
            si.lon = MapUtils.parseDouble(json.getString("lon_val"));
            si.subLat = MapUtils.parseDouble(json.getString("lat_val1"));
            si.subLon = MapUtils.parseDouble(json.getString("lon_val1"));

            si.seq = json.getInt("seq");
            si.name = json.getString("name");
            si.englishName = json.getString("ename");
            si.conType = json.has("con_type") ? json.getString("con_type") : null;
            si.vilDong = json.has("vil_dong_nm") ? MapUtils.nullIfNullString(json.getString("vil_dong_nm")) : null;
            si.kindCode = json.has("knd_cd") ? MapUtils.nullIfNullString(json.getString("knd_cd")) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            si = null;
        }
        return si;
    }

    /**
     * Returns -1 for a null or non-numeric string and for any code without an icon; for example
     * "13" gives the hospital icon and "29" gives -1.
     */
    public static int facilityIconRes(String knd_cd_code) {
        int icon = -1;

        int code = -1;
        try {
            code = Integer.valueOf(knd_cd_code);
        } catch (Exception e) {
        }
        if (code == -1) {
            return icon;
        }
        switch (code) {
            case 12:  // hospital
            case 13:
            case 14:
            case 15:
                icon = R.drawable.facilities_hospital;
                break;

            case 4:  // restaurant
                icon = R.drawable.facilities_restaurant;
                break;

            case 5:  // cafe
            case 6:
            case 7:
                icon = R.drawable.facilities_cafe;
                break;

            case 3:  // supportcenter
                icon = R.drawable.facilities_supportcenter;
                break;

            case 1:  // library
                icon = R.drawable.facilities_library;
                break;

            case 2:  // information_retrieval
                icon = R.drawable.facilities_information_retrieval;
                break;

            case 8:  // bank
            case 9:
            case 10:
            case 11:
                icon = R.drawable.facilities_bank;
                break;

            case 16:  // bookstore
            case 17:
            case 18:
            case 19:
                icon = R.drawable.facilities_bookstore;
                break;

            case 26:  // parking
            case 27:
            case 28:
            case 30:
                icon = R.drawable.facilities_parking;
                break;

            case 20:  // disabled_support
                icon = R.drawable.facilities_disabled_support;
                break;

            case 21:  // disabled_amenities
                icon = R.drawable.facilities_disabled_amenities;
                break;

            case 25:  // busstop
                icon = R.drawable.facilities_busstop;
                break;

            case 22:  // administration_office
            case 23:
            case 24:
                icon = R.drawable.facilities_administration_office;
                break;

            default:
                break;
        }

        return icon;
    }

    /**
     * A constant hash keeps equal items with equal hashes, since equality depends only on seq, but
     * every item falls into the same hash bucket.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Two items are equal when they share a non-negative seq; an item with a negative seq is not
     * equal even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchItem) {
            int s = ((SearchItem)o).seq;
            return (s >= 0 && s == seq);
        } else {
            return false;
        }
    }
}
