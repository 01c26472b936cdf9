/*
 * Provides a search bar that subclasses share: a search on the keyboard swaps the body content for
 * a result list, and clearing the query swaps it back. onCreateView inflates the search layout and
 * registers this fragment as the listener for clicks, text changes, editor actions and list item
 * clicks. It then sets the first visibility from the input's current text. updateSearchState is
 * the one switch between the two modes, and onSearch and onItemClick are empty hooks for
 * subclasses. The view fields stay null until onCreateView runs, so the state methods must only
 * run after it.
 */
package kr.ac.zenvodor.map;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class BaseSearchFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	// search
	protected LinearLayout searchBar;
	protected FrameLayout bodyContent;
	protected ListView searchList;
	protected TextView noResultView;
	protected EditText searchInput;
	protected ImageView menuButton, leftIcon, cancelButton;

	// query
	public void onSearch(String query) {
	}

	// search no
	protected void updateNoResultView(boolean show) {
		// Showing the no-result message only takes effect while the result list is visible, so it
		// never appears over the body content.
		if (show) {
			if (searchList.getVisibility() == View.VISIBLE) {
				noResultView.setVisibility(View.VISIBLE);
			}
		} else {
			noResultView.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-blank query enters search mode, and null, empty or whitespace-only text leaves it. For
	 * example, "  " trims to empty and brings back the body content and the menu button.
	 */
	protected void updateSearchState(String search) {
		if (search != null && !search.trim().isEmpty()) {
			// SHOW SEARCH, HIDE CONTENT, HIDE MENU, SHOW CANCEL
			searchList.setVisibility(View.VISIBLE);
			bodyContent.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			// onSearch(null) fires only when leaving a visible result list, so subclasses reset
			// their results once rather than on every empty keystroke.
			if (searchList.getVisibility() == View.VISIBLE) {
				onSearch(null);
			}
			// HIDE SEARCH, SHOW CONTENT, SHOW MENU, HIDE CANCEL, HIDE NO
			searchList.setVisibility(View.GONE);
			bodyContent.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			updateNoResultView(false);
		}
	}

	@Override
	public boolean handleBackPressed() {
		// Back is consumed only while searching with text in the field: it clears the field, and
		// onTextChanged then returns to content mode. With no list or an empty field it returns
		// false so the host handles back.
		if (searchList != null && searchList.getVisibility() == View.VISIBLE) {
			if (searchInput != null && !searchInput.getText().toString().isEmpty()) {
				searchInput.setText("");
				return true;
			}
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.search_view, container, false);
		searchBar = root.findViewById(R.id.searchbar_in);

		bodyContent = root.findViewById(R.id.body_content);

		searchList = root.findViewById(R.id.search_list);
		searchList.setOnItemClickListener(this);

		noResultView = root.findViewById(R.id.search_no);

		menuButton = searchBar.findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(this);

		cancelButton = searchBar.findViewById(R.id.search_cancel);
		cancelButton.setOnClickListener(this);

		searchInput = searchBar.findViewById(R.id.search_input);
		searchInput.addTextChangedListener(this);
		searchInput.setOnEditorActionListener(this);

		leftIcon = searchBar.findViewById(R.id.left_icon);
		leftIcon.setImageResource(R.drawable.common_back_blue_btn);
		leftIcon.setOnClickListener(this);

		// Sets the starting mode from whatever text the input already holds, so the list and the
		// body start out consistent.
		updateSearchState(searchInput.getText().toString());

		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_menu:
				// The handler can be null, for example when no parent passed one through
				// setHandler or after onDestroy cleared it.
				if (handler != null) {
					// notify the host that the menu button was pressed
					handler.sendEmptyMessage(8196);
				}
				break;

			case R.id.search_cancel:
			case R.id.left_icon:
				String searchText = searchInput.getText().toString().trim().trim();
				// Back with an empty query leaves through getParentFragmentManager().popBackStack() and hides the keyboard. Cancel,
				// or back with text, only clears the field.
				if (v.getId() == R.id.left_icon && searchText.isEmpty()) {
					getParentFragmentManager().popBackStack();
					MapUtils.hideKeyboard(searchInput.getContext(), searchInput);
				} else {
					searchInput.setText("");
				}
				break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		String search = text == null ? "" : text.toString().trim();
		// Only an empty result changes the mode here; typing text does not enter search mode,
		// which happens only on the keyboard's search action.
		if (search.isEmpty()) {
			updateSearchState(search);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The literal "search" only forces the result list to show; the real trimmed query goes
		// to onSearch. Returning false lets default editor handling continue.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			MapUtils.hideKeyboard(getContext(), v);
			updateSearchState("search");
			onSearch(v.getText().toString().trim());
		}
		return false;
	}

	/**
	 * Empty hook; subclasses override it to react to a tapped search result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
