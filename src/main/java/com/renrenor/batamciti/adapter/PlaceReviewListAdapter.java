/*
 * Lists reviews of a place: getView fills a recycled listitem_review row with the reviewer's name,
 * photo, comment and rating. The row also shows a relative time built by
 * Helper.getRelativeTimeString from the created time. The caller's list is wrapped without
 * copying, so addItems, removeItem and clear change that list too, and the caller must call
 * notifyDataSetChanged afterwards for the view to redraw.
 */
package com.renrenor.batamciti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrenor.batamciti.R;
import com.renrenor.batamciti.model.ReviewModel;
import com.renrenor.batamciti.utility.Helper;

import java.util.ArrayList;

public class PlaceReviewListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<ReviewModel> mListItems;
	
	public PlaceReviewListAdapter(Context context, ArrayList<ReviewModel> listItems) {
		mContext = context;
		mListItems = listItems;
	}
	
	/**
	 * Declared with the ReviewModel return type, so getView needs no cast.
	 */
	@Override
	public ReviewModel getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void addItems(ArrayList<ReviewModel> listItems) {
		mListItems.addAll(listItems);
	}
	
	/**
	 * Removes by index through ArrayList.remove(int); a position outside 0 to size minus one
	 * throws IndexOutOfBoundsException.
	 */
	public void removeItem(int position) {
		mListItems.remove(position);
	}
	
	public void clear() {
		mListItems.clear();
	}
	
	@Override
	public int getCount() {
		return mListItems.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		ReviewModel listItem = getItem(position);
		
		ViewHolder holder;
		
		// Inflates and looks up child views only when no recycled row is passed in; the ViewHolder
		// stored as the tag serves every later reuse of that row.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_review, parent, false);
			
			holder.photo = (ImageView)convertView.findViewById(R.id.ivPhoto);
			holder.name = (TextView)convertView.findViewById(R.id.tvName);
			holder.time = (TextView)convertView.findViewById(R.id.tvTime);
			holder.comment = (TextView)convertView.findViewById(R.id.tvComment);
			holder.rating = (RatingBar)convertView.findViewById(R.id.rbRating);
			// Indicator mode keeps the rating bar display-only.
			holder.rating.setIsIndicator(true);
			
			convertView.setTag(holder);			
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
			
		holder.name.setText(listItem.getUserName());
		
		String time = Helper.getRelativeTimeString(listItem.getCreatedTime());
				
		holder.time.setText(time);
		holder.comment.setText(listItem.getComment());
		holder.rating.setRating(listItem.getRating());
		
		AQuery aq = new AQuery(convertView);
		// Loads the reviewer photo with memory and file caching and no target width, showing
		// user_no_photo as the fallback.
		aq.id(holder.photo).image(listItem.getUserPhoto(), true, true, 0, R.drawable.user_no_photo);
		
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView time;
		TextView comment;
		RatingBar rating;
	}

}
