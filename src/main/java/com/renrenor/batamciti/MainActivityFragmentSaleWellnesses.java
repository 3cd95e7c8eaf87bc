/*
 * Shows sale-wellness places in a pull-to-refresh grid. Places are fetched one page at a time from
 * a web service, with the sort, filters and sale date encoded in the URL. onCreateView reuses the
 * adapter cached in MainActivity or starts a first load. onScroll appends pages as the end of the
 * grid nears, while pull-down, sort, filter, reloadData and refresh() reload from offset zero.
 * loadListAdapter is the single path to the network; its callbacks build or extend the
 * PlaceListAdapter, and the _mLoading, _mReachedLimit and _mReloadPending flags decide whether a
 * request may start.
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

public class MainActivityFragmentSaleWellnesses extends SherlockFragment implements AbsListView.OnScrollListener, IFragment{

	/**
	 * Twelve placeholders are filled in loadListAdapter, in this order: offset, sort field, sort
	 * order, areas, facilities, min price, max price, latitude, longitude, distance, sale date and
	 * the current time in milliseconds. The time makes every request URL different.
	 */
	private static String API_URL = "http://api.example/svc2/sale_wellnesses2/API_KEY_PLACEHOLDER/%d/%s/%s/%s/%s/%d/%d/%s/%s/%d/%s/%d";
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private TextView _mEmptyView;
	private boolean _mLoading = false;
	/**
	 * Set when a paging request returns no items. It blocks further loads until a reload path
	 * clears it.
	 */
	private boolean _mReachedLimit = false;
	/** A sort or filter asked for while a request was in flight; onFinish loads it. */
	private boolean _mReloadPending = false;
	
	private PlaceListAdapter _mAdapter;
	/**
	 * The sort and filter fields hold the values sent on the next request. For paging they are
	 * re-read from the adapter; for reloads they must already be set by sort, filter or pull-down.
	 */
	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";

	private String[] _filterAreas;
	private String[] _filterFacilities;
	private int _filterPriceMin;
	private int _filterPriceMax;
	private int _filterDistance;
	private float _filterLocationLat;
	private float _filterLocationLon;
	/**
	 * Divisor that turns the entered price limits into SGD. Zero leaves the limits unconverted.
	 */
	private float _filterRate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.grid_place, container, false);
		
		_mPullRefreshGridView = (PullToRefreshGridView) v.findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Pull-down clears the filter fields so the new adapter is built unfiltered, while
				// the sort fields are kept.
				_mReachedLimit = false;
				_filterAreas = null;
				_filterFacilities =null;
				
				_filterPriceMin =0;
				_filterPriceMax = 0;
				_filterDistance = 0;
				_filterLocationLat =0;
				_filterLocationLon = 0;
				_filterRate = 0;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				
			}
			
		});
		
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The adapter's item at the tapped position is passed whole to PlaceActivity, with
				// the viewsaleitems flag set to true.
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				Intent i = new Intent(getActivity(), PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				i.putExtra("viewsaleitems", true);
				startActivity(i);

			}
		});
		
		// The grid shows this view while it has no items. Its text is changed later to the
		// no-place or no-connection message.
		_mEmptyView = new TextView(getActivity());
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		
		_mPullRefreshGridView.setOnScrollListener(this);
		
		final MainActivity mainActivity = (MainActivity) getActivity();
		// MainActivity holds the adapter across view re-creation, so a returning view shows cached
		// items without a request. A missing or empty adapter triggers a fresh load instead.
		_mAdapter = mainActivity.getSaleWellnessAdapter();
		if (_mAdapter == null || _mAdapter.getCount() == 0)
			loadListAdapter(true);
		else
			_mPullRefreshGridView.setAdapter(_mAdapter);
		
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity mainActivity = (MainActivity) getActivity();					
		// Registers this fragment with the activity before refresh() checks the sale date and
		// currency.
		mainActivity.setFragmentWellness(this);
		refresh();		
	}

	private void loadListAdapter(boolean refresh){
		// _mLoading is set before the request and cleared only in onFinish, so scroll events
		// cannot start overlapping page requests; a sort or filter asked for meanwhile is kept and
		// run in onFinish. Once _mReachedLimit is set, nothing loads until pull-down, reloadData,
		// sort, filter or refresh() clears it.
		if (!_mLoading && !_mReachedLimit)
		{
			int start = 0;
			// Paging (refresh false) continues from the adapter's item count and takes sort and
			// filters from the adapter, so each page matches the earlier ones. A reload starts at
			// 0 with the values already in the fields.
			if (_mAdapter != null && refresh ==false)
			{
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

			// The service expects price limits in SGD
			int filterPriceMinSGD = _filterPriceMin;
			int filterPriceMaxSGD = _filterPriceMax;
			JSONObject jcurrency;
			try {
				jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
				// Example: with a preferred currency other than SGD, limits of 100 to 400 and a
				// rate of 0.8 give 125 to 500. The int cast drops any fraction.
				if (!jcurrency.getString("currency_id").equals("SGD") && _filterRate >0){
					filterPriceMinSGD = (int) (_filterPriceMin/_filterRate);
					filterPriceMaxSGD = (int) (_filterPriceMax/_filterRate);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Without a stored currency, nothing is requested and _mLoading stays false.
				return;
			}
			
			// Join the selected values with "_", or "_" when nothing is selected
			String _filterAreasStr = "_";
			if (_filterAreas != null && _filterAreas.length > 0)
			{
				// Example: {"a","b"} prints as "[a, b]", loses its brackets, has its comma turned
				// into an underscore and its spaces dropped, giving "a_b". Any space inside a
				// value is dropped as well.
				_filterAreasStr = Arrays.toString(_filterAreas).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
			}
			String _filterFacilitiesStr = "_";
			if (_filterFacilities != null && _filterFacilities.length > 0)
			{
				_filterFacilitiesStr = Arrays.toString(_filterFacilities).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
			}
			
			final MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.ShowProgressBar();			
			_mLoading = true;
			// The raw MainActivity.SALE_DATE is what the adapter stores and refresh() compares;
			// only the reformatted value goes into the URL.
			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			String url = String.format(API_URL, start, _sortField, _sortOrder, _filterAreasStr, _filterFacilitiesStr, filterPriceMinSGD, filterPriceMaxSGD, 
					String.valueOf(_filterLocationLat), String.valueOf(_filterLocationLon), _filterDistance, 
					saleDate, System.currentTimeMillis());
			
			try{

				AsyncHttpClient client = new AsyncHttpClient();
				client.get(url, new AsyncHttpResponseHandler() {					

					@Override
					public void onFailure(Throwable e, String response) {
						_mEmptyView.setText(R.string.pull_to_retry_no_internet);
						Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();															
					}

					@Override
					public void onSuccess(String response) {
						try {
							if (response != null)
							{
								JSONObject jdata = new JSONObject(response);
								JSONArray arrItem = jdata.getJSONArray("data");
								float xrate = Float.valueOf(jdata.getString("rate"));
								
								// An empty page while paging means the list is exhausted, so the
								// limit flag is set and the adapter is left untouched. An empty
								// reload goes on to install an empty adapter, so the empty view
								// shows the no-place message.
								if (arrItem.length() == 0)
								{
									if (refresh ==false)
									{
										_mReachedLimit = true;
										_mPullRefreshGridView.onRefreshComplete();
										return;
									}
									_mEmptyView.setText(R.string.no_place_found_in_this_category);
								}
								
								ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();

								for (int i = 0 ; i < arrItem.length(); i++){
									JSONObject jItem = arrItem.getJSONObject(i);
									// Each item is built with the preferred currency id and the
									// rate returned in the response.
									listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));									 						               
								}


								// A page is appended to the existing adapter. A reload builds a
								// new adapter carrying the sort, filters and raw sale date it
								// used, and stores it in MainActivity for reuse.
								if (_mAdapter != null && refresh== false)
								{
									_mAdapter.addItems(listItems);
									_mAdapter.notifyDataSetChanged();
								}
								else
								{
									_mAdapter = new PlaceListAdapter(mainActivity, listItems);	
									_mAdapter.setSort(_sortField, _sortOrder);
									_mAdapter.setFilter(_filterAreas, _filterFacilities, null, _filterPriceMin, _filterPriceMax, _filterLocationLat, _filterLocationLon, _filterDistance, _filterRate);
									_mAdapter.setSaleDate(MainActivity.SALE_DATE);
									mainActivity.setSaleWellnessAdapter(_mAdapter);
									_mPullRefreshGridView.setAdapter(_mAdapter);
								}
								_mPullRefreshGridView.onRefreshComplete();							
								

							}
							else
							{
								_mEmptyView.setText(R.string.pull_to_retry_no_internet);
								Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();															

							}

						} catch (JSONException e) {
							Toast.makeText(mainActivity, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mainActivity.HideProgressBar();
						_mPullRefreshGridView.onRefreshComplete();
						_mLoading = false;
						if (_mReloadPending && isAdded())
						{
							_mReloadPending = false;
							_mReachedLimit = false;
							loadListAdapter(true);
						}
					}

				});
			}
			catch (Exception e){
				// Reached if starting the request throws. Undoes the progress bar and loading flag
				// set just before the call.
				mainActivity.HideProgressBar();
				_mLoading = false;
				Log.e("log_tag", String.valueOf(e.getLocalizedMessage()));
			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {	
		// Example: 10 as the first visible item, 8 visible and 19 in total gives 18 >= 18, so the
		// next page is requested. The flags checked in loadListAdapter stop repeated scroll events
		// from stacking requests.
		boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);

		if (loadMore)
		{
			loadListAdapter(false);			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void refresh() {
		if (_mAdapter != null && _mAdapter.getCount() > 0)
		{
			// A changed sale date makes the cached items stale, so they are reloaded from offset
			// 0.
			if (_mAdapter.getSaleDate() == null || !_mAdapter.getSaleDate().equals(MainActivity.SALE_DATE))
			{
				_mReachedLimit = false;
				loadListAdapter(true);
			}
			else
			{
				JSONObject jcurrency;
				try {
					jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
					ArrayList<PlaceShortModel> listItems = _mAdapter.getItems();
					// Only the first item's currency is checked. When it differs from the
					// preference, every item is switched and the grid is redrawn without a network
					// request.
					if (!listItems.get(0).getCurrencyID().equals(jcurrency.getString("currency_id")))
					{
						for (PlaceShortModel item : listItems)
						{
							item.setPrefCurrencyID(jcurrency.getString("currency_id"));
						}					
						_mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	public void reloadData()
	{
		// Clears the limit so an earlier end of list does not block the full reload.
		_mReachedLimit = false;
		loadListAdapter(true);
	}
	
	public void sort(String sortField, String sortOrder){
		_sortField = sortField;
		_sortOrder = sortOrder;
		_mReachedLimit = false;
		
		// Current filters are copied from the adapter because a reload reads the fields, not the
		// adapter.
		if (_mAdapter != null){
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
		// While a request runs, loadListAdapter does nothing, so this flag makes onFinish run the
		// reload afterwards.
		if (_mLoading)
		{
			_mReloadPending = true;
		}
		loadListAdapter(true);
	}
	
	public void filter(String[] areas, String[] places, String[] facilities, String[] starratings, int priceMin, int priceMax, float locationLat, float locationLon, int distance, float rate){
		
		_filterAreas = areas;	 
		_filterFacilities = facilities;
		
		_filterPriceMin = priceMin;
		_filterPriceMax = priceMax;
		_filterDistance = distance;
		
		_filterLocationLat = locationLat;
		_filterLocationLon = locationLon;
		_filterRate = rate;
		
		_mReachedLimit = false;
		if (_mAdapter != null)
		{
			// The adapter's sort is kept so the filtered reload uses the same order.
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			
			_mAdapter.setFilter(_filterAreas, _filterFacilities, null, _filterPriceMin, _filterPriceMax, _filterLocationLat, _filterLocationLon, _filterDistance, _filterRate);
		}
		if (_mLoading)
		{
			_mReloadPending = true;
		}
		loadListAdapter(true);
	}
}
