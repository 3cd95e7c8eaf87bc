/*
 * Pages through an array of gallery photos, creating a new detail fragment for each position. Each
 * fragment's arguments hold its 1-based number, the total page count, and that entry's photo_t,
 * photo_s and title strings. The array is kept by reference, and its length sets the page count.
 */
package com.renrenor.batamciti.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renrenor.batamciti.GalleryActivityFragmentDetail;
import com.renrenor.batamciti.model.GalleryModel;

public class GalleryActivityFragmentPagerAdapter extends
		FragmentStatePagerAdapter {

	GalleryModel[] mGallerydata;

	public GalleryActivityFragmentPagerAdapter(FragmentManager fm,
			GalleryModel[] gallerydata) {
		super(fm);
		mGallerydata = gallerydata;
	}

	@Override
	public Fragment getItem(int position) {
		GalleryModel galleryModel = mGallerydata[position];
		GalleryActivityFragmentDetail fragment;
		Bundle data = new Bundle();
		fragment = new GalleryActivityFragmentDetail();

		// Positions start at 0 but num starts at 1, so the first of five pages gets num 1 and
		// total 5.
		data.putInt("num", position + 1);
		data.putInt("total", getCount());
		data.putString("photo_t", galleryModel.getPhotoT());
		data.putString("photo_s", galleryModel.getPhotoS());
		data.putString("title", galleryModel.getTitle());

		fragment.setArguments(data);

		return fragment;
	}

	@Override
	public int getCount() {
		return mGallerydata.length;
	}

}
