/*
 * Stores history rows in an SQLite table and serves them through content URIs of one or two path
 * segments. Each operation parses its URI with UriSelection into a table name and a WHERE clause,
 * then runs it on the database opened by DatabaseHelper. After writes that succeed, it calls
 * notifyChange, which honours the notify query parameter that buildItemUri and buildDirUri put on
 * the URI. query attaches the request URI to the returned cursor, so observers of that URI learn
 * of later changes.
 */
package kr.ac.zenvodor.map;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class ScmProvider extends ContentProvider {

    /**
     * UriMatcher codes for the collection URI and for a single row addressed by numeric id.
     */
    private static final int ID_HISTORY = 1;

    private static final int ID_HISTORY_ITEM = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // # matches one numeric path segment, so histories/12 matches and histories/abc does not.
        uriMatcher.addURI("kr.ac.zenvodor.map", "histories", ID_HISTORY);
        uriMatcher.addURI("kr.ac.zenvodor.map", "histories/#", ID_HISTORY_ITEM);
    }

    /**
     * The notify query parameter travels with the URI and is read back by notifyChange.
     */
    static Uri buildItemUri(final String tableName, final long id, final boolean notify) {
        return Uri.parse("content://kr.ac.zenvodor.map/" + tableName + "/" + id + "?notify=" + notify);
    }

    /**
     * Collection URI; its notify flag is read back the same way as for item URIs.
     */
    static Uri buildDirUri(final String tableName, final boolean notify) {
        return Uri.parse("content://kr.ac.zenvodor.map/" + tableName + "?notify=" + notify);
    }

    private DatabaseHelper databaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(final Context context) {
            // Schema version 4; a lower stored version triggers onUpgrade.
            super(context, "scm.db", null, 4);
            this.context = context;
        }

        private void createTables(final SQLiteDatabase db) {
            // Each endpoint has an id, a name, a sub id and sub name, two option texts and two
            // latitude/longitude pairs; last_time and favorites default to 0.
            db.execSQL("CREATE TABLE histories " + "(_id INTEGER PRIMARY KEY," + "item_type INTEGER DEFAULT 0," + "from_id TEXT," + "from_name TEXT," + "from_sub_id TEXT," + "from_sub_name TEXT," + "from_option1 TEXT,"
                    + "from_option2 TEXT," + "from_latitude REAL," + "from_longitude REAL," + "from_latitude_c REAL," + "from_longitude_c REAL," + "to_id TEXT," + "to_name TEXT," + "to_sub_id TEXT," + "to_sub_name TEXT,"
                    + "to_option1 TEXT," + "to_option2 TEXT," + "to_latitude REAL," + "to_longitude REAL," + "to_latitude_c REAL," + "to_longitude_c REAL," + "last_time INTEGER DEFAULT 0," + "favorites INTEGER DEFAULT 0,"
                    + "url TEXT" + ");");
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Upgrading drops the table and recreates it, so every stored row is lost.
            if (oldVersion == newVersion) {
                return;
            }
            db.execSQL("DROP TABLE IF EXISTS histories");
            onCreate(db);
        }
    }

    /**
     * Turns a content URI plus an optional caller selection into the table and the WHERE clause to
     * run.
     */
    static class UriSelection {

        public final String table;

        public final String selection;

        public final String[] selectionArgs;

        /**
         * Accepts only one-segment collection URIs; insert and bulkInsert use it because they
         * address no single row.
         */
        UriSelection(final Uri uri) {
            if (uri.getPathSegments().size() != 1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            table = uri.getPathSegments().get(0);
            selection = null;
            selectionArgs = null;
        }

        /**
         * One segment passes the caller's selection through; two segments select by id and reject
         * any caller WHERE clause; any other length throws.
         */
        UriSelection(final Uri uri, final String selection, final String[] selectionArgs) {
            if (uri.getPathSegments().size() == 1) {
                table = uri.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else if (uri.getPathSegments().size() == 2) {
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }

                table = uri.getPathSegments().get(0);
                // For example, histories/5 gives "_id=5"; two-segment URIs that the matcher does
                // not know get a null selection.
                this.selection = getIdColumn(uri) != null ? getIdColumn(uri) + "=" + ContentUris.parseId(uri) : null;
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        String getIdColumn(final Uri uri) {
            switch (uriMatcher.match(uri)) {
                case ID_HISTORY_ITEM:
                    return "_id";
                default:
                    return null;
            }
        }
    }

    /**
     * A missing parameter counts as true; only the exact text true notifies, so notify=false or
     * notify=1 suppresses the notification.
     */
    private void notifyChange(final Uri uri) {
        String notify = uri.getQueryParameter("notify");
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Runs all inserts in one transaction. The first failed insert returns 0 before the
     * transaction is marked successful, so endTransaction rolls back the whole batch and nothing
     * is notified. An empty array commits, notifies and returns 0.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] valuesList) {
        UriSelection us = new UriSelection(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (final ContentValues values : valuesList) {
                long id = db.insert(us.table, null, values);
                if (id < 0) {
                    return 0;
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyChange(uri);
        return valuesList.length;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        UriSelection us = new UriSelection(uri, selection, selectionArgs);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numRows = db.delete(us.table, us.selection, us.selectionArgs);
        // Observers hear only of deletes that removed rows.
        if (numRows > 0) {
            notifyChange(uri);
        }
        return numRows;
    }

    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ID_HISTORY:
                return "vnd.android.cursor.dir/histories";
            case ID_HISTORY_ITEM:
                return "vnd.android.cursor.item/histories";
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        UriSelection us = new UriSelection(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id = db.insert(us.table, null, values);
        if (id < 0) {
            return null;
        } else {
            // Appending the id keeps the URI's query, so the notify flag still governs the
            // notification on the item URI.
            Uri returnUri = ContentUris.withAppendedId(uri, id);
            notifyChange(returnUri);
            return returnUri;
        }
    }

    @Override
    public boolean onCreate() {
        // The database is opened only on the first getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        UriSelection us = new UriSelection(uri, selection, selectionArgs);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(us.table);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor result = qb.query(db, projection, us.selection, us.selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so notifications on that URI mark the cursor's data
        // as changed.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        UriSelection us = new UriSelection(uri, selection, selectionArgs);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numRows = db.update(us.table, values, us.selection, us.selectionArgs);
        // Notifies only when some row changed.
        if (numRows > 0) {
            notifyChange(uri);
        }
        return numRows;
    }

}
