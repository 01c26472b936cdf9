/*
 * Central model for a map app. It keeps fixed lookup tables from menu paths to icons and fragment
 * tags, and from event category codes to icons and category-name strings. It sends numbered API
 * requests through one client object, whose results go to the caller's Handler. It tracks the
 * device location through a LocationManager listener and holds a single pending Message for later
 * pickup. Its static helpers read and change route history rows through ScmProvider; writes run on
 * one shared background thread unless the caller asks to run them inline. A row is kept while
 * either its favorites or last_time column is above zero, and each clear step deletes the rows
 * whose other column is already zero.
 */
package kr.ac.zenvodor.map;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.map.ui.MapRequester;

public class ScmModel {
    /**
     * One worker thread shared by every instance and every static helper. It is started once in
     * the static block, so posted tasks run one at a time in the order they were posted.
     */
    private static final HandlerThread workerThread = new HandlerThread("scm-model");
    private static final Handler workerHandler;

    private final Context context;
    private MapRequester apiClient;
    private Location lastLocation;

    /**
     * The menu, menu-tag and event tables are filled only by initMaps in the constructor and are
     * read afterwards by the getters.
     */
    private Map<String, Integer> menuIcons = new HashMap<>();
    private Map<String, String> menuTags = new HashMap<>();
    private Map<String, Integer> eventIcons = new HashMap<>();
    private Map<String, Integer> eventCategoryNames = new HashMap<>();

    /**
     * Stays "" only until the constructor sets it; appVersion stays "" if the package lookup
     * throws.
     */
    private String androidId = "";
    private String appVersion = "";

    /**
     * Holds at most one message, because setPendingMessage clears the list before adding. Every
     * access locks on the list itself so a set and a take on different threads cannot interleave.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<>();

    static {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }
    /**
     * Queues a task on the shared worker thread and returns at once; the task runs later and off
     * the caller's thread.
     */
    static void postToWorker(Runnable task) {
        workerHandler.post(task);
    }

    /**
     * The maps are filled before anything else, so a getter called after construction sees a
     * complete table. The last-known location is loaded last, so getLastLocation has a value
     * before any listener update arrives.
     */
    ScmModel(Context ctx) {
        context = ctx;
        apiClient = new MapRequester();

        initMaps();

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Any failure here is caught and printed, and appVersion keeps its "" default.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadLastLocation(context);
    }

    private void initMaps() {
        menuIcons.put("/m/main.action", R.drawable.menu_map_icon);
        menuIcons.put("/m/road_search.action", R.drawable.menu_find_icon);
        menuIcons.put("/m/snuro_tour_list.action", R.drawable.menu_walking_snuro_icon);
        menuIcons.put("/m/bus_stop_search.action", R.drawable.menu_bus_icon);
        menuIcons.put("/m/campus_tour_list.action", R.drawable.menu_campus_icon);
        menuIcons.put("/m/event_search.action", R.drawable.menu_event_icon);
        // This entry is keyed by the string "160", not by a menu path, so getMenuIcon("160") finds
        // it. It has no matching menuTags entry, so getMenuTag("160") returns null.
        menuIcons.put(String.valueOf(160), R.drawable.menu_disabled_icon);

        menuTags.put("/m/main.action", MainActivity.TAG);
        menuTags.put("/m/road_search.action", WaySearchFragment.TAG);
        menuTags.put("/m/snuro_tour_list.action", WebFragment.TAG);
        menuTags.put("/m/bus_stop_search.action", BusSearchFragment.TAG);
        menuTags.put("/m/campus_tour_list.action", CampusTourFragment.TAG);
        menuTags.put("/m/event_search.action", EventSearchFragment.TAG);

        // Each event code here has a matching entry in eventCategoryNames below, so a code with an
        // icon also has a name.
        eventIcons.put("EV10100009", R.drawable.event_list_glasses_icon);
        eventIcons.put("EV10100014", R.drawable.event_list_edu_icon);
        eventIcons.put("EV10100011", R.drawable.event_list_piano_icon);
        eventIcons.put("EV10100013", R.drawable.event_list_conference_icon);
        eventIcons.put("EV10100019", R.drawable.event_list_calendar_icon);
        eventIcons.put("EV10100010", R.drawable.event_list_photo_icon);
        eventIcons.put("EV10100012", R.drawable.event_list_filmstrip_icon);
        eventIcons.put("EV10100020", R.drawable.event_list_recruit_icon);
        eventIcons.put("EV10100017", R.drawable.event_list_bicycle_icon);
        eventIcons.put("EV10100018", R.drawable.event_list_etc_icon);
        eventIcons.put("EV10100016", R.drawable.event_list_society_icon);

        eventCategoryNames.put("EV10100009", R.string.event_category_academic);
        eventCategoryNames.put("EV10100014", R.string.event_category_education);
        eventCategoryNames.put("EV10100011", R.string.event_category_performance);
        eventCategoryNames.put("EV10100013", R.string.event_category_conference);
        eventCategoryNames.put("EV10100019", R.string.event_category_contest);
        eventCategoryNames.put("EV10100010", R.string.event_category_exhibition);
        eventCategoryNames.put("EV10100012", R.string.event_category_movie);
        eventCategoryNames.put("EV10100020", R.string.event_category_application);
        eventCategoryNames.put("EV10100017", R.string.event_category_sports);
        eventCategoryNames.put("EV10100018", R.string.event_category_etc);
        eventCategoryNames.put("EV10100016", R.string.event_category_club);
    }

