/*
 * Collects a star rating and a text review for one travel package and posts them to the review
 * service. The package id arrives as the "id" intent extra in onCreate, a text watcher keeps a
 * remaining-character label current, and the submit button runs sendComment. That method validates
 * the message field, reads the signed-in user from stored preferences, and posts the package id,
 * comment, rating, user id and keys. A successful reply goes back to the calling screen through
 * setResult before the activity closes. Any error only shows a toast and leaves the form open.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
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

public class TravelPackageAddReviewActivity extends SherlockActivity{
	/**
	 * The single %d is filled with the current time in milliseconds, so each post goes to a
	 * distinct URL.
	 */
	private static String API_URL = "https://www.cityguide.example/svc2/add_travel_package_review/%d"; //%d = timestamp
	private TextView tvCommentCount;
	private RatingBar rbRating;
	private EditText txtMessage;
	private Button btnSubmit;
	/**
	 * Character budget that the counter label counts down from; the label only reports the
	 * difference, so typing past 150 characters shows a negative number.
	 */
	private static int _totalChar = 150;
	/**
	 * Stays null when the intent has no extras; getLong yields 0 when the extras lack the "id"
	 * key.
	 */
	private Long _id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it enables the action-bar spinner that is
		// toggled around the request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_addreview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_review);
		
		//intent param
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_id = extras.getLong("id");
	    }
		this.tvCommentCount	= (TextView) this.findViewById(R.id.tvCommentCount);
		// Starts at the full budget of 150 before any typing.
		this.tvCommentCount.setText(this.getString(R.string.left_char) + " " + String.valueOf(_totalChar));
		this.rbRating 		= (RatingBar) this.findViewById(R.id.rbCommentRating);
		
		this.txtMessage	= (EditText) this.findViewById(R.id.txtCommentMessage);
		this.txtMessage.addTextChangedListener(mTextEditorWatcher);
		
		this.btnSubmit	= (Button) this.findViewById(R.id.btnCommentSubmit);
		this.btnSubmit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sendComment();
			}
        });
		
		// The spinner starts hidden and is shown only while a post is in flight.
		this.setSupportProgressBarIndeterminateVisibility(false);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow, just closes the screen without setting a result.
		finish();
	    return true;
	}
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// Recomputed from the whole current text on each change, e.g. 40 typed characters
	    	// gives 150 - 40 = 110.
	    	tvCommentCount.setText(getString(R.string.left_char) + " " + String.valueOf(_totalChar - s.length()));
	    }

	    public void afterTextChanged(Editable s) {
	    }
	};
	private void sendComment(){
		Helper.hideSoftKeyboard(this);
		//check value
		FormEditText txtCommentMessage = (FormEditText) findViewById(R.id.txtCommentMessage);
		// testValidity applies the validators configured on the same view that txtMessage refers
		// to; if it fails, nothing is sent.
		if(txtCommentMessage.testValidity()){
			Helper.hideSoftKeyboard(this);
			try {
				JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
				// An empty stored user object is treated as an expired session, and nothing is
				// sent.
				if(juser.length() == 0){
					Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				}else{
					setSupportProgressBarIndeterminateVisibility(true);
					btnSubmit.setText(R.string.please_wait);
					// Disabling the button blocks a second submit until onFinish enables it again.
					btnSubmit.setEnabled(false);
					final String comment = txtMessage.getText().toString();
					
					RequestParams params = new RequestParams();
					params.put("travelpackageid", String.format("%d", _id));
					params.put("comment", comment);
					// Locale.US keeps a period as the decimal separator, e.g. 3.5 stars becomes
					// "3.500000" whatever the device language.
					params.put("rating", String.format(Locale.US, "%f", rbRating.getRating()));
					params.put("userid", juser.getString("id"));
					params.put("token", MainActivity.API_TOKEN);
					params.put("accesskey", juser.getString("access_key"));
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(String.format(API_URL, System.currentTimeMillis()), params, new AsyncHttpResponseHandler() {
						@Override 
						public void onSuccess(String response) { 
							if(response == null){
								Toast.makeText(getBaseContext(),R.string.error_network_problem, Toast.LENGTH_SHORT).show();
							}else{
								try{
									JSONObject result = new JSONObject(response);
									// Only a true success flag returns data; the caller receives
									// the new average, the reviewer count and the text just
									// written.
									if(result.getBoolean("success")){
										Intent i = new Intent();
							            i.putExtra("result", result.getBoolean("success"));
							            i.putExtra("avg_rating", result.getString("avg_rating"));
							            i.putExtra("total_reviewer", result.getString("total_reviewer"));
							            i.putExtra("my_review", comment);
							            setResult(RESULT_OK, i);
							            finish();
									}else{
										// The server's own message is shown, and the form stays
										// filled for another try.
										Toast.makeText(getApplicationContext(), result.getString("statusText"), Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						@Override 
						public void onFailure(Throwable e, String response) {
							Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
						// Runs after either success or failure, so the button and spinner always
						// come back, even while the screen is finishing.
						public void onFinish() {
							setSupportProgressBarIndeterminateVisibility(false);
							btnSubmit.setEnabled(true);
							btnSubmit.setText(R.string.send);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
