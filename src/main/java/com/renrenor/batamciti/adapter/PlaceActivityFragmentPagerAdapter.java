package com.renrenor.batamciti.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrenor.batamciti.PlaceActivityFragmentActivities;
import com.renrenor.batamciti.PlaceActivityFragmentDetail;
import com.renrenor.batamciti.PlaceActivityFragmentItems;
import com.renrenor.batamciti.PlaceActivityFragmentPackages;
import com.renrenor.batamciti.model.PlaceShortModel;

/**
 * Builds the tabs of a place screen from the place's item, activity and package totals. Position 0
 * is always the detail page. It is followed by an items page, an activities page and a packages
 * page, each present only when its total is above zero, in that order. getCount counts the pages,
 * and getItem works out which kind of page falls at each position. Every page after the first also
 * gets the place's id under "id".
 */
public class PlaceActivityFragmentPagerAdapter extends
		FragmentStatePagerAdapter {

	/**
	 * Read on every getCount and getItem call, so the page count and page order follow its current
	 * totals.
	 */
	PlaceShortModel mShortdata;

	public PlaceActivityFragmentPagerAdapter(FragmentManager fm,
			PlaceShortModel shortdata) {
		super(fm);
		mShortdata = shortdata;
	}

	@Override
	public Fragment getItem(int position) {
		SherlockFragment fragment;
		Bundle data;
		if (position == 0) {
			fragment = new PlaceActivityFragmentDetail();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 1) {
			// Position 1 holds the first kind present after the detail page: items if any, else
			// activities, else packages. For example, items 0, activities 3, packages 2 gives
			// activities here.
			if (mShortdata.getTotalItem() > 0) {
				fragment = new PlaceActivityFragmentItems();

				data = new Bundle();
				data.putInt("num", position + 1);
				data.putLong("id", mShortdata.getID());
				fragment.setArguments(data);
			} else if (mShortdata.getTotalActivity() > 0) {
				fragment = new PlaceActivityFragmentActivities();

				data = new Bundle();
				data.putInt("num", position + 1);
				data.putLong("id", mShortdata.getID());
				fragment.setArguments(data);
			} else {
				fragment = new PlaceActivityFragmentPackages();

				data = new Bundle();
				data.putInt("num", position + 1);
				data.putLong("id", mShortdata.getID());
				fragment.setArguments(data);
			}
		} else if (position == 2) {
			// Position 2 is activities only when both items and activities are present, and
			// otherwise packages. For example, items 4, activities 0, packages 1 gives the order
			// detail, items, packages.
			if (mShortdata.getTotalItem() > 0 && mShortdata.getTotalActivity() > 0) {
				fragment = new PlaceActivityFragmentActivities();

				data = new Bundle();
				data.putInt("num", position + 1);
				data.putLong("id", mShortdata.getID());
				fragment.setArguments(data);
			} else {
				fragment = new PlaceActivityFragmentPackages();

				data = new Bundle();
				data.putInt("num", position + 1);
				data.putLong("id", mShortdata.getID());
				fragment.setArguments(data);
			}
		} else if (position == 3) {
			// Position 3 exists only when all three totals are above zero, so packages is the last
			// page.
			fragment = new PlaceActivityFragmentPackages();

			data = new Bundle();
			data.putInt("num", position + 1);
			data.putLong("id", mShortdata.getID());
			fragment.setArguments(data);
		} else
			return null;

		return fragment;
	}

	@Override
	public int getCount() {
		// Starts at 1 for the detail page and adds one for each non-zero total. For example, items
		// 2, activities 0, packages 5 gives 3 pages.
		int PAGE_COUNT = 1;

		if (mShortdata.getTotalItem() > 0)
			PAGE_COUNT++;
		if (mShortdata.getTotalActivity() > 0)
			PAGE_COUNT++;
		if (mShortdata.getTotalPackage() > 0)
			PAGE_COUNT++;

		return PAGE_COUNT;
	}

}