    /**
     * Always sets isUpdateTime to true, so the update is posted to the worker thread and this call
     * returns before the row changes.
     */
    static void updateHistory(final Context context, final long id,
                                        final ContentValues values, boolean isSync) {
        updateHistoryRecord(context, id, values, isSync, true);
    }

    /**
     * When isUpdateTime is true, the update runs later on the worker thread; otherwise it runs
     * inline and has finished when this returns. The values object is read only when the task
     * runs, so the caller must not change it afterwards.
     */
    static void updateHistoryRecord(final Context context, final long id,
                                              final ContentValues values, final boolean isSync, boolean isUpdateTime) {
        final ContentResolver resolver = context.getContentResolver();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Targets the single row with this id. isSync is passed through to the provider's
                // URI builder unchanged.
                resolver.update(ScmProvider.buildItemUri("histories", id, isSync), values, null, null);
            }
        };
        if (isUpdateTime) {
            postToWorker(r);
        } else {
            r.run();
        }
    }

    static void insertHistory(final Context context, final RouteItem item, boolean isSync) {
        insertHistoryRecord(context, item, isSync, true);
    }
    /**
     * The item's fields are copied into values here, on the caller's thread, so later changes to
     * the item do not reach the queued insert.
     */
    static void insertHistoryRecord(final Context context, final RouteItem item, final boolean isSync,
                                              boolean isUpdateTime) {
        final ContentValues values = new ContentValues();
        final ContentResolver resolver = context.getContentResolver();
        item.fillContentValues(values);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                resolver.insert(ScmProvider.buildDirUri("histories", isSync), values);
            }
        };
        if (isUpdateTime) {
            postToWorker(r);
        } else {
            r.run();
        }
    }

    /**
     * Always runs asynchronously on the worker thread.
     */
    static void clearHistoryByType(final Context context, final int type, boolean isSync) {
        clearHistoryByTypeRecord(context, type, isSync, true);
    }

    /**
     * Clears favorites for one group of item types. Type 0 covers item_type below 512, type 1
     * covers up to and including 512, type 2 covers 1024 to 1072 inclusive, type 3 covers exactly
     * 2048, and any other value covers every row.
     */
    static void clearHistoryByTypeRecord(final Context context, final int type, final boolean isSync,
                                                   boolean isUpdateTime) {
        final ContentResolver resolver = context.getContentResolver();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Uri uri = ScmProvider.buildDirUri("histories", isSync);
                // Rows that are favorites only (last_time 0) are deleted first. If the update
                // below ran first, these rows would drop to favorites 0 and no longer match this
                // delete, leaving rows with both columns at zero.
                switch (type) {
                    case 0:
                        resolver.delete(uri, "favorites>? and last_time=? and item_type<?",
                                new String[]{"0", "0", String.valueOf(512)});
                        break;
                    case 1:
                        resolver.delete(uri, "favorites>? and last_time=? and item_type<=?",
                                new String[]{"0", "0", String.valueOf(512)});
                        break;
                    case 2:
                        resolver.delete(uri, "favorites>? and last_time=? and item_type>=? and item_type<=?",
                                new String[]{"0", "0", String.valueOf(1024), String.valueOf(1072)});
                        break;
                    case 3:
                        resolver.delete(uri, "favorites>? and last_time=? and item_type=?",
                                new String[]{"0", "0", String.valueOf(2048)});
                        break;
                    default:
                        resolver.delete(uri, "favorites>? and last_time=?", new String[]{"0", "0"});
                        break;
                }

                // Rows that are also in the recent history (last_time above 0) survive, with only
                // their favorite flag cleared.
                ContentValues values = new ContentValues();
                values.put("favorites", 0);
                switch (type) {
                    case 0:
                        resolver.update(uri, values, "favorites>? and item_type<?",
                                new String[]{"0", String.valueOf(512)});
                        break;
                    case 1:
                        resolver.update(uri, values, "favorites>? and item_type<=?",
                                new String[]{"0", String.valueOf(512)});
                        break;
                    case 2:
                        resolver.update(uri, values, "favorites>? and item_type>=? and item_type<=?",
                                new String[]{"0", String.valueOf(1024), String.valueOf(1072)});
                        break;
                    case 3:
                        resolver.update(uri, values, "favorites>? and item_type=?",
                                new String[]{"0", String.valueOf(2048)});
                        break;
                    default:
                        resolver.update(uri, values, "favorites>?", new String[]{"0"});
                        break;
                }
            }
        };
        if (isUpdateTime) {
            postToWorker(r);
        } else {
            r.run();
        }
    }

    static void removeHistoryIds(final Context context, final ArrayList<Long> ids, boolean isSync) {
        removeHistoryIdsRecord(context, ids, isSync, true);
    }

    /**
     * Works through the ids in list order. The list is read when the task runs, so on the
     * asynchronous path the caller must not change it afterwards. An empty list does nothing.
     */
    static void removeHistoryIdsRecord(final Context context, final ArrayList<Long> ids, final boolean isSync,
                                                 boolean isUpdateTime) {
        final ContentResolver resolver = context.getContentResolver();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int size = ids.size();
                long id;
                Uri uri;
                for (int i = 0; i<size; i++) {
                    id = ids.get(i);
                    // Only the last id uses the caller's isSync URI; every earlier id uses the
                    // non-sync URI. For ids [5, 9] with isSync true, id 5 goes through the false
                    // URI and id 9 through the true one, so whatever isSync triggers happens once
                    // per batch.
                    if (i == size - 1) {
                        // last
                        uri = ScmProvider.buildDirUri("histories", isSync);
                    } else {
                        uri = ScmProvider.buildDirUri("histories", false);
                    }
                    // A row is deleted outright only when it is not in the recent history
                    // (last_time 0). If nothing was deleted, either because the row is still in
                    // the history or because no such id exists, its favorite flag is cleared with
                    // the same URI.
                    if (resolver.delete(uri,
                            "_id=? and last_time=?", new String[] {id + "", "0"}) <= 0) {
                        // update favorite
                        ContentValues values = new ContentValues();
                        values.put("favorites", 0);
                        resolver.update(uri, values, "_id=?", new String[] {id+""});
                    }
                }
            }
        };
        if (isUpdateTime) {
            postToWorker(r);
        } else {
            r.run();
        }
    }

    /**
     * Clears the recent history for one group of item types, using the same type ranges as
     * clearHistoryByTypeRecord. It always runs on the worker thread and has no inline path.
     */
    static void resetLastTime(final Context context, final int type, final boolean isSync) {
        final ContentResolver resolver = context.getContentResolver();
        postToWorker(new Runnable() {
            @Override
            public void run() {
                Uri uri = ScmProvider.buildDirUri("histories", isSync);
                // Rows that are not favorites are removed completely; for these, the history entry
                // is the only reason to keep them.
                switch (type) {
                    case 0:
                        resolver.delete(uri, "favorites=? and item_type<?", new String[]{"0", String.valueOf(512)});
                        break;
                    case 1:
                        resolver.delete(uri, "favorites=? and item_type<=?", new String[]{"0", String.valueOf(512)});
                        break;
                    case 2:
                        resolver.delete(uri, "favorites=? and item_type>=? and item_type<=?",
                                new String[]{"0", String.valueOf(1024), String.valueOf(1072)});
                        break;
                    case 3:
                        resolver.delete(uri, "favorites=? and item_type=?", new String[]{"0", String.valueOf(2048)});
                        break;
                    default:
                        resolver.delete(uri, "favorites=?", new String[]{"0"});
                        break;
                }

                // Favorite rows that were also in the history keep their row and lose only their
                // last_time.
                ContentValues values = new ContentValues();
                values.put("last_time", 0);
                switch (type) {
                    case 0:
                        resolver.update(uri, values, "last_time>? and item_type<?",
                                new String[]{"0", String.valueOf(512)});
                        break;
                    case 1:
                        resolver.update(uri, values, "last_time>? and item_type<=?",
                                new String[]{"0", String.valueOf(512)});
                        break;
                    case 2:
                        resolver.update(uri, values, "last_time>? and item_type>=? and item_type<=?",
                                new String[]{"0", String.valueOf(1024), String.valueOf(1072)});
                        break;
                    case 3:
                        resolver.update(uri, values, "last_time>? and item_type==?",
                                new String[]{"0", String.valueOf(2048)});
                        break;
                    default:
                        resolver.update(uri, values, "last_time>?", new String[]{"0"});
                        break;
                }
            }
        });
    }

    /**
     * Looks only at favorite rows (favorites above 0) with the same url, always through the
     * non-sync URI. On a match it writes the row's last_time into item.lastTime and returns the
     * first row's _id; with no match or a null cursor it returns -1 and leaves the item unchanged.
     */
    static long findHistoryIdByUrl(final Context context, RouteItem item) {
        final ContentResolver resolver = context.getContentResolver();
        // by url
        Cursor cursor = resolver.query(ScmProvider.buildDirUri("histories", false),
                new String[]{"_id", "last_time"},
                "favorites>? and url=?",
                new String[]{"0", item.url}, null);
        long recordId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                item.lastTime = cursor.getLong(cursor.getColumnIndex("last_time"));
            }
            cursor.close();
        }
        return recordId;
    }

    /**
     * Builds a selection that fits the item's type, then returns the _id of the first matching row
     * or -1. Unlike the other two finders, it does not filter on favorites and does not copy
     * last_time back into the item.
     */
    static long findHistoryIdByType(final Context context, RouteItem item) {
        final ContentResolver resolver = context.getContentResolver();
        // by itemType
        String selection = null;
        String[] selectionArgs = null;
        // The branch order matters. Types 1024 to 1026 are caught here first, so the next branch
        // in practice handles 1027 to 1059. An item of type 1025 with toOption1 set is matched by
        // item_type and to_option1, and without it by to_name, with a null toName sent as "".
        if (item.itemType >= 1024
                && item.itemType <= 1026) {
            if (item.toOption1 == null) {
                selection = "item_type=? and to_name=?";
                selectionArgs = new String[]{item.itemType + "", item.toName != null ? item.toName : ""};
            } else {
                selection = "item_type=? and to_option1=?";
                selectionArgs = new String[]{item.itemType + "", item.toOption1};
            }
        } else if (item.itemType > 1024
                && item.itemType <= 1059) {
            selection = "item_type=? and to_id=?";
            selectionArgs = new String[]{item.itemType + "", item.toId };
        } else if (item.itemType == 1072) {
            selection = "item_type=? and url=?";
            selectionArgs = new String[]{item.itemType + "", item.url};
        } else if (item.itemType < 512) {
            selection = "item_type=? and to_name=? and to_latitude_c=? and to_longitude_c=?";
            selectionArgs = new String[]{item.itemType + "", item.toName + "", item.toLatitudeC + "", item.toLongitudeC + ""};
        } else if (item.itemType == 512) {
            // A type-512 row is matched by both end names, so with either name missing there is
            // nothing to compare and -1 is returned without a query.
            if (item.fromName == null
                    || item.toName == null) {
                return -1;
            }
            context.getString(R.string.current_location);
            // An end named as the current location always carries the same name, so it is matched
            // by a coordinate window instead of an exact value. With fromLatitudeC 1000, the
            // bounds are 925 and 1075.
            boolean isFromCurrent = MapUtils.isCurrentLocationName(context, item.fromName);
            boolean isToCurrent = MapUtils.isCurrentLocationName(context, item.toName);
            if (isFromCurrent && !isToCurrent) {
                selection = "item_type=? and from_name=? and from_latitude_c>=? and from_latitude_c<=? and from_longitude_c>=? and from_longitude_c<=? and to_name=?";
                selectionArgs = new String[]{item.itemType + "",
                        item.fromName,
                        (item.fromLatitudeC - 75.0) + "",
                        (item.fromLatitudeC + 75.0) + "",
                        (item.fromLongitudeC - 75.0) + "",
                        (item.fromLongitudeC + 75.0) + "",
                        (item.toName)};
            } else if (!isFromCurrent && isToCurrent) {
                selection = "item_type=? and from_name=? and to_name=? and to_latitude_c>=? and to_latitude_c<=? and to_longitude_c>=? and to_longitude_c<=?";
                selectionArgs = new String[]{item.itemType + "",
                        item.fromName,
                        item.toName,
                        (item.toLatitudeC - 75.0) + "",
                        (item.toLatitudeC + 75.0) + "",
                        (item.toLongitudeC - 75.0) + "",
                        (item.toLongitudeC + 75.0) + ""};
            } else if (isFromCurrent && isToCurrent) {
                selection = "item_type=? and from_name=? and from_latitude_c>=? and from_latitude_c<=? and from_longitude_c>=? and from_longitude_c<=? and to_name=? and to_latitude_c>=? and to_latitude_c<=? and to_longitude_c>=? and to_longitude_c<=?";
                selectionArgs = new String[]{item.itemType + "",
                        item.fromName,
                        (item.fromLatitudeC - 75.0) + "",
                        (item.fromLatitudeC + 75.0) + "",
                        (item.fromLongitudeC - 75.0) + "",
                        (item.fromLongitudeC + 75.0) + "",
                        (item.toName),
                        (item.toLatitudeC - 75.0) + "",
                        (item.toLatitudeC + 75.0) + "",
                        (item.toLongitudeC - 75.0) + "",
                        (item.toLongitudeC + 75.0) + ""};
            } else {
                // When neither end is the current location, the names alone decide the match.
                selection = "item_type=? and from_name=? and to_name=?";
                selectionArgs = new String[]{item.itemType + "",
                        item.fromName,
                        item.toName};
            }
        } else if (item.itemType == 2048) {
            selection = "item_type=? and to_id=?";
            selectionArgs = new String[]{item.itemType + "", item.toId };
        }

        Cursor cursor = resolver.query(ScmProvider.buildDirUri("histories", false),
                new String[]{"_id"},
                selection,
                selectionArgs, null);
        long recordId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                recordId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return recordId;
    }

    /**
     * Finds a favorite row (favorites above 0) of the same item type and the same from/to ends,
     * using the same ±75 coordinate windows as the type-512 branch of findHistoryIdByType. It
     * applies to any item type. On a match it copies last_time into item.lastTime and returns the
     * _id; otherwise it returns -1.
     */
    static long findHistoryIdByLocations(final Context context, RouteItem item) {
        final ContentResolver resolver = context.getContentResolver();
        // by favorites
        String selection;
        String[] selectionArgs;
        context.getString(R.string.current_location);
        boolean isFromCurrent = MapUtils.isCurrentLocationName(context, item.fromName);
        boolean isToCurrent = MapUtils.isCurrentLocationName(context, item.toName);
        if (isFromCurrent && !isToCurrent) {
            selection = "item_type=? and favorites>? and from_name=? and from_latitude_c>=? and from_latitude_c<=? and from_longitude_c>=? and from_longitude_c<=? and to_name=?";
            selectionArgs = new String[] {
                    item.itemType + "",
                    "0",
                    item.fromName,
                    (item.fromLatitudeC - 75.0) + "",
                    (item.fromLatitudeC + 75.0) + "",
                    (item.fromLongitudeC - 75.0) + "",
                    (item.fromLongitudeC + 75.0) + "",
                    (item.toName)};
        } else if (!isFromCurrent && isToCurrent) {
            selection = "item_type=? and favorites>? and from_name=? and to_name=? and to_latitude_c>=? and to_latitude_c<=? and to_longitude_c>=? and to_longitude_c<=?";
            selectionArgs = new String[] {
                    item.itemType + "",
                    "0",
                    item.fromName,
                    item.toName,
                    (item.toLatitudeC - 75.0) + "",
                    (item.toLatitudeC + 75.0) + "",
                    (item.toLongitudeC - 75.0) + "",
                    (item.toLongitudeC + 75.0) + ""};
        } else if (isFromCurrent && isToCurrent) {
            selection = "item_type=? and favorites>? and from_name=? and from_latitude_c>=? and from_latitude_c<=? and from_longitude_c>=? and from_longitude_c<=? and to_name=? and to_latitude_c>=? and to_latitude_c<=? and to_longitude_c>=? and to_longitude_c<=?";
            selectionArgs = new String[] {
                    item.itemType + "",
                    "0",
                    item.fromName,
                    (item.fromLatitudeC - 75.0) + "",
                    (item.fromLatitudeC + 75.0) + "",
                    (item.fromLongitudeC - 75.0) + "",
                    (item.fromLongitudeC + 75.0) + "",
                    (item.toName),
                    (item.toLatitudeC - 75.0) + "",
                    (item.toLatitudeC + 75.0) + "",
                    (item.toLongitudeC - 75.0) + "",
                    (item.toLongitudeC + 75.0) + ""};
        } else {
            selection = "item_type=? and favorites>? and from_name=? and to_name=?";
            selectionArgs = new String[] {
                    item.itemType + "",
                    "0",
                    item.fromName,
                    item.toName};
        }

        Cursor cursor = resolver.query(ScmProvider.buildDirUri("histories", false),
                new String[]{"_id", "last_time"},
                selection,
                selectionArgs, null);
        long recordId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                item.lastTime = cursor.getLong(cursor.getColumnIndex("last_time"));
            }
            cursor.close();
        }

        return recordId;
    }

    /**
     * Every caller gets the same private preferences file, so values written by one screen are
     * seen by the others.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("scm_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Each request method passes a numeric code and an optional parameter map to the API client;
     * results are delivered to the given handler, not returned.
     */
    public void requestEventCategories(Handler handler) {
        apiClient.request(4103, null, handler);
    }

    /**
     * Only non-blank arguments are sent, under the server's key names: searchType goes out as
     * search_cate and max as rows. Values are sent untrimmed, so " 2" stays " 2". With all four
     * blank, the request is sent with an empty map.
     */
    public void requestEvents(Handler handler, String searchType, String searchWord, String page, String max) {
        Map<String, String> map = new HashMap<>();
        if (searchWord != null && searchWord.trim().length() > 0) {
            map.put("search_word", searchWord);
        }
        if (searchType != null && searchType.trim().length() > 0) {
            map.put("search_cate", searchType);
        }
        if (page != null && page.trim().length() > 0) {
            map.put("page", page);
        }
        if (max != null && max.trim().length() > 0) {
            map.put("rows", max);
        }
        apiClient.request(4104, map, handler);
    }

    /**
     * Passes the icon URL and the menu type straight to the client's image loader, so the reply
     * can be matched to the right menu entry.
     */
    public void requestMenuIcon(Handler handler, int type, String iconUrl) {
        apiClient.loadImage(4098, iconUrl, type, handler);
    }

    public void requestMenu(Handler handler) {
        apiClient.request(4097, null, handler);
    }

    public void requestNotice(Handler handler) {
        apiClient.request(4107, null, handler);
    }

    /**
     * A null or blank word sends no request at all, so the handler gets no reply in that case.
     */
    public void requestBusSearch(Handler handler, String searchWord) {
        Map<String, String> map = new HashMap<>();
        if (searchWord != null && searchWord.trim().length() > 0) {
            map.put("search_word", searchWord);
            apiClient.request(4101, map, handler);
        }
    }

    /**
     * Same rule as requestBusSearch: a blank word means no request and no reply.
     */
    public void requestEventSearch(Handler handler, String searchWord) {
        Map<String, String> map = new HashMap<>();
        if (searchWord != null && searchWord.trim().length() > 0) {
            map.put("search_word", searchWord);
            apiClient.request(4102, map, handler);
        }
    }

    /**
     * Sends a fixed search word under its own request code, separate from the free-text bus
     * search.
     */
    public void requestShuttleSearch(Handler handler) {
        Map<String, String> map = new HashMap<>();
        map.put("search_word", "셔틀");
        apiClient.request(4110, map, handler);
    }

    /**
     * A blank word sends no request. A coordinate of exactly 0 is treated as unknown and left out,
     * unlike requestCongnamulCoords, which always sends both.
     */
    public void requestPlaceSearch(Handler handler, String searchWord, double latitude, double longitude) {
        Map<String, String> map = new HashMap<>();
        if (searchWord != null && searchWord.trim().length() > 0) {
            map.put("search_word", searchWord);
            if (latitude != 0) {
                map.put("current_lat_val", latitude +"");
            }
            if (longitude != 0) {
                map.put("current_lon_val", longitude+"");
            }
            // The language tag follows the current locale check, so results come back in Korean or
            // English.
            map.put("lang_type", MapUtils.isKorean() ? "KOR" : "ENG");
            apiClient.request(4099, map, handler);
        }
    }

    /**
     * Both coordinates are always sent, including a value of 0.
     */
    public void requestCongnamulCoords(double latitude, double longitude, Handler handler) {
        Map<String, String> map = new HashMap<>();
        map.put("lat", String.valueOf(latitude));
        map.put("lon", String.valueOf(longitude));
        apiClient.request(4108, map, handler);
    }

    /**
     * tour_seq is put into the map even when it is null.
     */
    public void requestZoneList(Handler handler, String tour_seq) {
        Map<String, String> map = new HashMap<>();
        map.put("tour_seq", tour_seq);
        apiClient.request(4109, map, handler);
    }

    /**
     * GPS and network updates both feed the same listener, each limited to at most one update per
     * 1000 ms and per 1 metre of movement. If the location permission is missing, the
     * SecurityException is printed; the second request is skipped when the first one throws.
     * lastLocation then keeps its value from loadLastLocation.
     */
    public void startLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListener);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any message that was not yet taken, so only the most recent one is delivered.
     */
    public void setPendingMessage(Message pendingMessage) {
        synchronized (pendingMessages) {
            pendingMessages.clear();
            pendingMessages.add(pendingMessage);
        }
    }

    public String getDeviceId() {
        return androidId;
    }

    /**
     * Returns -1 for an unknown or null category, so callers must check before using the value as
     * a drawable id.
     */
    public int getEventIcon(String category) {
        Integer res = eventIcons.get(category);
        return res != null ? res : -1;
    }

    /**
     * Same -1 rule as getEventIcon, here for a string resource id.
     */
    public int getEventCategoryName(String category) {
        Integer res = eventCategoryNames.get(category);
        return res != null ? res : -1;
    }

    /**
     * May be null when no last-known location was found and no update has arrived yet.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Created by a field initializer, so it exists before the constructor body runs and before
     * startLocationUpdates can register it.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A new fix replaces the stored one only when MapUtils.isBetterLocation prefers it, so
            // a worse fix from one provider does not overwrite a better one from the other.
            lastLocation = MapUtils.isBetterLocation(location, lastLocation) ? location : lastLocation;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Returns null, not -1, for a path that has no tag.
     */
    public String getMenuTag(String menuUrl) {
        return menuTags.get(menuUrl);
    }

    /**
     * Returns -1 for a path with no icon.
     */
    public int getMenuIcon(String menuUrl) {
        Integer res = menuIcons.get(menuUrl);
        return res != null ? res : -1;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Gets its location from MapUtils rather than from this model's lastLocation. The first source
     * is tried, then the last-known one. With no location, a toast is shown and the page gets
     * nothing. Otherwise the page's appScript.getLocationFromApp is called with latitude and
     * longitude as quoted strings. Any exception is turned into message 8198 on webHandler, when
     * one is given.
     */
    public void sendLocationToWeb(Context context, WebView webView, Handler webHandler) {
        try {
            Location location = MapUtils.getLastLocation(context);
            if (location == null) {
                location = MapUtils.getLastKnownLocation(context);
            }
            if (location == null) {
                Toast.makeText(context, R.string.not_found_location, Toast.LENGTH_SHORT).show();
            } else {
                Log.i("ScmModel", "my location="+location);
                if (webView != null) {
                    webView.loadUrl("javascript:appScript.getLocationFromApp('"
                            + location.getLatitude()
                            + "','"
                            + location.getLongitude() + "')");
                }
            }
        } catch (Exception e) {
            if (webHandler != null) {
                webHandler.sendEmptyMessage(8198);
            }
        }
    }

    /**
     * If the lookup throws, lastLocation keeps its previous value, which is null on the first call
     * from the constructor.
     */
    public void loadLastLocation(Context context) {
        try {
            lastLocation =  MapUtils.getLastKnownLocation(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes and returns the held message, or returns null when there is none, so each message is
     * handed out at most once.
     */
    public Message takePendingMessage() {
        synchronized (pendingMessages) {
            pendingMessages.size();
            return pendingMessages.size() > 0 ? pendingMessages.remove(0) : null;
        }
    }

    /**
     * One listener serves both providers, so removing it stops the GPS and network updates started
     * by startLocationUpdates.
     */
    public void stopLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.removeUpdates(locationListener);
            manager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
