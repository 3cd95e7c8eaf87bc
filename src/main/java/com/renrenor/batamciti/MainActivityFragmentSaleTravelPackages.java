/*
 * Shows sale travel packages in a pull-to-refresh grid, loaded a page at a time from a web API and
 * kept in an adapter stored on MainActivity, so a recreated view reuses the loaded list. Scrolling
 * near the end appends the next page. Pulling down clears the filters and reloads from the first
 * item. sort and filter store new criteria and reload, and a request already in flight makes them
 * wait for onFinish. The sort and filter criteria live both in this fragment's fields and on the
 * adapter; before paging, the adapter's copy is read back so later pages match the first.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.TravelPackageListAdapter;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.IFragment;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragmentSaleTravelPackages extends SherlockFragment implements AbsListView.OnScrollListener, IFragment {
	/**
	 * True from just before a request is sent until its onFinish runs; loadListAdapter does
	 * nothing while it is set.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a page request returns no items, which ends paging.
	 */
	private boolean _mReachedLimit = false;
	/** A sort or filter asked for while a request was in flight; onFinish loads it. */
	private boolean _mReloadPending = false;

	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private TextView _mEmptyView;
	private TravelPackageListAdapter _mAdapter;

	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";
	private String[] _filterAreas;
	private String[] _filterPlaces;
	private String[] _filterFacilities;
	private String[] _filterStarRatings;
	/**
	 * Prices in the user's currency; loadListAdapter converts them to SGD with _filterRate before
	 * they go into the URL.
	 */
	private int _filterPriceMin;
	private int _filterPriceMax;
	private float _filterRate;

	/**
	 * Eleven slots, in order: start offset, sort field, sort order, areas, places, facilities,
	 * star ratings, min price, max price, sale date, current time in milliseconds.
	 */
	private static String API_URL = "http://www.travelportal.example/svc2/sale_travel_packages2/YOUR_API_KEY/%d/%s/%s/%s/%s/%s/%s/%d/%d/%s/%d";

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// The empty view set up below starts with a wait message and is replaced on network
		// failure or when a reload finds no package.
		View v = inflater.inflate(R.layout.grid_travelpackage, container, false);
		
		_mPullRefreshGridView = (PullToRefreshGridView) v.findViewById(R.id.gridTravelPackage);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-down keeps the current sort but drops every filter, and it lifts the paging
				// stop so the reload can run.
				_mReachedLimit = false;
				_filterAreas = null;
				_filterPlaces = null;
				_filterFacilities = null;
				_filterStarRatings = null;
				_filterPriceMin = 0;
				_filterPriceMax = 0;
				_filterRate = 0f;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});

		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TravelPackageShortModel shortdata = (TravelPackageShortModel) _mAdapter.getItem(position);
				
				Intent i = new Intent(getActivity(), TravelPackageActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});

		// Built in code and handed to the pull-to-refresh wrapper, which shows it while the grid
		// has no items.
		_mEmptyView = new TextView(getActivity());
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		
		_mPullRefreshGridView.setOnScrollListener(this);
		
		// Reuses the adapter kept by MainActivity, so only a missing or empty list triggers a
		// network load here.
		MainActivity mainActivity = (MainActivity) this.getActivity();
		_mAdapter = mainActivity.getTravelPackageAdapter();
		
		if (_mAdapter == null || _mAdapter.getCount() == 0) {
			loadListAdapter(true);		
		} else {
			_mPullRefreshGridView.setAdapter(_mAdapter);
		}
		
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onStart() {		
		super.onStart();
	}
	
	public void onResume() {		
		super.onResume();
		// Registers this fragment with MainActivity again, then lets refresh() reprice the items
		// or reload them for a new sale date.
		MainActivity mainActivity = (MainActivity) this.getActivity();
		mainActivity.setFragmentTravelPackage(this);
	
		refresh();
	}

	@SuppressWarnings("deprecation")
	private void loadListAdapter(final boolean refresh) {
		// One request at a time. _mLoading is cleared only in onFinish, which also runs after a
		// failure; a sort or filter asked for meanwhile is kept and run there.
		if (_mLoading) return;
		// Once an empty page has ended paging, every load, refresh included, is skipped until a
		// caller clears _mReachedLimit. Pull-down, reloadData, sort, filter and refresh() clear
		// it; onCreateView does not.
		if (_mReachedLimit) return;
		
		final MainActivity mainActivity = (MainActivity) this.getActivity();
		
		// The offset is the number of items already loaded: with 20 items shown, the next page is
		// asked for from 20. A refresh always starts at 0.
		int start = 0;
		
		// When paging, the criteria stored on the adapter win, so the next page matches the list
		// on screen. On refresh the fields, just set by sort, filter or pull-down, are used
		// instead.
		if (_mAdapter != null && !refresh) {
			start = _mAdapter.getCount();
			
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			_filterAreas = _mAdapter.getFilterAreas();
			_filterPlaces = _mAdapter.getFilterPlaces();
			_filterStarRatings = _mAdapter.getFilterStarRatings();
			_filterFacilities = _mAdapter.getFilterFacilities();
			_filterPriceMin = _mAdapter.getFilterPriceMin();
			_filterPriceMax = _mAdapter.getFilterPriceMax();
			_filterRate = _mAdapter.getFilterRate();	
		}
		
		final JSONObject jcurrency;
		// The server takes SGD prices. Example: a minimum of 150 with rate 1.5 is sent as 100, and
		// the int cast drops any fraction. With a rate of 0 or less, the prices are sent
		// unchanged.
		int filterPriceMinSGD = _filterPriceMin;
		int filterPriceMaxSGD = _filterPriceMax;
		
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(this.getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			if (!jcurrency.getString("currency_id").equals("SGD")) {
				if (_filterRate > 0) {
					filterPriceMinSGD = (int)(_filterPriceMin / _filterRate);
					filterPriceMaxSGD = (int)(_filterPriceMax / _filterRate);
				}
			}
		} catch (JSONException e1) {
			// A bad stored currency aborts the load before the progress bar or _mLoading is
			// touched.
			e1.printStackTrace();
			return;
		}
			
		// Each filter array is joined with underscores, and "_" stands for no filter. Example:
		// {"a","b"} becomes "[a, b]" and then "a_b". Spaces inside values are removed too.
		String _filterAreasStr = "_";
		if (_filterAreas != null && _filterAreas.length > 0)
			_filterAreasStr = Arrays.toString(_filterAreas).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
		
		String _filterPlacesStr = "_";
		if (_filterPlaces != null && _filterPlaces.length > 0)
			_filterPlacesStr = Arrays.toString(_filterPlaces).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
		
		String _filterStarRatingsStr = "_";	
		if (_filterStarRatings != null && _filterStarRatings.length > 0)
			_filterStarRatingsStr = Arrays.toString(_filterStarRatings).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
		
		String _filterFacilitiesStr = "_";
		if (_filterFacilities != null && _filterFacilities.length > 0)
			_filterFacilitiesStr = Arrays.toString(_filterFacilities).replace("[", "").replace("]", "")
									.replace(",", "_").replace(" ", "");

		// The flag is set only after every early return above, so no path out of this method
		// leaves it stuck.
		mainActivity.ShowProgressBar();
		_mLoading = true;
		
		final String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		
		// The timestamp in the last slot makes every request URL different.
		String url = String.format(API_URL, start, _sortField, _sortOrder, _filterAreasStr, _filterPlacesStr, _filterFacilitiesStr, _filterStarRatingsStr, 
				filterPriceMinSGD, filterPriceMaxSGD, saleDate, System.currentTimeMillis());
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				// The error text invites a pull to retry; onFinish still runs afterwards and
				// clears the loading state.
				public void onFailure(Throwable e, String response) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}

				public void onSuccess(String response) {
					try {
						if (response != null) {
							JSONObject jdata = new JSONObject(response);
							JSONArray arrItem = jdata.getJSONArray("data");
							// The rate from the response is passed to each item together with the
							// preferred currency to convert its price.
							float xrate = Float.valueOf(jdata.getString("rate"));
							
							// An empty page while paging stops further paging. An empty refresh
							// shows the no-package text and falls through, so the old list is
							// replaced by an empty adapter.
							if (arrItem.length() == 0) {
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								}
								
								_mEmptyView.setText(R.string.no_package_found);
							}

							JSONObject jItem;
							ArrayList<TravelPackageShortModel> listItems = new ArrayList<TravelPackageShortModel>();
							int len = arrItem.length();
							for (int i = 0; i < len; i++) {
								jItem = arrItem.getJSONObject(i);
								TravelPackageShortModel item = new TravelPackageShortModel(jItem, jcurrency.getString("currency_id"), xrate);
								listItems.add(item);
							}
							
							// A refresh builds a new adapter carrying the criteria this request
							// used and the sale date, and hands it to MainActivity. A later page
							// is appended to the existing adapter instead.
							if (_mAdapter == null || refresh) {
								_mAdapter = new TravelPackageListAdapter(mainActivity, listItems);
								_mAdapter.setSort(_sortField, _sortOrder);
								_mAdapter.setFilter(_filterAreas, _filterPlaces, _filterFacilities, _filterStarRatings, 
										_filterPriceMin, _filterPriceMax, _filterRate);
								_mAdapter.setSaleDate(MainActivity.SALE_DATE);
								mainActivity.setTravelPackageAdapter(_mAdapter);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							} else {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							}

							_mPullRefreshGridView.onRefreshComplete();
						} else {
							_mEmptyView.setText(R.string.pull_to_retry_no_internet);
							Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();	
						}
					} catch (JSONException e) {
						Toast.makeText(mainActivity, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}

				// Runs after success and after failure alike. A sort or filter asked for during
				// the request is loaded now, unless the fragment has been detached.
				public void onFinish() {
					mainActivity.HideProgressBar();
					_mPullRefreshGridView.onRefreshComplete();
					_mLoading = false;
					if (_mReloadPending && isAdded()) {
						_mReloadPending = false;
						// Cleared because a pending request may have ended paging, and the reload
						// must not be skipped for that.
						_mReachedLimit = false;
						loadListAdapter(true);
					}
				}
			});
		} catch (Exception e) {
			// A throw here clears the loading state that the handler would otherwise have cleared.
			mainActivity.HideProgressBar();
			_mLoading = false;
			Log.e("log_tag", String.valueOf(e.getLocalizedMessage()));
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads when the last visible row reaches the next-to-last item. Example: first 10,
		// visible 6, total 17 gives 16 >= 16. This callback fires often, and the guards in
		// loadListAdapter keep duplicate requests from being sent.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

		if (loadMore) {
			loadListAdapter(false);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void refresh() {
		// With nothing loaded there is nothing to reprice; onCreateView has already started the
		// first load.
		if (_mAdapter == null || _mAdapter.getCount() <= 0) return;
		
		// For the same sale date, only the preferred currency is checked. The first item stands
		// for the whole list, and on a change every item is repriced in place without a request.
		if (_mAdapter.getSaleDate() != null && _mAdapter.getSaleDate().equals(MainActivity.SALE_DATE)) {
			JSONObject jcurrency;
			try {
				jcurrency = JSONSharedPreferences.loadJSONObject(this.getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
				ArrayList<TravelPackageShortModel> listItems = _mAdapter.getItems();
				if (!listItems.get(0).getCurrencyID().equals(jcurrency.getString("currency_id"))) {
					for (TravelPackageShortModel item: listItems) {
						item.setPrefCurrencyID(jcurrency.getString("currency_id"));
					}
					_mAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else { // tanggal sale sudah berganti
			// A different sale date means the list is stale, so the paging stop is lifted and the
			// list is reloaded from the start.
			_mReachedLimit = false;
			loadListAdapter(true);
		}
	}

	public void reloadData() {
		_mReachedLimit = false;
		loadListAdapter(true);
	}

	public void sort(String sortField, String sortOrder) {		
		_sortField = sortField;
		_sortOrder = sortOrder;
		_mReachedLimit = false;

		// Keeps the adapter's current filters so the reload applies them together with the new
		// sort.
		if (_mAdapter != null) {
			_filterAreas = _mAdapter.getFilterAreas();
			_filterPlaces = _mAdapter.getFilterPlaces();
			_filterFacilities = _mAdapter.getFilterFacilities();
			_filterStarRatings = _mAdapter.getFilterStarRatings();
			_filterPriceMin = _mAdapter.getFilterPriceMin();
			_filterPriceMax = _mAdapter.getFilterPriceMax();
			_filterRate = _mAdapter.getFilterRate();
			
			_mAdapter.setSort(sortField, sortOrder);
		}
		
		// loadListAdapter returns at once during a request, so the flag makes onFinish run this
		// reload afterwards.
		if (_mLoading) _mReloadPending = true;
		loadListAdapter(true);
	}

	public void filter(String[] areas, String[] places, String[] facilities, String[] starRatings, int priceMin, int priceMax, 
			float locationLat, float locationLon, int distance, float rate) {		
		_filterAreas = areas;
		_filterPlaces = places;
		_filterFacilities = facilities;
		_filterStarRatings = starRatings;
		_filterPriceMin = priceMin;
		_filterPriceMax = priceMax;
		_filterRate = rate;
		_mReachedLimit = false;

		// Keeps the adapter's current sort so the reload applies it together with the new filters.
		if (_mAdapter != null) {
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			
			_mAdapter.setFilter(_filterAreas, _filterPlaces, _filterFacilities, _filterStarRatings, _filterPriceMin, _filterPriceMax, _filterRate);
		}

		if (_mLoading) _mReloadPending = true;
		loadListAdapter(true);
	}

}
