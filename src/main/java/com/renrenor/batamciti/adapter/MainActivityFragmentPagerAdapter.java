/*
 * Supplies the six fixed pages of the main screen. Position 0 is the travel guide, and positions 1
 * to 5 are the sale pages for travel packages, hotels, wellnesses, golfs and mores, in that order.
 * Each call builds a new fragment whose only argument is its 1-based page number under num.
 */
package com.renrenor.batamciti.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrenor.batamciti.MainActivityFragmentSaleGolfs;
import com.renrenor.batamciti.MainActivityFragmentSaleHotels;
import com.renrenor.batamciti.MainActivityFragmentSaleMores;
import com.renrenor.batamciti.MainActivityFragmentSaleTravelPackages;
import com.renrenor.batamciti.MainActivityFragmentSaleWellnesses;
import com.renrenor.batamciti.MainActivityFragmentTravelGuide;

public class MainActivityFragmentPagerAdapter extends
		FragmentStatePagerAdapter {
	/**
	 * Must match the branches of getItem: positions 0 to 5 each build a fragment, and any other
	 * position gets null.
	 */
	final int PAGE_COUNT = 6;

	public MainActivityFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		SherlockFragment fragment;
		Bundle data;

		// The branch order fixes the tab order. Every branch stores num as position + 1, so the
		// wellnesses page at position 3 gets num 4.
		if (position == 0) {
			fragment = new MainActivityFragmentTravelGuide();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 1) {
			fragment = new MainActivityFragmentSaleTravelPackages();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 2) {
			fragment = new MainActivityFragmentSaleHotels();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 3) {
			fragment = new MainActivityFragmentSaleWellnesses();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 4) {
			fragment = new MainActivityFragmentSaleGolfs();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		} else if (position == 5) {
			fragment = new MainActivityFragmentSaleMores();

			data = new Bundle();
			data.putInt("num", position + 1);
			fragment.setArguments(data);
		}
		else
			return null;

		// The fragment is reached only from one of the six branches, since any other position has
		// already returned null.
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
