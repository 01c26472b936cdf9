/*
 * Shows one web page inside a WebView under an action bar, with the title and url taken from
 * intent extras. Back navigation steps through the WebView history before it closes the activity,
 * and the action bar's left icon uses the same path. Pages can call moveNextPage through the
 * JavaScript object "scm". That call either loads the url in this WebView or hands it to
 * MapUtils.openUrl.
 */
package kr.ac.zenvodor.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.map.ui.ChromeClient;
import app.map.ui.PageWebViewClient;

public class SettingWebActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		// Back first steps through page history; the activity closes only when the WebView has no
		// earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_web_main);
		
		Intent i = getIntent();
		String title = "";
		String url = "";
		if (i != null) {
			title = i.getStringExtra("title");
			url = i.getStringExtra("url");
		}
		
		findViewById(R.id.main_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		
		LinearLayout actionbar = findViewById(R.id.actionbar);
		((TextView) actionbar.findViewById(R.id.text)).setText(title);
		
		ImageView leftIcon = actionbar.findViewById(R.id.left_icon);
		leftIcon.setVisibility(View.VISIBLE);
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// webView  
		webView = findViewById(R.id.webview);
		MapUtils.setupWebView(webView, getApplicationContext());
		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new ChromeClient());
		webView.addJavascriptInterface(new ScmJsInterface(this), "scm");
		
		// A null or empty url, as when the extra is missing, leaves the WebView blank.
		if (url != null && !url.isEmpty()) {
			webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removing the WebView from its parent and its child views before destroy lets it release
		// its resources once the activity is gone.
		if(webView != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
	}

	private class ScmJsInterface extends BaseWebFunction {
		public ScmJsInterface(Context context) {
			super(context);
		}

		@JavascriptInterface
		@Override
		public void moveNextPage(String title, String option, final String url, final String target) {
			super.moveNextPage(title, option, url, target);

			// JavaScript interface methods are called off the UI thread, so the WebView work is
			// posted to run on it.
			webView.post(new Runnable() {
				@Override
				public void run() {
					// A target of "n", in any letter case, loads the url into this WebView after
					// making it absolute. A null or any other target passes the url as given to
					// MapUtils.openUrl.
					if (target != null && target.toLowerCase().equals("n")) {
						if (webView != null) {
							webView.loadUrl(MapUtils.toAbsoluteUrl(url));
						}
					}
					else {
						MapUtils.openUrl(context, url);
					}
				}
			});
		}
	}

}
