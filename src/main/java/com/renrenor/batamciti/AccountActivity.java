/*
 * Reads the stored user from shared preferences and, when it is empty, sets the login-for-account
 * flag, opens the login and closes, so this screen only opens again through a successful sign-in.
 * Otherwise it shows the user's name and e-mail above a fixed seven-entry list whose tapped
 * position picks the next screen. Positions 0 to 3 open the order list with the matching type, 4
 * and 5 open the liked places and reviews, and 6 signs out by storing an empty user and closing.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's screen: name and e-mail, the orders by state, liked places, own reviews
 * and sign out. Without a stored user it hands over to the login, which comes back here.
 */
public class AccountActivity extends SherlockActivity {

	/** UserOrdersActivity's type for the first four entries. */
	private static String[] ORDER_TYPES = { "history", "pending", "confirmed", "cancelled" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts as an empty object so that a JSONException while loading falls into the login
		// branch below instead of leaving juser null.
		JSONObject juser = new JSONObject();
		try {
			juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (juser.length() == 0) {
			MainActivity.LOGIN_TO_ACCOUNT = true;
			startActivity(new Intent(this, LoginActivity.class));
			// The return after finish() is needed because finish does not stop onCreate; without
			// it the layout and list setup would still run on a closing screen.
			finish();
			return;
		}

		setContentView(R.layout.activity_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.account_title);

		((TextView) findViewById(R.id.tvName)).setText(juser.optString("name"));
		((TextView) findViewById(R.id.tvEmail)).setText(juser.optString("email"));

		// The order of these entries must match ORDER_TYPES and the position checks in the click
		// handler; inserting an entry here shifts every branch below it.
		String[] entries = { getString(R.string.history_orders), getString(R.string.pending_orders),
				getString(R.string.confirmed_orders), getString(R.string.cancelled_orders),
				getString(R.string.account_liked_places), getString(R.string.account_my_reviews),
				getString(R.string.account_sign_out) };
		ListView lvAccount = (ListView) findViewById(R.id.lvAccount);
		lvAccount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Example: a tap on position 2 sends the type "confirmed", while position 6, the
				// last entry, falls through to the sign-out branch.
				if (position < ORDER_TYPES.length) {
					Intent i = new Intent(AccountActivity.this, UserOrdersActivity.class);
					i.putExtra("type", ORDER_TYPES[position]);
					startActivity(i);
				} else if (position == 4) {
					startActivity(new Intent(AccountActivity.this, UserLikedPlacesActivity.class));
				} else if (position == 5) {
					startActivity(new Intent(AccountActivity.this, UserReviewedPlacesActivity.class));
				} else {
					// sign out: an empty user object means nobody is signed in
					JSONSharedPreferences.saveJSONObject(getApplicationContext(), MainActivity.PREF_NAME,
							MainActivity.PREF_KEY_USER, new JSONObject());
					finish();
				}
			}
		});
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
		// Every action-bar item, here only the up arrow, closes the screen.
		finish();
		return true;
	}
}
