/*
 * Binds rows of a history or search Cursor to list item views in one of several layouts chosen by
 * viewType. Values 0 and 1 render places, 2 renders route or transit items, and 3 renders events
 * using a separate layout. Each binder reads named columns such as item_type, to_name and
 * last_time, and shows either the icon or a checkbox depending on checkMode. getView keeps the
 * checkbox in step with the hosting ListView's checked positions.
 */
package app.map.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import kr.ac.zenvodor.map.R;
import kr.ac.zenvodor.map.MapUtils;
import kr.ac.zenvodor.map.RouteItem;
import kr.ac.zenvodor.map.ScmApplication;
import kr.ac.zenvodor.map.ScmModel;
import androidx.cursoradapter.widget.CursorAdapter;

public class SearchCursorAdapter extends CursorAdapter {
    /**
     * Fixed at construction; selects both the layout inflated in newView and the binder used in
     * bindView.
     */
    protected int viewType = 0;
    protected ScmModel repository;
    /**
     * When true, rows show a checkbox instead of their icon.
     */
    protected boolean checkMode = false;
    /**
     * One Calendar instance is reused for every date formatted by this adapter.
     */
    protected Calendar calendar;

    public SearchCursorAdapter(Context context, Cursor c, int flags) {
        this(context, c, flags, 0);
    }
    /**
     * The application context must be a ScmApplication or the cast throws; its repository supplies
     * event icons.
     */
    public SearchCursorAdapter(Context context, Cursor c, int flags, int viewType) {
        super(context, c, flags);
        this.viewType = viewType;
        calendar = Calendar.getInstance();
        repository = ((ScmApplication)context.getApplicationContext()).getRepository();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A viewType outside 0 to 3 binds nothing, leaving the inflated layout's default content.
        switch(viewType) {
            case 0:
            case 1:
                bindPlaceView(view, context, cursor);
                break;
            case 2:
                bindItemView(view, context, cursor);
                break;
            case 3:
                bindEventView(view, context, cursor);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        int rid = R.layout.search_list_item;
        if (viewType == 3) {
            rid = R.layout.search_event_list_item;
        }
        return LayoutInflater.from(context).inflate(rid, viewGroup, false);
    }

    /**
     * Recycled rows would otherwise show a stale check state, so it is re-read from the ListView
     * for this position on every call. The inflated layout must contain a view with id check, or
     * this throws.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        if (parent instanceof ListView) {
            ListView listView = (ListView)parent;
            CheckBox checkbox = convertView.findViewById(R.id.check);
            checkbox.setChecked(listView.isItemChecked(position));
        }

        return convertView;
    }

    protected void bindItemView(View view, Context context, Cursor cursor) {
        ImageView iconView = view.findViewById(R.id.icon);
        TextView textView = view.findViewById(R.id.text);
        TextView textSub = view.findViewById(R.id.text_sub);
        TextView rightView = view.findViewById(R.id.right_text);
        CheckBox checkBox = view.findViewById(R.id.check);

        // item_type decides which columns hold the title and subtitle in the branches below.
        int type = cursor.getInt(cursor.getColumnIndex("item_type"));
        int icon = RouteItem.iconResourceForType(type);
        if (icon > 0) {
            iconView.setImageResource(icon);
        } else {
            iconView.setImageDrawable(null);
        }
        iconView.setVisibility(checkMode ? View.INVISIBLE : View.VISIBLE);
        checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);

        // Types 1024 to 1026 use to_name as the title and from_option1 as the subtitle.
        if (type >= 1024 && type <= 1026) {
            textView.setText(cursor.getString(cursor.getColumnIndex("to_name")));
            textView.setTextColor(context.getResources().getColor(R.color.list_text_color));
            String subtext = cursor.getString(cursor.getColumnIndex("from_option1"));
            subtext = MapUtils.nullIfNullString(subtext);
            textSub.setText(subtext);
        } else if (type >= 1056 && type <= 1059) {
            String name = cursor.getString(cursor.getColumnIndex("to_option2"));
            textView.setText(ItemLabels.labelForType(name));
            textView.setTextColor(ItemLabels.colorForType(name));
            String subtext = cursor.getString(cursor.getColumnIndex("to_name"));
            textSub.setText(subtext);
        } else if (type == 1072) {
            String name = cursor.getString(cursor.getColumnIndex("to_option2"));
            String line = cursor.getString(cursor.getColumnIndex("to_name"));
            String direction = cursor.getString(cursor.getColumnIndex("to_sub_name"));
            textView.setText(context.getString(ItemLabels.labelForType(name)) + "-" + direction);
            textView.setTextColor(ItemLabels.colorForType(name));
            textSub.setText(line);
            icon = name != null ? RouteItem.iconResourceForType(ItemLabels.getItemType(name)) : RouteItem.iconResourceForType(1026);
            iconView.setImageResource(icon);
        }
        long time = getLastTime(cursor);
        // A stored time of 0 shows an empty right-hand text rather than a formatted date.
        rightView.setText(time == 0 ? "" : MapUtils.formatDate(context, calendar, time));
    }

    /**
     * Type 512 shows "from" and "to" names through a format string; types below 512 show to_name
     * followed by to_option1 when present and pick a facility icon from to_option2; all other
     * types show to_name only.
     */
    protected void bindPlaceView(View view, Context context, Cursor cursor) {
        ImageView iconView = view.findViewById(R.id.icon);
        TextView textView = view.findViewById(R.id.text);
        TextView rightView = view.findViewById(R.id.right_text);
        CheckBox checkBox = view.findViewById(R.id.check);

        int type = cursor.getInt(cursor.getColumnIndex("item_type"));
        iconView.setVisibility(checkMode ? View.INVISIBLE : View.VISIBLE);
        checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
        int icon = -1;
        String name = null;
        if (type == 512) {
            name = context.getString(R.string.from_place_to_place,
                    cursor.getString(cursor.getColumnIndex("from_name")),
                    cursor.getString(cursor.getColumnIndex("to_name")));
        } else if (type < 512) {
            name = cursor.getString(cursor.getColumnIndex("to_name"));
            String vilDong = cursor.getString(cursor.getColumnIndex("to_option1"));
            vilDong = MapUtils.nullIfNullString(vilDong);
            if (vilDong != null && !vilDong.isEmpty()) {
                name += context.getString(R.string.vil_dong, vilDong);
            }
            String code = cursor.getString(cursor.getColumnIndex("to_option2"));
            code = MapUtils.nullIfNullString(code);
            icon = SearchItem.facilityIconRes(code);
        } else {
            name = cursor.getString(cursor.getColumnIndex("to_name"));
        }

        textView.setText(name);

        // An icon of -1 means no facility icon was found; the row then falls back to the icon for
        // item_type, and clears the image when that is not positive. For example code "4" picks
        // the restaurant icon, while a null code gives -1 and takes the fallback.
        if (icon > -1) {
            iconView.setImageResource(icon);
        } else {
            icon = RouteItem.iconResourceForType(type);
            if (icon > 0) {
                iconView.setImageResource(icon);
            } else {
                iconView.setImageDrawable(null);
            }
        }

        long time = getLastTime(cursor);
        rightView.setText(time == 0 ? "" : MapUtils.formatDate(context, calendar, time));
    }

    /**
     * The last_time column must exist; subclasses can override this to read the time elsewhere.
     */
    protected long getLastTime(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("last_time"));
    }

