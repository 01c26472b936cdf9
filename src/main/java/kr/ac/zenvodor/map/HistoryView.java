/*
 * Shows a SearchCursorAdapter's rows in a ListView, or an empty message when there are none. A
 * delete button, after confirmation, passes the adapter's view type to ScmModel.resetLastTime.
 * setAdapter and onAttachedToWindow register a HistoryDataObserver that reruns updateVisibility on
 * data changes, and onDetachedFromWindow unregisters it.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import app.map.ui.SearchCursorAdapter;

public class HistoryView extends RelativeLayout {

    private TextView emptyText;

    private Button deleteButton;

    private ListView list;

    private SearchCursorAdapter adapter;

    private OnItemClickListener itemClickListener;

    private HistoryDataObserver observer;

    /**
     * View type of the current adapter, or -1 when there is none; passed to
     * ScmModel.resetLastTime.
     */
    private int selectedId = -1;

    public HistoryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the views found by onFinishInflate; an absent or empty adapter hides the list and the
     * delete button.
     */
    private void updateVisibility() {
        if (adapter == null || adapter.getCount() == 0) {
            emptyText.setVisibility(VISIBLE);
            deleteButton.setVisibility(GONE);
            list.setVisibility(GONE);
        } else {
            emptyText.setVisibility(GONE);
            deleteButton.setVisibility(VISIBLE);
            list.setVisibility(VISIBLE);
        }
    }

    /**
     * The reset runs only from the dialog's delete button and reads selectedId at that moment; a
     * second dialog then reports completion.
     */
    private void confirmDeleteAll() {
        new Builder(getContext()).setMessage(R.string.alert_delete_all_history).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, final int arg1) {
                ScmModel.resetLastTime(getContext(), selectedId, true);
                new Builder(getContext()).setMessage(R.string.alert_completed).show();
            }
        }).show();
    }

    public ListView getList() {
        return list;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when an adapter exists; setAdapter covers one that is set later.
        if (observer == null && adapter != null) {
            observer = new HistoryDataObserver();
            adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (observer != null) {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
            observer = null;
        }
    }

    /**
     * The view starts in the empty state until setAdapter runs updateVisibility; row clicks go to
     * itemClickListener only when one is set.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyText = findViewById(R.id.empty_text);
        deleteButton = findViewById(R.id.btn_delete);
        list = findViewById(R.id.history_list);
        emptyText.setVisibility(VISIBLE);
        deleteButton.setVisibility(GONE);
        list.setVisibility(GONE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmDeleteAll();
            }
        });
    }

    /**
     * Unregisters from the old adapter before swapping; with a null adapter the observer stays
     * unregistered until another adapter arrives.
     */
    public void setAdapter(final SearchCursorAdapter adapter) {
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // An adapter set while attached gets the observer onAttachedToWindow would have made.
        if (this.adapter != null && observer == null && isAttachedToWindow()) {
            observer = new HistoryDataObserver();
        }
        if (this.adapter != null && observer != null) {
            this.adapter.registerDataSetObserver(observer);
        }
        if (list != null) {
            list.setAdapter(adapter);
        }
        selectedId = adapter != null ? adapter.getViewType() : -1;
        updateVisibility();
    }

    public void setOnItemClickListener(final OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Keeps the empty text and the delete button in step with the adapter's row count.
     */
    private class HistoryDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            updateVisibility();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateVisibility();
        }
    }

}
