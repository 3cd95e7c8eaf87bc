/*
 * Shows a pull-to-refresh grid of sale places fetched page by page from a web service. Sort and
 * filter state lives in fields here and is mirrored onto a PlaceListAdapter that MainActivity
 * keeps across fragment recreation. loadListAdapter builds the request URL, and its callbacks
 * either append a page or replace the adapter. Scrolling near the end asks for the next page;
 * pull-down, sort, filter and reloadData reload from offset zero, and refresh does so only when
 * the sale date changed. _mLoading allows one request at a time, _mReachedLimit stops paging after
 * an empty page, and _mReloadPending replays a sort or filter that arrived mid-request.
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
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.IFragment;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragmentSaleMores extends SherlockFragment implements AbsListView.OnScrollListener, IFragment {
	/**
	 * Twelve placeholders, filled in loadListAdapter in this order: start offset, sort field, sort
	 * order, areas, facilities, min price, max price, latitude, longitude, distance, sale date and
	 * the current time in milliseconds, so no two calls send the same URL.
	 */
	private static String API_URL = "http://www.listings.example/svc2/sale_places_more2/YOUR_API_KEY/%d/%s/%s/%s/%s/%d/%d/%s/%s/%d/%s/%d";

	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	private TextView _mEmptyView;
	private boolean _mLoading = false;
	/**
	 * Set only when a paging request (refresh false) returns no items; while set, loadListAdapter
	 * does nothing.
	 */
	private boolean _mReachedLimit = false;
	/** A sort or filter asked for while a request was in flight; onFinish loads it. */
	private boolean _mReloadPending = false;

	/**
	 * Defaults until sort() sets them or a paging load copies them back from the adapter.
	 */
	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";
	private String[] _filterAreas;
	private String[] _filterFacilities;
	private int _filterPriceMin;
	private int _filterPriceMax;
	private float _filterLocationLat;
	private float _filterLocationLon;
	private int _filterDistance;
	/**
	 * Divisor that converts the price filters to SGD when the preferred currency is not SGD; zero
	 * means the prices are sent unconverted.
	 */
	private float _filterRate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.grid_place, container, false);
		_mPullRefreshGridView = (PullToRefreshGridView) v.findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-down clears every filter but keeps the sort, then reloads from offset zero;
				// if a request is already running, the call is dropped.
				_mReachedLimit = false;
				_filterAreas = null;
				_filterFacilities = null;
				_filterPriceMin = 0;
				_filterPriceMax = 0;
				_filterDistance = 0;
				_filterLocationLat = 0;
				_filterLocationLon = 0;
				_filterRate = 0;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				Intent i = new Intent(getActivity(), PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				i.putExtra("viewsaleitems", true);
				startActivity(i);
			}
		});
		// Starts as a please-wait message and is replaced after a failure or an empty first page.
		_mEmptyView = new TextView(getActivity());
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);

		_mPullRefreshGridView.setOnScrollListener(this);

		MainActivity mainActivity = (MainActivity) getActivity();

		// A recreated fragment reuses the rows held by MainActivity; only a missing or empty
		// adapter starts a fresh load.
		_mAdapter = mainActivity.getSaleMoreAdapter();
		if (_mAdapter == null || _mAdapter.getCount() == 0) {
			loadListAdapter(true);
		} else {
			_mPullRefreshGridView.setAdapter(_mAdapter);
		}

		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity mainActivity = (MainActivity) getActivity();
		// Registers with MainActivity first, then refresh() either re-tags currency in place or
		// reloads when the sale date changed.
		mainActivity.setFragmentMore(this);

		refresh();
	}

	private void loadListAdapter(final boolean refresh) {
		// Only one request runs at a time, and this also drops refreshes while a page is loading
		// (a sort or filter is kept for onFinish). _mLoading is cleared only in onFinish.
		// _mReachedLimit stays set until a pull-down, reloadData, sort, filter or refresh() clears it.
		if (_mLoading || _mReachedLimit) {
			return;
		}

		// When paging onto an existing adapter, the offset is the row count (20 rows loaded gives
		// start=20), and sort and filters are read back from the adapter so the next page matches
		// the earlier ones.
		int start = 0;
		if (_mAdapter != null && !refresh) {
			start = _mAdapter.getCount();
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			_filterAreas = _mAdapter.getFilterAreas();
			_filterFacilities = _mAdapter.getFilterFacilities();
			_filterPriceMin = _mAdapter.getFilterPriceMin();
			_filterPriceMax = _mAdapter.getFilterPriceMax();
			_filterDistance = _mAdapter.getFilterDistance();
			_filterLocationLat = _mAdapter.getFilterLocationLat();
			_filterLocationLon = _mAdapter.getFilterLocationLon();
			_filterRate = _mAdapter.getFilterRate();
		}

		// Example: preferred currency not SGD, rate 2.0, min 300 and max 900 become 150 and 450,
		// truncated by the int cast. A JSONException while reading the preference ends the method
		// before _mLoading is set.
		int filterPriceMinSGD = _filterPriceMin;
		int filterPriceMaxSGD = _filterPriceMax;
		final JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(), MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_CURRENCY);
			// Price filters are sent to the server in SGD
			if (!jcurrency.getString("currency_id").equals("SGD") && _filterRate > 0) {
				filterPriceMinSGD = (int) (_filterPriceMin / _filterRate);
				filterPriceMaxSGD = (int) (_filterPriceMax / _filterRate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Example: ["a", "b"] becomes "[a, b]" from Arrays.toString and then "a_b"; a null or
		// empty array is sent as "_". Spaces inside values are removed too.
		String _filterAreasStr = "_";
		if (_filterAreas != null && _filterAreas.length > 0) {
			_filterAreasStr = Arrays.toString(_filterAreas).replace("[", "").replace("]", "").replace(",", "_")
					.replace(" ", "");
		}
		String _filterFacilitiesStr = "_";
		if (_filterFacilities != null && _filterFacilities.length > 0) {
			_filterFacilitiesStr = Arrays.toString(_filterFacilities).replace("[", "").replace("]", "").replace(",", "_")
					.replace(" ", "");
		}

		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.ShowProgressBar();

		// Cleared only in onFinish, or in the catch below if the client throws before the request
		// starts.
		_mLoading = true;
		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);

		String url = String.format(API_URL, start, _sortField, _sortOrder, _filterAreasStr, _filterFacilitiesStr,
				filterPriceMinSGD, filterPriceMaxSGD, String.valueOf(_filterLocationLat),
				String.valueOf(_filterLocationLon), _filterDistance, saleDate, System.currentTimeMillis());
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable e, String response) {
					// Only messages change here; onFinish still resets the loading state.
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(String response) {
					try {
						if (response != null) {
							JSONObject jdata = new JSONObject(response);
							final JSONArray arrItem = jdata.getJSONArray("data");
							// The server's rate and the preferred currency id are passed to each
							// PlaceShortModel.
							float xrate = Float.valueOf(jdata.getString("rate"));

							// An empty page while paging marks the limit and returns without
							// touching the adapter. An empty refresh shows the no-sale message and
							// still falls through, so an empty adapter replaces the old rows.
							if (arrItem.length() == 0) {
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								}
								_mEmptyView.setText(R.string.no_sale_found_in_this_category);
							}

							ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
							for (int i = 0; i < arrItem.length(); i++) {
								JSONObject jItem = arrItem.getJSONObject(i);
								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}

							// Paging appends. A refresh builds a new adapter carrying the current
							// sort, filters (places passed as null) and sale date, so later paging
							// and refresh() can read them back, and stores it in MainActivity.
							if (_mAdapter != null && !refresh) {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							} else {
								_mAdapter = new PlaceListAdapter(mainActivity, listItems);
								_mAdapter.setSort(_sortField, _sortOrder);
								_mAdapter.setFilter(_filterAreas, _filterFacilities, null, _filterPriceMin,
										_filterPriceMax, _filterLocationLat, _filterLocationLon, _filterDistance,
										_filterRate);
								_mAdapter.setSaleDate(MainActivity.SALE_DATE);
								mainActivity.setSaleMoreAdapter(_mAdapter);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}

							_mPullRefreshGridView.onRefreshComplete();
						} else {
							_mEmptyView.setText(R.string.pull_to_retry_no_internet);
							Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A parse error leaves the current adapter as it was.
						Toast.makeText(mainActivity, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFinish() {
					// Runs after success or failure. A pending sort or filter reloads only while
					// the fragment is still attached, with the limit cleared first.
					mainActivity.HideProgressBar();
					_mPullRefreshGridView.onRefreshComplete();
					_mLoading = false;
					if (_mReloadPending && isAdded()) {
						_mReloadPending = false;
						_mReachedLimit = false;
						loadListAdapter(true);
					}
				}
			});
		} catch (Exception e1) {
			mainActivity.HideProgressBar();
			_mLoading = false;
			Log.e("log_tag", String.valueOf(e1.getLocalizedMessage()));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible position reaches the second-to-last item: first 10, visible
		// 8, total 19 gives 18 >= 18. With an empty grid, 0 >= -1 also holds.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void refresh() {
		// Nothing to refresh until rows exist.
		if (_mAdapter == null || _mAdapter.getCount() <= 0) {
			return;
		}
		// The same sale date only re-tags currency, and only when the first item's currency
		// differs from the preference. A different or missing date forces a full reload.
		if (_mAdapter.getSaleDate() != null && _mAdapter.getSaleDate().equals(MainActivity.SALE_DATE)) {
			try {
				JSONObject jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(),
						MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
				ArrayList<PlaceShortModel> listItems = _mAdapter.getItems();
				if (!listItems.get(0).getCurrencyID().equals(jcurrency.getString("currency_id"))) {
					for (PlaceShortModel item : listItems) {
						item.setPrefCurrencyID(jcurrency.getString("currency_id"));
					}
					_mAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			_mReachedLimit = false;
			loadListAdapter(true);
		}
	}

	@Override
	public void reloadData() {
		// Clears the limit so the reload is not skipped; a running request still makes it a no-op.
		_mReachedLimit = false;
		loadListAdapter(true);
	}

	@Override
	public void sort(String sortField, String sortOrder) {
		// The filters are taken from the adapter so the reload keeps them. During a request,
		// loadListAdapter returns at once and onFinish runs the reload using these fields.
		_sortField = sortField;
		_sortOrder = sortOrder;
		_mReachedLimit = false;
		if (_mAdapter != null) {
			_filterAreas = _mAdapter.getFilterAreas();
			_filterFacilities = _mAdapter.getFilterFacilities();
			_filterPriceMin = _mAdapter.getFilterPriceMin();
			_filterPriceMax = _mAdapter.getFilterPriceMax();
			_filterDistance = _mAdapter.getFilterDistance();
			_filterLocationLat = _mAdapter.getFilterLocationLat();
			_filterLocationLon = _mAdapter.getFilterLocationLon();
			_filterRate = _mAdapter.getFilterRate();
			_mAdapter.setSort(sortField, sortOrder);
		}
		if (_mLoading) {
			_mReloadPending = true;
		}
		loadListAdapter(true);
	}

	@Override
	public void filter(String[] areas, String[] places, String[] facilities, String[] starratings, int priceMin,
			int priceMax, float locationLat, float locationLon, int distance, float rate) {
		// The places and starratings arguments are not used; the adapter gets null for places. A
		// running request defers the reload to onFinish, as in sort.
		_filterAreas = areas;
		_filterFacilities = facilities;
		_filterPriceMin = priceMin;
		_filterPriceMax = priceMax;
		_filterDistance = distance;
		_filterLocationLat = locationLat;
		_filterLocationLon = locationLon;
		_filterRate = rate;
		_mReachedLimit = false;
		if (_mAdapter != null) {
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			_mAdapter.setFilter(_filterAreas, _filterFacilities, null, _filterPriceMin, _filterPriceMax,
					_filterLocationLat, _filterLocationLon, _filterDistance, _filterRate);
		}
		if (_mLoading) {
			_mReloadPending = true;
		}
		loadListAdapter(true);
	}
}
