/*
 * Turns order records into grid cells showing the order's name, its order number, a line joining
 * check-in date and total amount, and a photo loaded through AQuery. The array constructor copies
 * the array's elements into a list the adapter owns. The list constructor shares the caller's
 * list, so addItems, clear and getItems act on the caller's data. Neither addItems nor clear calls
 * notifyDataSetChanged.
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
import com.renrenor.batamciti.model.OrderShortModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<OrderShortModel> mListItems;

	private static class ViewHolder {
		public ImageView photo;
		public TextView name,desc1,desc2;
	}

	/**
	 * Arrays.asList is fixed-size, so its elements are copied into a new ArrayList that addItems
	 * and clear can change. A null array throws NullPointerException.
	 */
	public OrderListAdapter(Context mContext, OrderShortModel[] arrItem) {
		this.mContext = mContext;
		List<OrderShortModel> listItems = Arrays.asList(arrItem);
	
		mListItems = new ArrayList<OrderShortModel>();
		mListItems.addAll(listItems);
	}


	/**
	 * Stores the given list itself rather than a copy.
	 */
	public OrderListAdapter(Context mContext,
			ArrayList<OrderShortModel> mListItems) {
		this.mContext = mContext;
		this.mListItems = mListItems;
	}

	public void addItems(ArrayList<OrderShortModel> items) {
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

	public ArrayList<OrderShortModel> getItems() {
		return this.mListItems;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		OrderShortModel listItem = (OrderShortModel) getItem(position);
		ViewHolder holder;

		// A null view means a new cell is inflated and its four child views cached in a holder
		// stored as the tag.
		if (view == null) {
			holder = new ViewHolder();

			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.griditem_order, parent, false);
			
			holder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
			holder.name = (TextView) view
					.findViewById(R.id.tvName);
			holder.desc1 = (TextView) view
					.findViewById(R.id.tvDesc1);
			holder.desc2 = (TextView) view
					.findViewById(R.id.tvDesc2);
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.name.setText(listItem.getName());
		// %d accepts only integral values, so getID must return an integer type or String.format
		// throws at run time. For example, ID 1024 shows "Order No. 1024".
		holder.desc1.setText(String.format("Order No. %d",listItem.getID()));
		// Check-in date and formatted total are joined by " . ", so values D and A print as "D .
		// A".
		holder.desc2.setText(String.format("%s . %s",listItem.getCheckinDate(),listItem.getFTotalAmount()));
		
		// The photo uses memory and file caching, target width 0 and no_photo as the fallback.
		// Density below 1.5 takes getPhotoT, and density 1.5 or more takes getPhotoS.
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
