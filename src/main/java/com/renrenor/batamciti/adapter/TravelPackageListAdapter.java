/*
 * Feeds a grid of travel package summaries: getView fills a recycled griditem_travelpackage row
 * from one TravelPackageShortModel. The row shows title, price, saving and booking notes, plus a
 * photo picked by screen density. The list changes through addItems and clear, after which the
 * caller must call notifyDataSetChanged. The sort, filter and sale-date fields are only held and
 * returned by their getters; getView does not read them.
 */
package com.renrenor.batamciti.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrenor.batamciti.R;
import com.renrenor.batamciti.model.TravelPackageShortModel;

import java.util.ArrayList;
import java.util.Date;

public class TravelPackageListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<TravelPackageShortModel> mListItems;
	
	private Date _saleDate;
	/**
	 * Defaults until setSort replaces them: editor rating, descending.
	 */
	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";
	
	private String[] _filterAreas;
	private String[] _filterPlaces;
	private String[] _filterFacilities;
	private String[] _filterStarRatings;
	private int _filterPriceMin;
	private int _filterPriceMax;
	private float _filterRate;
	
	/**
	 * Keeps the caller's list by reference, so addItems and clear change it too.
	 */
	public TravelPackageListAdapter(Context context, ArrayList<TravelPackageShortModel> listItems) {
		mContext = context;
		mListItems = listItems;
	}
	
	public void addItems(ArrayList<TravelPackageShortModel> listItems) {
		mListItems.addAll(listItems);
	}
	
	public void clear() {
		mListItems.clear();
	}
	
	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public ArrayList<TravelPackageShortModel> getItems() {
		return mListItems;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TravelPackageShortModel listItem = (TravelPackageShortModel)getItem(position);
		
		ViewHolder holder;
		
		// Inflated rows store their looked-up views in a ViewHolder tag; recycled rows read it
		// back and skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_travelpackage, parent, false);
			
			holder.photo = (ImageView)convertView.findViewById(R.id.ivPhoto);
			holder.name = (TextView)convertView.findViewById(R.id.tvName);
			holder.priceDummy = (TextView)convertView.findViewById(R.id.tvPriceDummy);
			holder.price = (TextView)convertView.findViewById(R.id.tvPrice);
			holder.discount = (TextView)convertView.findViewById(R.id.tvDiscount);
			holder.note1 = (TextView)convertView.findViewById(R.id.tvNote1);
			holder.note2 = (TextView)convertView.findViewById(R.id.tvNote2);
			
			convertView.setTag(holder);			
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Every text is set on each call, since a recycled row still shows the previous item's
		// values.
		holder.name.setText(listItem.getTitle());
		
		holder.price.setText(listItem.getFPricePublished());
		
		holder.priceDummy.setText(listItem.getFPricePublished());
		// The saving line is set whatever the discount is; a formatted percent of "20%" reads
		// "Save 20%".
		holder.discount.setText(String.format("Save %s", listItem.getFDiscountPercent()));
		
		// Notes follow the same order as in the place grid. Both flags give instant then pay
		// later, and auto-confirm alone gives instant. Booking without payment alone puts pay
		// later in note1, and neither hides both.
		if (listItem.getAutoConfirmed()==1) {
			holder.note1.setVisibility(View.VISIBLE);
			holder.note1.setText(R.string.instant);
			
			if (listItem.getBookingWithoutPayment()==1) {
				holder.note2.setVisibility(View.VISIBLE);
				holder.note2.setText(R.string.pay_later);
			} else {	
				holder.note2.setVisibility(View.GONE);
			}
		} else {
			if (listItem.getBookingWithoutPayment()==1) {
				holder.note1.setVisibility(View.VISIBLE);
				holder.note1.setText(R.string.pay_later);
			} else {	
				holder.note1.setVisibility(View.GONE);
			}
			
			holder.note2.setVisibility(View.GONE);
		}
		
		// The image call caches in memory and on file, with no target width and no_photo as the
		// fallback.
		AQuery aq = new AQuery(convertView);
		
		// A density of 1.0 selects getPhotoT and a density of 2.0 selects getPhotoS.
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		
		// Low-density screens get the thumbnail, others the small photo
		if (displayMetrics.density < 1.5)
			aq.id(holder.photo).image(listItem.getPhotoT(), true, true, 0, R.drawable.no_photo);
		else
			aq.id(holder.photo).image(listItem.getPhotoS(), true, true, 0, R.drawable.no_photo);
		
		return convertView;
	}
	
	public void setSort(String SortField, String SortOrder) {
		_sortField = SortField;
		_sortOrder = SortOrder;
	}
	
	/**
	 * Stores each filter as passed, with no range checks; the arrays are kept by reference.
	 */
	public void setFilter(String[] FilterAreas, String[] FilterPlaces, String[] FilterFacilities, 
			        String[] FilterStarRatings, int FilterPriceMin, int FilterPriceMax, 
			        float FilterRate) {
		_filterAreas = FilterAreas;
		_filterPlaces = FilterPlaces;
		_filterFacilities = FilterFacilities;
		_filterStarRatings = FilterStarRatings;
		_filterPriceMin = FilterPriceMin;
		_filterPriceMax = FilterPriceMax;
		_filterRate = FilterRate;
	}
	
	public String getSortField() {
		return _sortField;
	}
	
	public String getSortOrder() {
		return _sortOrder;
	}
	
	public String[] getFilterAreas() {
		return _filterAreas;
	}
	
	public String[] getFilterPlaces() {
		return _filterPlaces;
	}
	
	public String[] getFilterFacilities() {
		return _filterFacilities;
	}
	
	public String[] getFilterStarRatings() {
		return _filterStarRatings;
	}
	
	public int getFilterPriceMin() {
		return _filterPriceMin;
	}
	
	public int getFilterPriceMax() {
		return _filterPriceMax;
	}
	
	public float getFilterRate() {
		return _filterRate;
	}
	
	public void setSaleDate(Date SaleDate) {
		_saleDate = SaleDate;
	}
	
	public Date getSaleDate() {
		return _saleDate;
	}
	
	/**
	 * Holds one row's child views for reuse when the row is recycled.
	 */
	private static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView priceDummy;
		TextView price;
		TextView discount;
		TextView note1;
		TextView note2;
	}

}
