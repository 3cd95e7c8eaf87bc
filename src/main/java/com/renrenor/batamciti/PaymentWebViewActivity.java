/*
 * Opens a given URL in a JavaScript-enabled WebView that fills the screen, with the page title
 * taken from the extras. The title bar shows loading progress, and mailto links are passed to
 * another app. When a page finishes loading at the payment-done address, the class sets
 * MainActivity.ORDER_COMPLETED, returns RESULT_OK and closes.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;

@SuppressLint("SetJavaScriptEnabled")
public class PaymentWebViewActivity extends SherlockActivity {

	protected String mUrl;
	private static String PAYMENT_DONE_URL = "http://www.tour-booking.example/svc2/payment_done";

	Handler mHandler = new Handler();

	Runnable mProgressRunner = new Runnable() {
		public void run() {
			// help to track progress
			int curProgress = mProgress * 100;
			setSupportProgress(curProgress);
			if (mProgress < 100) {
				// come back in a little bit to update the ui
				mHandler.postDelayed(mProgressRunner, 50);
			}
		}
	};

	private int mProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		setContentView(webview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// get extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mUrl = extras.getString("url");

			getSupportActionBar().setTitle(extras.getString("title"));
		}

		setSupportProgressBarIndeterminateVisibility(true);

		webview.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				// Window progress runs from 0 to 10000, so the WebView's 0–100 value is scaled by
				// 100. For example, 42 becomes 4200.
				int curProgress = progress * 100;
				setSupportProgress(curProgress);

				// hide the progress indicator after finish loading
				if (progress == 100) {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		});

		final Activity activity = this;
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(activity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false for everything except mailto lets the WebView load those URLs
				// itself.
				boolean ret = false;

				if (url != null && url.startsWith("mailto:")) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					ret = true;
				}

				return ret;
			}

			public void onPageFinished(WebView view, String url) {
				// The whole URL must equal the done address, ignoring case. A URL with an added
				// query string or path would not match.
				if (url.equalsIgnoreCase(PAYMENT_DONE_URL)) {
					// order completed
					MainActivity.ORDER_COMPLETED = true;
					
					// back to previous activity
					setResult(RESULT_OK);
					finish();
				}
			}

		});

		webview.loadUrl(mUrl);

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
		// Any menu item, including the up arrow, closes the page without setting a result.
		finish();

		return true;
	}

}
