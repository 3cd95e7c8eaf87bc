/*
 * Supplies the pages of a travel package screen. Page 0 is a detail fragment. Page 1, offered only
 * when the package's getTotalSimiliar is above zero, is a packages fragment given the package ID
 * under "id". Both pages get a one-based page number under "num".
 */
package com.renrenor.batamciti.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renrenor.batamciti.TravelPackageActivityFragmentDetail;
import com.renrenor.batamciti.TravelPackageActivityFragmentPackages;
import com.renrenor.batamciti.model.TravelPackageShortModel;

public class TravelPackageActivityFragmentPagerAdapter extends FragmentStatePagerAdapter {
	
	TravelPackageShortModel mShortdata;
	
	public TravelPackageActivityFragmentPagerAdapter(FragmentManager fm, TravelPackageShortModel Shortdata) {
		super(fm);
		mShortdata = Shortdata;
	}
	
	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		
		if (i==0) {
			fragment = new TravelPackageActivityFragmentDetail();
			Bundle args = new Bundle();
			args.putInt("num", i + 1);
			fragment.setArguments(args);
		}
		else if(i==1) {
			fragment = new TravelPackageActivityFragmentPackages();
			Bundle args = new Bundle();
			args.putInt("num", i + 1);
			args.putLong("id", mShortdata.getID());
			fragment.setArguments(args);
		}
		
		return fragment;
	}
	
	@Override
	public int getCount() {
		// A total of 3 gives 2 pages and a total of 0 gives 1, so getItem is only asked for 0 or
		// 1.
		int count = 1;
		if (mShortdata.getTotalSimiliar()>0)
			count++;
		
		return count;
	}

}
