/*
 * Creates a WebView in code as the whole content, turns on JavaScript and loads the "url" extra.
 * The progress indicator shows from the start and is hidden by the chrome client once the page
 * reports 100 percent. Every action-bar item closes the screen.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows the "url" extra in a WebView, titled with the "title" extra. Links open in the same view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		setContentView(webview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// With no extras, or no "url" among them, nothing is loaded and the title stays unset.
		String url = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			getSupportActionBar().setTitle(extras.getString("title"));
		}

		setSupportProgressBarIndeterminateVisibility(true);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// hide the progress indicator once the page has loaded
				if (progress == 100) {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		});
		// A plain WebViewClient is enough to make the WebView load tapped links itself.
		webview.setWebViewClient(new WebViewClient());

		if (url != null) {
			webview.loadUrl(url);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
}
