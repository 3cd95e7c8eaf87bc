/*
 * Turns news records into grid cells showing a name, a "Posted" time line and a photo loaded
 * through AQuery. The array constructor copies the array's elements into a new list owned by the
 * adapter. The list constructor instead shares the caller's list, so addItems, clear and getItems
 * change data the caller also holds. Neither addItems nor clear calls notifyDataSetChanged.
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
import com.renrenor.batamciti.model.NewsShortModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<NewsShortModel> mListItems;

	private static class ViewHolder {
		public ImageView photo;
		public TextView name,time;
	}

	/**
	 * Arrays.asList gives a fixed-size view of the array, so its elements are copied into a new
	 * ArrayList that addItems and clear can grow or empty. A null array throws
	 * NullPointerException here.
	 */
	public NewsListAdapter(Context mContext, NewsShortModel[] arrItem) {
		this.mContext = mContext;
		List<NewsShortModel> listItems = Arrays.asList(arrItem);
	
		mListItems = new ArrayList<NewsShortModel>();
		mListItems.addAll(listItems);
	}


	/**
	 * Stores the given list itself, so later changes made through either reference are seen by the
	 * grid.
	 */
	public NewsListAdapter(Context mContext,
			ArrayList<NewsShortModel> mListItems) {
		this.mContext = mContext;
		this.mListItems = mListItems;
	}

	public void addItems(ArrayList<NewsShortModel> items) {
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

	public ArrayList<NewsShortModel> getItems() {
		return this.mListItems;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NewsShortModel listItem = (NewsShortModel) getItem(position);
		ViewHolder holder;

		// A null view means a new cell is inflated and its three child views cached in a holder
		// stored as the tag.
		if (view == null) {
			holder = new ViewHolder();

			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.griditem_news, parent, false);
			
			holder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
			holder.name = (TextView) view
					.findViewById(R.id.tvName);
			holder.time = (TextView) view
					.findViewById(R.id.tvTime);
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.name.setText(listItem.getName());
		// The posted time is inserted as text with %s, so a value T is shown as "Posted T".
		holder.time.setText(String.format("Posted %s",listItem.getPostedTime()));
		
		// The photo uses memory and file caching, target width 0 and no_photo as the fallback. For
		// example, density 1.0 loads getPhotoT and density 1.5 loads getPhotoS.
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
