/*
 * Lays out tab headers and content panes, pairing the header at each index in the tab container
 * with the content child at the same index. onFinishInflate tags each header with its index and
 * listens for its clicks, hides the panes that have a header, and then shows the first tab through
 * setCurrentTab. setCurrentTab deselects and hides the previous pair, then selects and shows the
 * new one, and the listener can veto a switch. SavedState carries the selected index across
 * instance-state save and restore.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 탭뷰
 */
public class TabView extends LinearLayout implements View.OnClickListener {

	private LinearLayout tabLayout;
	private FrameLayout contentLayout;
	private OnSelectTabListener selectListener;
	/**
	 * Index of the selected tab; it starts at 0, so the first tab is shown after inflation.
	 */
	private int currentTab = 0;

	public int getCurrentTab() {
		return currentTab;
	}

	public interface OnSelectTabListener {
		/**
		 * @param index
		 * @return 선택동작중단 여부
		 */
		public boolean onSelectTab(int index);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		Object tagObject = v.getTag();
		// Only the headers tagged in onFinishInflate carry an Integer tag; clicks from any other
		// view are ignored.
		if (tagObject instanceof Integer) {
			setCurrentTab(((Integer) tagObject).intValue());
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tabLayout = findViewById(R.id.tab);
		contentLayout = findViewById(R.id.tab_content);

		int tabCount = tabLayout.getChildCount();
		int contentCount = contentLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View tabChild = tabLayout.getChildAt(i);
			tabChild.setTag(Integer.valueOf(i));
			tabChild.setOnClickListener(this);

			// Content panes beyond the header count keep their visibility, and headers without a
			// pane still get a click listener.
			if (i < contentCount) {
				contentLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
		// Shows the starting tab. Because currentTab is also the previous index here, that same
		// pair is first deselected and hidden, then selected and shown.
		setCurrentTab(this.currentTab);
	}

	//----------------------------------
	// SavedState 저장
	//----------------------------------
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the SavedState built by onSaveInstanceState. The super state is restored first,
		// then the saved index is applied through setCurrentTab, which also consults the listener.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		setCurrentTab(savedState.selectedIndex);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.selectedIndex = this.currentTab;
		return savedState;
	}

	/**
	 * 탭지정
	 *
	 * @param index
	 */
	public void setCurrentTab(int index) {
		// Out-of-range indexes are ignored; for example, index 3 with three headers returns
		// without changing anything.
		if (index < 0) {
			return;
		}

		int tabCount = tabLayout.getChildCount();
		if (index >= tabCount) {
			return;
		}

		if (tabLayout == null) {
			this.currentTab = index;
			return;
		}

		// A listener that returns true vetoes the change, so currentTab and the visible pane stay
		// as they were.
		if (selectListener != null && selectListener.onSelectTab(index)) {
			return;
		}

		int prevTabIndex = this.currentTab;
		this.currentTab = index;

		// The previous pair is cleared before the new one is shown, so selecting the current tab
		// again leaves it selected and visible.
		View prevTabChild = tabLayout.getChildAt(prevTabIndex);
		if (prevTabChild != null) {
			prevTabChild.setSelected(false);
		}
		View prevContentChild = contentLayout.getChildAt(prevTabIndex);
		if (prevContentChild != null) {
			prevContentChild.setVisibility(View.GONE);
		}

		View tabChild = tabLayout.getChildAt(index);
		if (tabChild != null) {
			tabChild.setSelected(true);
		}
		View contentChild = contentLayout.getChildAt(index);
		if (contentChild != null) {
			contentChild.setVisibility(View.VISIBLE);
		}
	}

	public void setOnSelectTabListener(OnSelectTabListener listener) {
		this.selectListener = listener;
	}

	// ====================================== 저장클래스 ======================================

	static class SavedState extends BaseSavedState {
		int selectedIndex;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them: the super state first,
		 * then the index.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.selectedIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.selectedIndex);
		}

		@Override
		public String toString() {
			return "TabView.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " selectedIndex=" + this.selectedIndex
					+ "}";
		}

		/**
		 * Parcelable requires this creator so the platform can rebuild a SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
