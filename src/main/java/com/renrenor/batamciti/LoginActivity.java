/*
 * Validates the two form fields, then posts the e-mail, password and app token, and on a
 * successful reply saves the reply's data object as the signed-in user. The shared
 * LOGIN_TO_ACCOUNT flag decides whether the account screen opens after sign-in, and it is cleared
 * here before that happens. During the request the button is disabled and the progress indicator
 * shown; both are restored in onFinish, which runs after success or failure.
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
 * Signs the user in with e-mail and password and stores the user under PREF_KEY_USER. When the
 * login was asked for the account screen (LOGIN_TO_ACCOUNT), that screen opens after it.
 */
public class LoginActivity extends SherlockActivity {

	private static String API_URL = "https://www.cityguide.example/svc2/login";

	private FormEditText txtEmail;
	private FormEditText txtPassword;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_login);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.login_title);

		txtEmail = (FormEditText) findViewById(R.id.txtEmail);
		txtPassword = (FormEditText) findViewById(R.id.txtPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// The indicator stays hidden until login() starts a request.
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

	private void login() {
		Helper.hideSoftKeyboard(this);

		// both fields refuse to be empty, and the e-mail must look like one
		boolean valid = txtEmail.testValidity();
		if (!txtPassword.testValidity() || !valid) {
			return;
		}

		setSupportProgressBarIndeterminateVisibility(true);
		btnLogin.setText(R.string.please_wait);
		btnLogin.setEnabled(false);

		RequestParams params = new RequestParams();
		params.put("email", txtEmail.getText().toString().trim());
		// Only the e-mail is trimmed; the password is sent exactly as typed, leading and trailing
		// spaces included.
		params.put("password", txtPassword.getText().toString());
		params.put("token", MainActivity.API_TOKEN);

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
					// Either a JSON boolean true or the number 1 counts as success, so both reply
					// styles pass.
					if (result.optBoolean("success") || result.optInt("success") == 1) {
						// the reply holds every key the app reads: id, access_key, name,
						// email, mobile and passport_country_id
						JSONSharedPreferences.saveJSONObject(getApplicationContext(), MainActivity.PREF_NAME,
								MainActivity.PREF_KEY_USER, result.getJSONObject("data"));
						if (MainActivity.LOGIN_TO_ACCOUNT) {
							// The flag is cleared before the account screen opens, so a later
							// ordinary login does not open it as well.
							MainActivity.LOGIN_TO_ACCOUNT = false;
							startActivity(new Intent(LoginActivity.this, AccountActivity.class));
						}
						finish();
					} else {
						// getString throws when a failure reply has no message, and that case ends
						// in the parse-error toast below.
						Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Runs after onSuccess or onFailure, so the button is enabled again in every
				// outcome, a null reply included.
				setSupportProgressBarIndeterminateVisibility(false);
				btnLogin.setText(R.string.login_button);
				btnLogin.setEnabled(true);
			}
		});
	}
}
