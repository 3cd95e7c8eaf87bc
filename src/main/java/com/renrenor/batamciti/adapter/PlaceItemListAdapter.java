/*
 * Feeds a grid of sale items from one shared list. getView reuses a recycled cell when it can, or
 * inflates a new one and caches its three child views in a ViewHolder kept as the cell's tag. It
 * then fills in the name, the price line and the photo for the position. Callers append later
 * pages with addItems, which grows the list given to the constructor; addItems does not call
 * notifyDataSetChanged, so the caller does that afterwards.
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
import com.renrenor.batamciti.model.PlaceItemShortModel;

import java.util.ArrayList;

/**
 * Grid adapter for a place's sale items: photo, name and sale price.
 */
public class PlaceItemListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PlaceItemShortModel> mListItems;

	/**
	 * Holds a cell's child views so a recycled cell skips findViewById; one holder is made per
	 * inflated cell and stored with setTag.
	 */
	private static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView price;
	}

	/**
	 * The caller's list is kept, not copied, so addItems changes it too.
	 */
	public PlaceItemListAdapter(Context context, ArrayList<PlaceItemShortModel> listItems) {
		mContext = context;
		mListItems = listItems;
	}

	/**
	 * Appends to the constructor's list in place; a null argument throws from ArrayList.addAll.
	 */
	public void addItems(ArrayList<PlaceItemShortModel> listItems) {
		mListItems.addAll(listItems);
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
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PlaceItemShortModel listItem = (PlaceItemShortModel) getItem(position);
		ViewHolder holder;

		// A null view means there is no cell to recycle. The layout is inflated against the parent
		// for its layout params, but with attachToRoot false because the grid attaches the cell
		// itself.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.griditem_placeitem, parent, false);
			holder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
			holder.name = (TextView) view.findViewById(R.id.tvName);
			holder.price = (TextView) view.findViewById(R.id.tvPrice);
			view.setTag(holder);
		} else {
			// Every cell this adapter hands out is built in the branch above, so its tag is always
			// a ViewHolder.
			holder = (ViewHolder) view.getTag();
		}

		holder.name.setText(listItem.getName());

		// items without a sale price show no price line
		if (listItem.getSalePrice() > 0) {
			// Visibility is set both ways because a recycled cell may still be GONE from an
			// earlier item that had no price.
			holder.price.setVisibility(View.VISIBLE);
			// With a positive discount the saving follows the price, giving "<sale price> (save
			// <discount>)" from the two formatted getters.
			if (listItem.getDiscountPercent() > 0) {
				holder.price.setText(String.format("%s (save %s)", listItem.getFSalePrice(), listItem.getFDiscountPercent()));
			} else {
				holder.price.setText(listItem.getFSalePrice());
			}
		} else {
			holder.price.setVisibility(View.GONE);
		}

		// Low-density screens load the thumbnail, others the small photo
		AQuery aq = new AQuery(view);
		// Both calls turn on memory and file caching, pass no target width, and fall back to
		// no_photo when the image cannot be loaded.
		if (mContext.getResources().getDisplayMetrics().density < 1.5)
			aq.id(holder.photo).image(listItem.getPhotoT(), true, true, 0, R.drawable.no_photo);
		else
			aq.id(holder.photo).image(listItem.getPhotoS(), true, true, 0, R.drawable.no_photo);

		return view;
	}
}
