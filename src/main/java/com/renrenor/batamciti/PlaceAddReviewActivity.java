/*
 * Lets a signed-in user write a comment and pick a star rating for a place, then posts them to the
 * review service and returns the server's new averages to the caller. The place id arrives as an
 * intent extra, a text watcher keeps a characters-left counter current, and the submit button
 * calls sendComment, which validates, reads the stored user session and sends the request. While
 * that request runs the button is disabled; onFinish restores it whatever the outcome.
 */
package com.renrenor.batamciti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAddReviewActivity extends SherlockActivity {

	private TextView tvCommentCount;
	private EditText txtMessage;
	private RatingBar rbRating;
	private Button btnSubmit;

	/**
	 * Place id from the intent extras, sent as the placeid parameter.
	 */
	private Long _id;

	/**
	 * The only path value is the current time in milliseconds, making each post URL distinct.
	 */
	private static String API_URL = "https://www.cityguide.example/svc2/add_review/%d";

	/**
	 * Budget for the counter; the watcher shows 150 minus the current length, so 40 typed
	 * characters show 110.
	 */
	private static int _totalChar = 150;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// long overload routes the request through ActionBarSherlock
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_addreview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_review);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_id = extras.getLong("id");
		}

		this.tvCommentCount = (TextView) this
				.findViewById(R.id.tvCommentCount);

		tvCommentCount
				.setText(this.getString(R.string.left_char) + " " + String.valueOf(_totalChar));

		rbRating = (RatingBar) this.findViewById(R.id.rbCommentRating);
		txtMessage = (EditText) this.findViewById(R.id.txtCommentMessage);
		txtMessage.addTextChangedListener(mTextEditorWatcher);

		btnSubmit = (Button) this.findViewById(R.id.btnCommentSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		setSupportProgressBarIndeterminateVisibility(false);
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

	/**
	 * Any selected item finishes the activity, which covers the home-as-up arrow enabled in
	 * onCreate.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			tvCommentCount.setText(getString(R.string.left_char) + " "
					+ String.valueOf(_totalChar - s.length()));
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private void sendComment() {
		Helper.hideSoftKeyboard(this);

		// Same view as txtMessage, cast to FormEditText so its validators can run; an invalid
		// entry stops the submission here.
		FormEditText txtCommentMessage = (FormEditText) this
				.findViewById(R.id.txtCommentMessage);
		if (!txtCommentMessage.testValidity())
			return;

		Helper.hideSoftKeyboard(this);

		JSONObject juser = null;
		try {
			juser = JSONSharedPreferences.loadJSONObject(
					this.getApplicationContext(), MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_USER);

			// An empty stored user object means no session, so nothing is sent.
			if (juser.length() == 0) {
				Toast.makeText(this.getApplicationContext(),
						getString(R.string.error_account_session_expiry),
						Toast.LENGTH_SHORT).show();
				return;
			}

			setSupportProgressBarIndeterminateVisibility(true);
			btnSubmit.setText(R.string.please_wait);
			// Disabled so repeated taps cannot send the review twice while a request is pending.
			btnSubmit.setEnabled(false);

			final String comment = txtMessage.getText().toString();

			RequestParams params = new RequestParams();

			params.put("placeid", String.format("%d", _id));
			params.put("comment", comment);
			// %f gives six decimals with a decimal point, e.g. 3.5 becomes "3.500000".
			params.put("rating", String.format(Locale.US, "%f", rbRating.getRating()));
			// The user id and access key come from the saved session object; a missing key throws
			// JSONException, caught below, and nothing is sent.
			params.put("userid", juser.getString("id"));
			params.put("token", MainActivity.API_TOKEN);
			params.put("accesskey", juser.getString("access_key"));

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(String.format(API_URL, System.currentTimeMillis()),
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (response == null) {
								Toast.makeText(getBaseContext(),
										com.renrenor.batamciti.R.string.error_network_problem,
										Toast.LENGTH_SHORT).show();
							} else {
								try {
									JSONObject result = new JSONObject(
											response);
									// On success the caller gets the new average rating and
									// reviewer count as strings plus the comment text, with
									// RESULT_OK.
									if (result.getBoolean("success")) {
										final Intent i = new Intent();
										i.putExtra("result", result.getBoolean("success"));
										i.putExtra("avg_rating", result.getString("avg_rating"));
										i.putExtra("total_reviewer", result.getString("total_reviewer"));
										i.putExtra("my_review", comment);	
										setResult(Activity.RESULT_OK, i);
										finish();
									} else {
										// When success is false the server's message is shown and
										// the form stays open for another attempt.
										Toast.makeText(getApplicationContext(),
												result.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Toast.makeText(
									getApplicationContext(),
									R.string.error_network_problem,
									Toast.LENGTH_SHORT).show();
						}

						// Runs after both success and failure, re-enabling the button and
						// restoring its label.
						@Override
						public void onFinish() {
							setSupportProgressBarIndeterminateVisibility(false);
							btnSubmit.setEnabled(true);
							btnSubmit.setText(R.string.send);
						}
					});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
}
