/*
 * Shows a pull-to-refresh grid of sale places fetched page by page as JSON from a remote service,
 * and opens PlaceActivity for a tapped item. loadListAdapter builds the request URL from the
 * current sort, filters, prices (converted to SGD when needed) and sale date, then either replaces
 * the adapter on a refresh or appends to it when paging on scroll. The adapter is kept in
 * MainActivity so it outlives this view, and its stored sort and filter values are read back
 * before paging. _mLoading blocks overlapping requests, and _mReloadPending lets sort or filter
 * calls made during a request trigger one fresh load from onFinish.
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

public class MainActivityFragmentSaleGolfs extends SherlockFragment implements AbsListView.OnScrollListener, IFragment{
	
	/**
	 * Filled positionally by String.format in loadListAdapter: start offset, sort field, sort
	 * order, areas, facilities, min and max price, latitude, longitude, distance, sale date, then
	 * a timestamp so every request URL differs.
	 */
	private static String API_URL = "http://api.placeguide.example/svc2/sale_golfs2/YOUR_API_KEY/%d/%s/%s/%s/%s/%d/%d/%s/%s/%d/%s/%d";
		
	private GridView _mGridView; 
	private PullToRefreshGridView _mPullRefreshGridView;	
	private PlaceListAdapter _mAdapter;
	private TextView _mEmptyView;
	
	/**
	 * True from just before the request is sent until onFinish (or the send failure catch), so
	 * scroll events cannot start a second page load meanwhile.
	 */
	private boolean _mLoading = false;	
	/**
	 * Set when a page request returns no rows; stops further paging until a refresh, sort, filter
	 * or reloadData clears it.
	 */
	private boolean _mReachedLimit = false;
	/**
	 * Only set by sort or filter while a request is running; onFinish consumes it and starts a
	 * fresh load with the new parameters.
	 */
	private boolean _mReloadPending = false;
			
	private String _sortField = "editor_rating";
	private String _sortOrder = "DESC";		
	/**
	 * Area and facility filters are joined with underscores for the URL; null or empty is sent as
	 * a single underscore.
	 */
	private String[] _filterAreas;
	private String[] _filterFacilities;
	private int _filterPriceMin;
	private int _filterPriceMax;
	private float _filterLocationLat;
	private float _filterLocationLon;
	private int _filterDistance;	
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
				// Pull-down clears every filter but keeps the current sort, then reloads from
				// offset zero.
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
				// The model is passed whole as an extra, so PlaceShortModel must be serializable
				// or parcelable for putExtra to accept it.
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);				
				Intent i = new Intent(getActivity(), PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				i.putExtra("viewsaleitems", true);
				startActivity(i);					
			}
		});	
		
		// The empty view says "please wait" until a load fails or returns nothing, when the
		// callbacks replace its text.
		_mEmptyView = new TextView(getActivity());			
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);			
		_mPullRefreshGridView.setOnScrollListener(this);
				
		MainActivity mainActivity = (MainActivity) getActivity();
		// restore adapter from model
		_mAdapter = mainActivity.getSaleGolfAdapter();
		
		// Reuses the adapter MainActivity kept from an earlier view so the items are shown again
		// without a network call; an absent or empty one triggers a first load.
		if(_mAdapter != null && _mAdapter.getCount() != 0)
			_mPullRefreshGridView.setAdapter(_mAdapter);
		else 
			loadListAdapter(true);
		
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
		// Passes this fragment to the activity on every resume, then re-checks sale date and
		// currency against the shown items.
		mainActivity.setFragmentGolf(this);		
		
		refresh();		
	}
	        
	private void loadListAdapter(boolean refresh) {	
		
		// Both guards make this a no-op; callers that need a reload after a running request must
		// rely on _mReloadPending instead.
		if(_mLoading || _mReachedLimit)
			return;
		
		final MainActivity mainActivity = (MainActivity) getActivity();
				
		int start = 0;
		// When paging, the offset is the number of items already shown, and sort and filters are
		// taken from the adapter so the next page matches the current one.
		if(_mAdapter != null && !refresh){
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
											    				
		JSONObject jcurrency;
		// Prices default to the entered values; they are divided by the rate only for a non-SGD
		// currency with a positive rate, e.g. 100 at rate 0.8 becomes 125 and is truncated to an
		// int.
		int _filterPriceMinSGD = _filterPriceMin ;
		int _filterPriceMaxSGD = _filterPriceMax;
		
		try {				
			jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);			
			
			if(!jcurrency.getString("currency_id").equals("SGD") && _filterRate > 0){ // convert prices to SGD
				_filterPriceMinSGD = (int)(_filterPriceMin / _filterRate);
				_filterPriceMaxSGD = (int)(_filterPriceMax / _filterRate);			
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			// Without a stored currency no request is sent and the progress bar is never shown, so
			// there is nothing to hide.
			return;
		}
		
		String _filterAreasStr = "_";				
		// Arrays.toString gives "[a, b]"; stripping brackets and spaces and turning commas into
		// underscores yields "a_b".
		if(_filterAreas != null && _filterAreas.length > 0)
			_filterAreasStr = Arrays.toString(_filterAreas).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
		
		String _filterFacilitiesStr = "_";				
		if(_filterFacilities != null && _filterFacilities.length > 0)
			_filterFacilitiesStr = Arrays.toString(_filterFacilities).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
				
		mainActivity.ShowProgressBar();		
		_mLoading = true;
		
		// Converts MainActivity.SALE_DATE through Helper into the form placed in the URL; the raw
		// value is what the adapter keeps for later comparison in refresh.
		final String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		
		String url = String.format(API_URL, start, _sortField, _sortOrder, _filterAreasStr, _filterFacilitiesStr,
									_filterPriceMinSGD, _filterPriceMaxSGD, 
									String.valueOf(_filterLocationLat), String.valueOf(_filterLocationLon), 
									_filterDistance, saleDate, System.currentTimeMillis());
		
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
			        	// A null body is treated like a network failure; onFinish still runs
			        	// afterwards and resets the loading state.
			        	if(response == null){
			        		_mEmptyView.setText(R.string.pull_to_retry_no_internet);
		            		Toast.makeText(mainActivity, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
		            		return;
			        	}
		        		
		            	JSONObject jdata = new JSONObject(response);      				
		            	JSONArray arrItem = jdata.getJSONArray("data");
		            	// The service's rate is passed to every item together with the preferred
		            	// currency ID so each model can convert its own prices.
		            	float xrate = Float.valueOf(jdata.getString("rate"));
		            				            	
		            	// An empty page while paging means the end of the list; on a refresh it
		            	// still falls through so an empty adapter replaces the old items and the
		            	// empty view explains why.
		            	if (arrItem.length() == 0){	            		
		            		if(!refresh){
		            			_mReachedLimit = true;
		            			_mPullRefreshGridView.onRefreshComplete();		            			
		            			return;
		            		}
		            		else{
		            			_mEmptyView.setText(R.string.no_place_found_in_this_category);
		            		}
		            	}
		            				            	
		            	ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
						for (int i = 0; i < arrItem.length(); i++) {	    				
							JSONObject jItem = arrItem.getJSONObject(i);
							
							listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id") , xrate));					
						}
						
												
						// A refresh replaces the adapter and stamps it with the sort, filters and
						// raw sale date used, which later paging and refresh() read back from it.
						if(_mAdapter == null || refresh){	// create new Adapter
							_mAdapter = new PlaceListAdapter(mainActivity, listItems);
							_mAdapter.setSort(_sortField, _sortOrder);
							_mAdapter.setFilter(_filterAreas, _filterFacilities, null, _filterPriceMin, _filterPriceMax, _filterLocationLat, _filterLocationLon, _filterDistance, _filterRate);
							_mAdapter.setSaleDate(MainActivity.SALE_DATE);
							// backup adapter to model
							mainActivity.setSaleGolfAdapter(_mAdapter);
							_mPullRefreshGridView.setAdapter(_mAdapter);			
						}
						else{ // add to exist Adapter
							// Paging appends to the existing adapter and must notify it so the
							// grid redraws the new rows.
							_mAdapter.addItems(listItems);
							_mAdapter.notifyDataSetChanged();
						}				
						
						_mPullRefreshGridView.onRefreshComplete();
					} 
		            catch (JSONException e) {
		            	Toast.makeText(mainActivity, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}	            	
			    }
			    
			    @Override
				public void onFinish() {
			    	mainActivity.HideProgressBar();
			    	_mPullRefreshGridView.onRefreshComplete();
			    	_mLoading = false;
			    	// isAdded guards against reloading after the fragment has left its activity;
			    	// the flag is cleared first so this replays only once.
			    	if(_mReloadPending && isAdded()){ // a sort or filter asked for while loading
			    		_mReloadPending = false;
			    		_mReachedLimit = false;
			    		loadListAdapter(true);
			    	}
				}		    
			});
		}
		catch (Exception e1){
			// Reached when sending the request throws, in which case no callback will reset the
			// loading state, so it is undone here.
			mainActivity.HideProgressBar();
			_mLoading = false;
			Log.e("log_tag", String.valueOf(e1.getLocalizedMessage()));
		}		
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads more once the last visible row is within one of the end, e.g. first 10, visible 8,
		// total 19 gives 18 >= 18; an empty grid (0 >= -1) also triggers a load from offset zero.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1;
		if(loadMore){
			loadListAdapter(false);
		}
	}	 
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;
	}	
	
	/**
	 * Nothing to compare when no items are shown; the first load comes from onCreateView instead.
	 */
	public void refresh(){
		if(_mAdapter == null || _mAdapter.getCount() == 0)
			return;
		
		// A changed sale date needs new data from the server, while a changed currency only needs
		// the items re-labelled locally.
		if(_mAdapter.getSaleDate() == null
				|| !_mAdapter.getSaleDate().equals(MainActivity.SALE_DATE)){
			_mReachedLimit = false;
			loadListAdapter(true);
		}
		else{		
			try {
				JSONObject jcurrency = JSONSharedPreferences.loadJSONObject(getActivity().getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
				ArrayList<PlaceShortModel> listItems = _mAdapter.getItems();
				// Only the first item is checked, since all items in one adapter are built with
				// the same currency ID.
				if(!listItems.get(0).getCurrencyID().equals(jcurrency.getString("currency_id"))){
					for (PlaceShortModel item : listItems) {
						item.setPrefCurrencyID(jcurrency.getString("currency_id"));
					}
					_mAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void reloadData(){
		// The limit is cleared first; otherwise loadListAdapter would return without loading
		// anything.
		_mReachedLimit = false;
		loadListAdapter(true);
	}
	
	public void sort(String sortField, String sortOrder){
				
		_sortField = sortField;
		_sortOrder = sortOrder;
		_mReachedLimit = false;
		
		if(_mAdapter != null){
			// Filters are copied from the adapter so the new request keeps the filters last
			// applied to it.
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
		
		// loadListAdapter returns at once while loading, so the flag makes onFinish reload with
		// the new sort afterwards.
		if(_mLoading)
			_mReloadPending = true; // loaded in onFinish
		loadListAdapter(true);
	}
	
	/**
	 * filterPlaces and filterStars are accepted but not used; the adapter is given null in their
	 * place.
	 */
	public void filter(String[] filterAreas, String[] filterPlaces, String[] filterFacilities, String[] filterStars, int filterPriceMin, int filterPriceMax, float filterLocationLat, float filterLocationLon, int filterDistance, float filterRate){
				
		_filterAreas = filterAreas;
		_filterFacilities = filterFacilities;
		_filterPriceMin = filterPriceMin;
		_filterPriceMax = filterPriceMax;
		_filterDistance = filterDistance;
		_filterLocationLat = filterLocationLat;
		_filterLocationLon = filterLocationLon;
		_filterRate = filterRate;
		_mReachedLimit = false;
		
		if(_mAdapter != null){
			// The current sort is read back from the adapter so filtering keeps the order last
			// applied.
			_sortField = _mAdapter.getSortField();
			_sortOrder = _mAdapter.getSortOrder();
			_mAdapter.setFilter(filterAreas, filterFacilities, null, filterPriceMin, filterPriceMax, _filterLocationLat, _filterLocationLon, filterDistance, filterRate);
		}
				
		if(_mLoading)
			_mReloadPending = true; // loaded in onFinish
		loadListAdapter(true);
	}
}
