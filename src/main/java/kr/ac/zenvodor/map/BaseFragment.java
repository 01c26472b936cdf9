package kr.ac.zenvodor.map;

import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Holds the shared repository, a message handler handed down to child fragments, and a WebView
 * that destroyWebView tears down.
 */
public abstract class BaseFragment extends Fragment {

	protected ScmModel repository;
	protected WebView webView;

	/**
	 * create sub fragment with animation
	 *
	 * @param fragment new fragment
	 * @param tagName tag name
	 * @param args arguments
	 */
	public void pushFragment(Fragment fragment, String tagName, Bundle args) {
		pushFragmentAnimated(fragment, tagName, args, true);
	}

	/**
	 * create sub fragment, optionally animated
	 *
	 * @param fragment new fragment
	 * @param tagName tag name
	 * @param arg arguments
	 * @param animate indicate the fragment is animated
	 */
	public void pushFragmentAnimated(Fragment fragment, String tagName, Bundle arg, boolean animate) {
		fragment.setArguments(arg);

		// Child fragments share this fragment's handler, so their messages reach the same
		// receiver.
		if (fragment instanceof BaseFragment) {
			((BaseFragment) fragment).setHandler(this.handler);
		}

		(animate ? getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down) : getParentFragmentManager().beginTransaction())
				.add(R.id.content_main, fragment, tagName)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Same teardown as SettingWebActivity: detach from the parent, clear child views, destroy.
	 * Null is ignored.
	 */
	public void destroyWebView(WebView webView) {
		if(webView != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
	}

	//return true: 현재 Fragment에서 BackButton 클릭 처리함.
	public boolean handleBackPressed() {
		// By default the back press is not consumed; subclasses return true when they handled it.
		return false;
	}

	//Messeage handler
	protected Handler handler;

	public void setHandler(Handler handler) {
		this.handler= handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		repository = ((ScmApplication)getActivity().getApplication()).getRepository();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler is cleared before the WebView is destroyed, so this fragment sends no more
		// messages through it.
		handler = null;

		destroyWebView(webView);
	}
}
