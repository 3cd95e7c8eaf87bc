/*
 * Reads the static gallery array that the previous screen sets and gives it to the pager adapter,
 * which builds one page per photo. A null array is replaced by an empty one so the adapter always
 * gets an array, and the empty text is shown or hidden by the array's length.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.adapter.GalleryActivityFragmentPagerAdapter;
import com.renrenor.batamciti.model.GalleryModel;

/**
 * Pages through the photos in MainActivity.CURRENT_GALLERIES, which the caller sets before
 * starting this screen. It may be null or empty: then only the empty text shows.
 */
public class GalleryActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.gallery_title);

		// The reference is read once at creation, so a later reassignment of the static does not
		// change this pager.
		GalleryModel[] galleries = MainActivity.CURRENT_GALLERIES;
		if (galleries == null) {
			galleries = new GalleryModel[0];
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new GalleryActivityFragmentPagerAdapter(getSupportFragmentManager(), galleries));
		// The pager is set up even when there are no photos, so the zero-page adapter and the
		// visible empty text appear together.
		findViewById(R.id.tvEmpty).setVisibility(galleries.length == 0 ? View.VISIBLE : View.GONE);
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
