package app.map.ui;

import android.content.Context;
import android.database.Cursor;

/**
 * The favorites lists' adapter: the rows of SearchCursorAdapter, dated by when they were made
 * favorites.
 */
public class FavoritesAdapter extends SearchCursorAdapter {

    public FavoritesAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public FavoritesAdapter(Context context, Cursor c, int flags, int viewType) {
        super(context, c, flags, viewType);
    }

    @Override
    protected long getLastTime(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("favorites"));
    }
}
