/*
 * Feeds a grid of place summaries: getView fills a recycled griditem_saleplace row from one
 * PlaceShortModel. Price and booking notes show only for places that accept booking, and the area
 * name shows otherwise. The backing list changes through addItems and clear, after which the
 * caller must call notifyDataSetChanged for the grid to redraw. The sort, filter and sale-date
 * fields are only stored and handed back by their getters; getView never reads them.
 */
package com.renrenor.batamciti.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrenor.batamciti.R;
import com.renrenor.batamciti.model.PlaceShortModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PlaceListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PlaceShortModel> mListItems;
	
	private Date _saleDate;
	/**
	 * Defaults until setSort replaces them: editor rating, descending.
	 */
	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";
	
	private String[] _filterAreas;
	private String[] _filterFacilities;
	private String[] _filterStarRatings;
	private int _filterPriceMin;
	private int _filterPriceMax;
	private float _filterLocationLat;
	private float _filterLocationLon;
	private int _filterDistance;
	private float _filterRate;
	
	/**
	 * Keeps the caller's list itself, so addItems and clear also change that list.
	 */
	public PlaceListAdapter(Context context, ArrayList<PlaceShortModel> listItems) {
		mContext = context;
		mListItems = listItems;
	}
	
	public PlaceListAdapter(Context context, PlaceShortModel[] arrItem) {
		mContext = context;
		// Arrays.asList gives a fixed-size view of the array, so its items are copied into a new
		// ArrayList; otherwise addItems and clear would throw UnsupportedOperationException.
		List<PlaceShortModel> listItems = Arrays.asList(arrItem);
		
		mListItems = new ArrayList<PlaceShortModel>();
		mListItems.addAll(listItems);
	}
	
	public void addItems(ArrayList<PlaceShortModel> listItems) {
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
	 * Returns the backing list itself, not a copy; changes made through it reach the grid after
	 * notifyDataSetChanged.
	 */
	public ArrayList<PlaceShortModel> getItems() {
		return mListItems;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PlaceShortModel listItem = (PlaceShortModel)getItem(position);
		
		ViewHolder holder;
		
		// A null convertView means no recycled row is available. The layout is then inflated and
		// its views are looked up once into a ViewHolder kept as the row's tag, so later reuse
		// skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_saleplace, parent, false);
			
			holder.photo = (ImageView)convertView.findViewById(R.id.ivPhoto);
			holder.name = (TextView)convertView.findViewById(R.id.tvName);
			holder.from = (TextView)convertView.findViewById(R.id.tvFrom);
			holder.bgprice = (LinearLayout)convertView.findViewById(R.id.bgPrice);
			holder.priceDummy = (TextView)convertView.findViewById(R.id.tvPriceDummy);
			holder.price = (TextView)convertView.findViewById(R.id.tvPrice);
			holder.description = (TextView)convertView.findViewById(R.id.tvDescription);
			holder.rating = (RatingBar)convertView.findViewById(R.id.rbRating);
			// Indicator mode makes the rating bars display-only, so taps cannot change them.
			holder.rating.setIsIndicator(true);
			holder.star = (RatingBar)convertView.findViewById(R.id.rbStar);
			holder.star.setIsIndicator(true);
			holder.note1 = (TextView)convertView.findViewById(R.id.tvNote1);
			holder.note2 = (TextView)convertView.findViewById(R.id.tvNote2);
			
			convertView.setTag(holder);			
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		
		// A recycled row keeps the previous item's visibilities and texts, so each branch sets
		// visibility explicitly for the views it uses.
		if (listItem.getAcceptBooking()==1) {
			holder.bgprice.setVisibility(View.VISIBLE);
			holder.from.setVisibility(View.VISIBLE);
			holder.price.setVisibility(View.VISIBLE);
			holder.priceDummy.setVisibility(View.VISIBLE);
			holder.description.setVisibility(View.GONE);
			
			// With a positive discount, a formatted price of "100" and a formatted percent of
			// "20%" give "100 (save 20%)"; otherwise the formatted price stands alone.
			if (listItem.getDiscountPercent()>0) {
				holder.price.setText(String.format("%s (save %s)", listItem.getFPricePublished(), listItem.getFDiscountPercent()));
			} else {
				holder.price.setText(listItem.getFPricePublished());
			}
			
			holder.priceDummy.setText(holder.price.getText());
			
			// Notes fill from note1 first. Auto-confirmed plus booking without payment shows
			// instant then pay later. Auto-confirmed alone shows only instant. Booking without
			// payment alone moves pay later into note1. Neither hides both.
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
		} else {			
			holder.bgprice.setVisibility(View.GONE);
			holder.from.setVisibility(View.GONE);
			holder.price.setVisibility(View.GONE);
			holder.note1.setVisibility(View.GONE);
			holder.note2.setVisibility(View.GONE);			
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(listItem.getCityAreaName());
		}
		
		// A negative distance means none is shown. Otherwise the name gets a two-decimal prefix,
		// so 3.456 gives "3.46km Name"; String.format uses the default locale, so the separator
		// can be a comma.
		if (listItem.getDistanceKM()>=0) {
			holder.name.setText(String.format("%.2fkm %s", listItem.getDistanceKM(), listItem.getName()));
		} else {
			holder.name.setText(listItem.getName());
		}
		
		// Categories "HOT" and "RST" show the star rating and all others the editor rating. The
		// hidden bar is INVISIBLE rather than GONE, so it keeps its space in the layout. A
		// non-null category ID is expected here.
		if (listItem.getCategoryID().equals("HOT") || listItem.getCategoryID().equals("RST")) {
			holder.star.setRating(listItem.getStarRating());
			holder.star.setVisibility(View.VISIBLE);
			holder.rating.setVisibility(View.INVISIBLE);
		} else {
			holder.rating.setRating(listItem.getEditorRating());
			holder.rating.setVisibility(View.VISIBLE);
			holder.star.setVisibility(View.INVISIBLE);
		}
		
		// AQuery's image call loads the URL into the ImageView with memory and file caching on and
		// no target width. The no_photo drawable is the fallback.
		AQuery aq = new AQuery(convertView);
		
		// For example, a density of 1.0 picks getPhotoT and a density of 2.0 picks getPhotoS.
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
	 * Stores each filter as given, with no range checks such as minimum against maximum; the
	 * arrays are kept by reference.
	 */
	public void setFilter(String[] FilterAreas, String[] FilterFacilities, String[] FilterStarRatings, 
			        int FilterPriceMin, int FilterPriceMax, float FilterLocationLat, float FilterLocationLon,
			        int FilterDistance,  float FilterRate) {
		_filterAreas = FilterAreas;
		_filterFacilities = FilterFacilities;
		_filterStarRatings = FilterStarRatings;
		_filterPriceMin = FilterPriceMin;
		_filterPriceMax = FilterPriceMax;
		_filterDistance = FilterDistance;
		_filterLocationLat = FilterLocationLat;
		_filterLocationLon = FilterLocationLon;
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
	
	public int getFilterDistance() {
		return _filterDistance;
	}
	
	public float getFilterLocationLat() {
		return _filterLocationLat;
	}
	
	public float getFilterLocationLon() {
		return _filterLocationLon;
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
	 * Caches one row's child views so a recycled row can be refilled without lookups.
	 */
	private static class ViewHolder {
		ImageView photo;
		TextView name;
		TextView from;
		LinearLayout bgprice;
		TextView priceDummy;
		TextView price;
		TextView description;
		RatingBar rating;
		RatingBar star;
		TextView note1;
		TextView note2;
	}

}
