/*
 * Fills the e-mail field from the stored user, and on a tap checks the session and the address
 * before posting the order id and type together with the user's id, access key and the app token.
 * When no user is stored, the login opens instead without setting the account flag, and this
 * screen stays underneath it. The order id and type come from extras read once in onCreate;
 * without extras the id stays 0 and the type null. The button and progress indicator are restored
 * in onFinish after every reply.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the details of one order ("orderid", "ordertype" place or package) to an e-mail address,
 * the signed-in user's unless edited.
 */
public class SendOrderDetailActivity extends SherlockActivity {

	private static String API_URL = "https://www.cityguide.example/svc2/send_order_detail";

	private FormEditText txtEmail;
	private Button btnSend;
	private long mOrderID;
	private String mOrderType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_send_order_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.send_order_detail_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getLong returns 0 when "orderid" is missing or was put as another type.
			mOrderID = extras.getLong("orderid");
			mOrderType = extras.getString("ordertype");
		}

		txtEmail = (FormEditText) findViewById(R.id.txtEmail);
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			// optString gives an empty field when no user is stored; a load error also leaves the
			// field blank.
			txtEmail.setText(juser.optString("email"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	private void send() {
		Helper.hideSoftKeyboard(this);

		try {
			// The user is read again at send time, so a sign-out on another screen since onCreate
			// is seen here.
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			// an empty stored user counts as an expired session
			if (juser.length() == 0) {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			}
			// The address is checked after the session, so an expired session goes to the login
			// even when the address is invalid.
			if (!txtEmail.testValidity()) {
				return;
			}

			// the button stays disabled until onFinish, so a second tap cannot send twice
			setSupportProgressBarIndeterminateVisibility(true);
			btnSend.setText(R.string.please_wait);
			btnSend.setEnabled(false);

			RequestParams params = new RequestParams();
			params.put("orderid", String.valueOf(mOrderID));
			params.put("ordertype", mOrderType);
			params.put("email", txtEmail.getText().toString().trim());
			// getString throws JSONException when the stored user has no id or access_key, and the
			// outer catch only logs it.
			params.put("userid", juser.getString("id"));
			params.put("token", MainActivity.API_TOKEN);
			params.put("accesskey", juser.getString("access_key"));

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API_URL, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (response == null) {
						Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						JSONObject result = new JSONObject(response);
						if (result.optBoolean("success") || result.optInt("success") == 1) {
							// Shows the reply's message when it has one, and the local sent text
							// otherwise.
							Toast.makeText(getApplicationContext(), result.optString("message", getString(R.string.send_order_detail_sent)), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							// Here getString throws when the failure reply has no message; the
							// inner catch only logs it, so no toast appears.
							Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String response) {
					Toast.makeText(getApplicationContext(), "Send Order Detail failed", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					// Runs after success or failure; after a success the screen is already
					// finishing.
					setSupportProgressBarIndeterminateVisibility(false);
					btnSend.setText(R.string.send);
					btnSend.setEnabled(true);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
