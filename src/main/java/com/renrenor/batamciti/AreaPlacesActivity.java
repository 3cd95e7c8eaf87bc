/*
 * Shows a pull-to-refresh grid of one area's places, paged from an HTTP JSON service, with the
 * local database as a fallback when a request fails. loadListAdapter builds each page URL from the
 * area id, an offset, a formatted sale date and a timestamp. A pull-down restarts at offset 0 and
 * replaces the adapter, while scrolling near the end appends the next page. Shared flags
 * coordinate these calls: _mLoading, _mRequests, _mReachedLimit and _mIsOnline. The map menu item
 * passes the loaded places to the map screen through a static field.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaPlacesActivity extends SherlockActivity implements AbsListView.OnScrollListener{
	private PullToRefreshGridView _mPullRefreshGridView;
    private GridView _mGridView;
    private PlaceListAdapter _mAdapter;
    private TextView _mEmptyView;
    /**
     * Formatted with the area id, the page offset, the sale date string and the current time in
     * milliseconds.
     */
    private static String API_URL = "http://www.guide-service.example/svc2/places_by_area/API_KEY_PLACEHOLDER/%d/%d/%s/%d";
    /**
     * Prevents overlapping page requests while one is in flight; a pull-down goes ahead and
     * replaces it, and _mRequests, the number of the latest request, drops the replaced one's replies.
     */
    private boolean _mLoading = false;
    private int _mRequests = 0;
	/**
	 * Set when a scroll load returns an empty page, which stops further paging; only a pull-down
	 * clears it.
	 */
	private boolean _mReachedLimit = false;
	/**
	 * Cleared by the database fallback, which turns off all further loads, including pull-down
	 * (the pull then just ends).
	 */
	private boolean _mIsOnline;
	private long mID;
	private String mName;
	private ActionBar mActionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // the long overload is the Sherlock one
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.grid_place);        
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	mID = extras.getLong("id");
        	mName = extras.getString("name");
        	
        	mActionBar.setTitle(mName);
		}        
                
        _mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.gridPlace);

        _mGridView = _mPullRefreshGridView.getRefreshableView();
        
        _mPullRefreshGridView.setOnRefreshListener(
        		new PullToRefreshBase.OnRefreshListener2<GridView>() {
        	@Override
        	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {            		
        		// Clears the end-of-list mark so a refresh can run after paging has finished.
        		_mReachedLimit = false;
                loadListAdapter(true);                    
                // Offline, loadListAdapter returns without sending a request, so this call is the
                // only thing that ends the pull animation.
                if(!_mIsOnline) _mPullRefreshGridView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {                	
            }
        });
        
        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
				PlaceShortModel shortdata = (PlaceShortModel)_mAdapter.getItem(position);		
				
				Intent i = new Intent(AreaPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);								
				startActivity(i);				
			}
		});
                                		        
        _mEmptyView = new TextView(this);
        _mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Shown until the first response replaces the text or fills the grid.
        _mEmptyView.setText(R.string.please_wait);
        
        _mPullRefreshGridView.setEmptyView(_mEmptyView);
        
        _mPullRefreshGridView.setOnScrollListener(this);
        
		// Set before the first load because loadListAdapter returns at once while this is false.
		_mIsOnline = true;
		loadListAdapter(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		menu.add("map").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle() == "map"){
			if(_mAdapter == null || _mAdapter.getItems().size() == 0){
				Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
				return true;
			}else{
				// PlaceMapActivity reads its places from MainActivity.MAP_PLACES, so the loaded
				// items are copied there just before the start.
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
            	Intent intent = new Intent(this, PlaceMapActivity.class);
            	startActivity(intent);
            	return true;
			}				
		}else{
			// Any other item, including home-as-up, closes the screen.
			finish();
			return true;
		}		
	}
	
	/**
	 * Replaces the grid contents with the database's places for this area and ends the pull
	 * animation. It also clears _mIsOnline, so later scrolls and pulls send no requests.
	 */
	private void loadDataFromDB(){		 
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
        ArrayList<PlaceShortModel> dbPlaces = _dbHandler.getPlacesByArea(mID, 0);
  
        _mAdapter =  new PlaceListAdapter(this, dbPlaces);        
        _mPullRefreshGridView.setAdapter(_mAdapter);
      
        _mPullRefreshGridView.onRefreshComplete(); 
        
        _mIsOnline = false;
        
        _dbHandler.close();
	}
	
	
	private void loadListAdapter(final boolean refresh){
		// A scroll load is dropped while another is in flight, but a refresh still goes ahead. For
		// example, with _mLoading true, refresh false returns here while refresh true continues
		// and replaces the older request. Nothing loads after the end of the list or once offline.
		if((_mLoading && !refresh) || _mReachedLimit || !_mIsOnline) return;
		
        JSONObject jcurrency; 
		
        try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// A scroll load continues from the loaded count, so 20 items give offset 20. The first
		// load and a refresh use 0.
		int offset = 0;
		
		if(_mAdapter != null && !refresh){		
			offset = _mAdapter.getCount();	
		}
		
		setSupportProgressBarIndeterminateVisibility(true);
		_mLoading = true;
		// Each request keeps its own number, and only the one matching the latest _mRequests may
		// change state in the callbacks.
		final int request = ++_mRequests;
		
		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		
		String url = String.format(API_URL, mID, offset, saleDate, System.currentTimeMillis());
		
		AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() { 	         	
        	@Override
        	public void onSuccess(String response) {        		
        		// Replies from a request that a later one replaced are ignored.
        		if(request != _mRequests) return;
        		try {                		             			
        			if(response != null){        			
	        			JSONObject jdata = new JSONObject(response);
	    				JSONArray arrItem = jdata.getJSONArray("data");
	    				
	    				// The response's rate goes to each PlaceShortModel along with the stored
	    				// currency id.
	    				float xrate = Float.valueOf(jdata.getString("rate"));
	    								
	    				// An empty page from a scroll marks the end of the list and returns. On a
	    				// refresh, it changes the empty-view text and still installs an empty
	    				// adapter below, which clears the grid.
	    				if(arrItem.length() == 0 ){
	    					if(!refresh){
	    						_mReachedLimit = true;
	        					_mPullRefreshGridView.onRefreshComplete();
	        					return;
	    					}else{
	    						_mEmptyView.setText(R.string.no_place_found_in_this_area);
	    					}	    					    					  
	    				} 
	    				
	    				ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
	    				
	    				for (int i = 0; i < arrItem.length(); i++) {
	    					JSONObject jItem = arrItem.getJSONObject(i);	    					
	    					listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
	    				}
	    				
	    				// The first load or a refresh installs a new adapter, and a later page is
	    				// appended to the existing one.
	    				if(_mAdapter == null || refresh){
			            	_mAdapter =  new PlaceListAdapter(AreaPlacesActivity.this, listItems);		            	
			            	_mPullRefreshGridView.setAdapter(_mAdapter);
	    				}else{		            	
			            	_mAdapter.addItems(listItems);
			            	_mAdapter.notifyDataSetChanged();
	    				}	
	    				
	    				_mPullRefreshGridView.onRefreshComplete(); 
        			}else{
        				// A null body keeps the current items and tells the user to pull again.
        				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
        				Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
        			}
    			} catch (JSONException e) {     				
    				Toast.makeText(AreaPlacesActivity.this,"Error parsing data", Toast.LENGTH_SHORT).show();	    				
    			}        		
        	}
        	
        	@Override
        	public void onFailure(Throwable e, String response) {      
        		if(request != _mRequests) return;
        		// Any failure of the latest request switches the screen to the database list and
        		// offline mode.
        		loadDataFromDB();        		
        	}
        	
        	@Override
        	public void onFinish() {
        		// Clearing _mLoading here, after success or failure, lets the next scroll send a
        		// request; a replaced request leaves it to the latest one.
        		if(request != _mRequests) return;
        		setSupportProgressBarIndeterminateVisibility(false);
        		// Ends the pull animation and clears _mLoading after success or failure, so the
        		// next scroll can load again.
        		_mPullRefreshGridView.onRefreshComplete();        		
        		_mLoading = false;
        	}
        });
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {		
		if(!_mIsOnline) return;
		
		// Loads when the last visible position reaches the second-to-last item. For example, with
		// first 12, 7 visible and total 20, 19 >= 19 triggers a load.
		boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount - 1;
		if(loadMore){
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