    protected void bindEventView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.text);
        TextView address = view.findViewById(R.id.text2);
        TextView date = view.findViewById(R.id.text3);
        ImageView pin = view.findViewById(R.id.icon);
        CheckBox cb = view.findViewById(R.id.check);
        // Event rows never hide their pin icon in check mode; only the checkbox toggles.
        cb.setVisibility(checkMode ? View.VISIBLE : View.GONE);

        String id = cursor.getString(cursor.getColumnIndex("to_sub_id"));
        if (id != null) {
            // A value above -1 is treated as a drawable resource and placed left of the title; -1
            // removes it.
            int icon = repository.getEventIcon(id);
            if (icon > -1) {
                title.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(icon), null, null, null);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
        title.setText(cursor.getString(cursor.getColumnIndex("to_name")));
        String timeText = cursor.getString(cursor.getColumnIndex("to_sub_name"));
        // to_sub_name is shown as the date line, with the no_place string when that column is
        // null.
        date.setText(timeText != null ? timeText : context.getString(R.string.no_place));
        address.setText(cursor.getString(cursor.getColumnIndex("to_option1")) + " ~ " + cursor.getString(cursor.getColumnIndex("to_option2")));
        pin.setImageResource(R.drawable.list_pin_icon);
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Only rows bound after this call reflect the new mode; rows already on screen keep their
     * current visibility until rebound.
     */
    public void setCheckMode(boolean isCheckMode) {
        this.checkMode = isCheckMode;
    }
}
