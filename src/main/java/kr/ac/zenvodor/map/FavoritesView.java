/*
 * Shows a FavoritesAdapter's rows in a ListView, switching between an empty message and the list
 * with its bottom bar according to the adapter's row count. onFinishInflate finds the child views
 * and routes all four buttons to onClick. setAdapter and onAttachedToWindow register a
 * FavoritesDataObserver whose callbacks rerun updateVisibility, and onDetachedFromWindow
 * unregisters it. The edit button toggles a multiple-choice mode. In that mode, after a
 * confirmation dialog, the checked row ids or the adapter's view type are passed to ScmModel. The
 * edit flag is carried across instance state saves by SavedState.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import app.map.ui.FavoritesAdapter;

import java.util.ArrayList;

public class FavoritesView extends RelativeLayout implements View.OnClickListener {

    /**
     * True while the list is in multiple-choice delete mode; applyEditMode keeps the adapter's
     * check mode and the list's choice mode in step with it.
     */
    private boolean editMode;

    /**
     * View type of the current adapter, or -1 when there is none; delete-all passes it to
     * ScmModel.clearHistoryByType.
     */
    private int selectedId = -1;

    private TextView emptyText;

    private ListView list;

    private FrameLayout bottomLayout;

    private Button editButton;

    private LinearLayout editLayout;

    private FavoritesAdapter adapter;

    /**
     * Receives row clicks only outside edit mode.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Created while attached once an adapter exists; setAdapter moves it from the old adapter to
     * the new one, and detaching unregisters and drops it.
     */
    private FavoritesDataObserver observer;

    public FavoritesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the child views found by onFinishInflate. An absent or empty adapter shows only the
     * empty text and leaves edit mode without an adapter refresh, since no rows remain to redraw;
     * any rows show the list and the bottom bar instead.
     */
    private void updateVisibility() {
        if (adapter == null || adapter.getCount() == 0) {
            if (editMode) {
                applyEditMode(false, false);
            }
            emptyText.setVisibility(VISIBLE);
            bottomLayout.setVisibility(GONE);
            list.setVisibility(GONE);
        } else {
            emptyText.setVisibility(GONE);
            bottomLayout.setVisibility(VISIBLE);
            list.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the flag, swaps the edit button for the delete/cancel bar and sets the list's choice
     * mode. Leaving edit mode also clears checked rows, so the next edit session starts with none
     * selected. refresh decides whether the adapter redraws its rows after its check mode changes.
     */
    private void applyEditMode(final boolean enable, final boolean refresh) {
        editMode = enable;
        if (enable) {
            editButton.setVisibility(GONE);
            editLayout.setVisibility(VISIBLE);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            editButton.setVisibility(VISIBLE);
            editLayout.setVisibility(GONE);
            list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            list.clearChoices();
        }
        if (adapter != null) {
            adapter.setCheckMode(enable);
            if (refresh) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always asks the adapter to redraw; used by the button toggles and by state restore.
     */
    private void setEditModeEnabled(final boolean enable) {
        applyEditMode(enable, true);
    }

    public ListView getList() {
        return list;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (observer == null && adapter != null) {
            observer = new FavoritesDataObserver();
            adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the clicked view's id; btn_edit toggles edit mode, while btn_cancel only
        // leaves it.
        switch (v.getId()) {
            case R.id.btn_edit:
                setEditModeEnabled(!editMode);
                break;
            case R.id.btn_delete_selected:
                // Ids of the checked rows, copied into a final list that the dialog listener can
                // capture; for example, checked ids {3, 7} become [3, 7].
                long[] ids = list.getCheckedItemIds();
                if (ids != null && ids.length > 0) {
                    final ArrayList<Long> longList = new ArrayList<Long>();
                    for (int i = 0; i < ids.length; i++) {
                        longList.add(ids[i]);
                    }
                    new Builder(getContext()).setMessage(R.string.alert_delete_selected_favorites).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface arg0, final int arg1) {
                            // ScmModel is called only when the dialog's delete button is pressed.
                            ScmModel.removeHistoryIds(getContext(), longList, true);
                        }
                    }).show();
                } else {
                    // With nothing checked, a notice replaces the confirmation.
                    new Builder(getContext()).setMessage(R.string.no_selected_item).setPositiveButton(android.R.string.ok, null).show();
                }
                break;
            case R.id.btn_delete_all:
                new Builder(getContext()).setMessage(R.string.alert_delete_all_favorites).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface arg0, final int arg1) {
                        // selectedId is read when the button is pressed, not when the dialog
                        // opens.
                        ScmModel.clearHistoryByType(getContext(), selectedId, true);
                    }
                }).show();
                break;
            case R.id.btn_cancel:
                setEditModeEnabled(false);
                break;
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
     * The view starts in the empty state until setAdapter calls updateVisibility. editButton and
     * editLayout are looked up inside bottomLayout, and any adapter assigned before inflation is
     * handed to the list here with check mode off.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyText = findViewById(R.id.empty_text);
        list = findViewById(R.id.favorites_list);
        bottomLayout = findViewById(R.id.bottom);
        editButton = bottomLayout.findViewById(R.id.btn_edit);
        editLayout = bottomLayout.findViewById(R.id.edit_layout);
        editButton.setOnClickListener(this);
        editLayout.findViewById(R.id.btn_delete_selected).setOnClickListener(this);
        editLayout.findViewById(R.id.btn_delete_all).setOnClickListener(this);
        editLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
        emptyText.setVisibility(VISIBLE);
        bottomLayout.setVisibility(GONE);
        list.setVisibility(GONE);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // In multiple-choice mode the list toggles the row's checked state itself;
                // redrawing lets the adapter show the new check marks.
                if (editMode) {
                    adapter.notifyDataSetChanged();
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        list.setAdapter(adapter);
        if (adapter != null) {
            adapter.setCheckMode(false);
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState; re-applying the flag restores
        // the buttons, the choice mode and the adapter's check mode.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setEditModeEnabled(savedState.editMode);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.editMode = editMode;
        return savedState;
    }

    /**
     * Unregisters from the old adapter before swapping so that it stops driving this view, and
     * matches the new adapter's check mode to editMode. It then recomputes selectedId and
     * visibility.
     */
    public void setAdapter(final FavoritesAdapter adapter) {
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.setCheckMode(editMode);
            // An adapter set while attached gets the observer onAttachedToWindow would have made.
            if (observer == null && isAttachedToWindow()) {
                observer = new FavoritesDataObserver();
            }
            if (observer != null) {
                this.adapter.registerDataSetObserver(observer);
            }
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
     * Both change and invalidation rerun updateVisibility, so a list emptied by a delete switches
     * to the empty text and leaves edit mode.
     */
    private class FavoritesDataObserver extends DataSetObserver {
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

    /**
     * Carries editMode across instance state saves, stored after the parent's own state.
     */
    static class SavedState extends BaseSavedState {

        boolean editMode;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            // Read as a Boolean value, in the same order writeToParcel wrote it, after the super
            // state.
            editMode = (Boolean) in.readValue(null);
        }

        /**
         * Rebuilds the state from a Parcel, as Parcelable requires.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        @Override
        public String toString() {
            return "FavoritesView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " editMode=" + editMode + "}";
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(editMode);
        }

    }

}
