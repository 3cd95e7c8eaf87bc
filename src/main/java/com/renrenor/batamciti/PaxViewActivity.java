/*
 * Shows one passenger's fields from the Parcelable "data" extra in read-only text views. With no
 * extras or no parcel under that key, the layout keeps its default texts.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.model.OrderPaxModel;

/**
 * One passenger of an order (the "data" extra), read-only.
 */
public class PaxViewActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pax_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pax_view_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra must have been put as a Parcelable under "data"; getParcelable's generic
			// return is assigned here without a cast.
			OrderPaxModel pax = extras.getParcelable("data");
			if (pax != null) {
				((TextView) findViewById(R.id.tvName)).setText(pax.getName());
				((TextView) findViewById(R.id.tvGender)).setText(pax.getGender());
				((TextView) findViewById(R.id.tvDOB)).setText(pax.getDOB());
				((TextView) findViewById(R.id.tvPassportNo)).setText(pax.getPassportNo());
				((TextView) findViewById(R.id.tvPassportExpiry)).setText(pax.getPassportExpiry());
				((TextView) findViewById(R.id.tvNationality)).setText(pax.getNationalityName());
				((TextView) findViewById(R.id.tvIssueCountry)).setText(pax.getIssueCountryName());
			}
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
		// Every action-bar item, here only the up arrow, closes the screen and returns to the
		// previous one.
		finish();
		return true;
	}
}
