/*
 * Builds one gallery page from its argument bundle, picking a photo URL by screen width and
 * loading it through AQuery with no_photo as the fallback image.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;

/**
 * One gallery page: the photo, its title and "num/total", all from the arguments that
 * GalleryActivityFragmentPagerAdapter sets.
 */
public class GalleryActivityFragmentDetail extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gallery_detail, container, false);
		Bundle args = getArguments();

		// wide displays (600 raw pixels and up) get the small photo, others the thumbnail
		String photo = (getResources().getDisplayMetrics().widthPixels >= 600) ? args.getString("photo_s") : args.getString("photo_t");
		// The two true flags turn on AQuery's memory and file caches, and 0 asks for no
		// downsampling to a target width.
		new AQuery(v).id(R.id.ivPhoto).image(photo, true, true, 0, R.drawable.no_photo);

		((TextView) v.findViewById(R.id.tvTitle)).setText(args.getString("title"));
		((TextView) v.findViewById(R.id.tvNum)).setText(String.format("%d/%d", args.getInt("num"), args.getInt("total")));
		return v;
	}
}
