/*
 * Turns a list of area records into grid cells, each showing the area's name and a photo loaded
 * through AQuery. The constructor keeps the caller's list rather than copying it, so addItems,
 * clear, the list returned by getItems and the caller all change the same data the grid reads.
 * Neither addItems nor clear calls notifyDataSetChanged.
 */
package com.renrenor.batamciti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrenor.batamciti.R;
import com.renrenor.batamciti.model.AreaShortModel;

import java.util.ArrayList;

public class AreaListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<AreaShortModel> mListItems;

	/**
	 * Holds the two child views of a cell, so a recycled cell is bound again without searching its
	 * layout.
	 */
	private static class ViewHolder {
		public ImageView photo;
		TextView name;
	}

	public AreaListAdapter(Context mContext,
			ArrayList<AreaShortModel> mListItems) {
		this.mContext = mContext;
		this.mListItems = mListItems;
	}

	public void addItems(ArrayList<AreaShortModel> items) {
		mListItems.addAll(items);
	}

	public void clear() {
		this.mListItems.clear();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so row ids cannot tell items apart.
		return 0;
	}

	public ArrayList<AreaShortModel> getItems() {
		return this.mListItems;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AreaShortModel listItem = (AreaShortModel) getItem(position);
		ViewHolder holder;

		// A null view means there is no cell to recycle: a new one is inflated and its holder is
		// stored as the tag. A recycled cell always carries a tag set by this branch.
		if (view == null) {
			holder = new ViewHolder();

			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.griditem_area, parent, false);
			
			holder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
			holder.name = (TextView) view
					.findViewById(R.id.tvName);
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.name.setText(listItem.getName());
		
		// AQuery is bound to this cell, and the photo is requested with memory and file caching
		// on, target width 0, and no_photo as the fallback. For example, density 1.0 loads
		// getPhotoT, while 1.5 or 2.0 loads getPhotoS.
		AQuery aq = new AQuery(view);
		
		// Low-density screens load the thumbnail, others the small photo
		if (this.mContext.getResources().getDisplayMetrics().density < 1.5)
			aq.id(holder.photo)
					.image(listItem.getPhotoT(), true, true, 0,
							R.drawable.no_photo);
		else
			aq.id(holder.photo)
					.image(listItem.getPhotoS(), true, true, 0,
							R.drawable.no_photo);

		return view;
	}

}
