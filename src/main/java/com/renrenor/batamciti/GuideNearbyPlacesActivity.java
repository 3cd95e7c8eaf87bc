/*
 * Lists places within reach of the device's location, nearest first, in a grid. The first location
 * fix stops further updates and starts an online request; scrolling near the end of the grid
 * requests the next page at the current item count as offset, while a pull-down or the refresh
 * item starts again from offset 0. Request numbering drops replies from requests that a refresh
 * has replaced. If a request fails, the list is rebuilt from cached database places within
 * NEARBY_DISTANCE_KM, sorted by distance, and online paging stops until the user refreshes. The
 * map item hands the current items to the map screen.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideNearbyPlacesActivity extends SherlockActivity implements LocationListener, AbsListView.OnScrollListener {
	
	/**
	 * The placeholders take the latitude, longitude, start offset, formatted sale date and current
	 * time in milliseconds.
	 */
	private static String API_URL = "https://www.guide-service.example/svc2/places_nearby_me/API_KEY_PLACEHOLDER/%s/%s/%d/%s/%d";
	/**
	 * Used only by the database fallback; online results come back from the server already
	 * selected.
	 */
	private static int NEARBY_DISTANCE_KM = 5;
	
	private ActionBar mActionBar;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	private boolean _mLoading = false;
	/** Number of the latest request; a refresh replaces a request still running, whose replies are dropped. */
	private int _mRequests = 0;
	/**
	 * Gates scroll paging: it stays false until the first location fix and becomes false again
	 * after the database fallback has filled the grid.
	 */
	private boolean _mIsOnline;

	private Location _mLocation;
	private LocationManager _mLocationManager;
	
	private TextView _mEmptyView;
	/**
	 * Set when an appended page comes back empty; a pull-down or the refresh item clears it.
	 */
	private boolean _mReachedLimit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.grid_place);
		
		this.mActionBar = getSupportActionBar();
		this.mActionBar.setDisplayShowTitleEnabled(true);
		this.mActionBar.setDisplayHomeAsUpEnabled(true);
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				_mIsOnline = true;
				_mReachedLimit = false;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {}
		});
		
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				PlaceShortModel shortdata = (PlaceShortModel)_mAdapter.getItem(position);
				Intent i = new Intent(GuideNearbyPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});
		
		_mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.retrieve_location);
		
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		_mPullRefreshGridView.setOnScrollListener(this);

		Criteria criteria = new Criteria();  
        String provider = _mLocationManager.getBestProvider(criteria, false);
        
        // Asks for updates at most every 60 seconds or 100 metres; onLocationChanged removes them
        // after the first fix.
        _mLocationManager.requestLocationUpdates(provider, 60000, 100, this);
        
        setSupportProgressBarIndeterminateVisibility(true);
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
	protected void onDestroy() {
		super.onDestroy();
		// Updates still requested when no fix has come end with the screen.
		_mLocationManager.removeUpdates(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add("map").setIcon(R.drawable.ic_map);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menuItem = menu.add("refresh").setIcon(R.drawable.ic_refresh);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle() == "map"){
			// The current items are copied into the static MainActivity.MAP_PLACES before
			// PlaceMapActivity starts; with no items a message is shown instead.
			if(_mAdapter != null && _mAdapter.getItems().size() > 0){
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);

				Intent intent = new Intent(this, PlaceMapActivity.class);

				startActivity(intent);
			}else{
				Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
			}
		}else if(item.getTitle() == "refresh"){
			// Resetting both flags allows a new first-page request even after the database
			// fallback or after the end of the paging was reached.
			_mIsOnline = true;
			_mReachedLimit = false;
			loadListAdapter(true);
		}else{
			finish();
		}
		return true;
	}
	
	private void getPlacesByLocation(){
		if(_mLocation != null){
			_mIsOnline = true;
			loadListAdapter(true);
		}else{
			// With no fix, the empty view reports the unknown location and the system location
			// settings are opened.
			_mEmptyView.setText("Your location : Unknown\nNo place is found");
			Toast.makeText(this, getString(R.string.location_service_not_found), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	}
	
	private void loadDataFromDB(){
		// The handler is created locally and closed at the end of this method.
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		
		ArrayList<PlaceShortModel> rawnearbyplaces = _dbHandler.getAllActivePlaces();
		
    	if(rawnearbyplaces.size() > 0){
    		ArrayList<PlaceShortModel> nearbyplaces = new ArrayList<PlaceShortModel>();
    		
    		for(PlaceShortModel shortPlaceModel : rawnearbyplaces){
    			// Places without a latitude are skipped, since no distance can be computed for
    			// them.
    			if(shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0){
					Location placeA = new Location("Place A");
					placeA.setLatitude(_mLocation.getLatitude());
					placeA.setLongitude(_mLocation.getLongitude());
			
					Location placeB = new Location("Place B");
					placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
					placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
					
					// distanceTo returns metres, so 3200 m becomes 3.2 km and is kept, and 5.0 km
					// is still kept because the test is inclusive.
					float distanceKM = placeA.distanceTo(placeB) / 1000;
					
					if(distanceKM <= NEARBY_DISTANCE_KM){
						shortPlaceModel.setDistanceKM(distanceKM);
						
						nearbyplaces.add(shortPlaceModel);
					}
    			}
    		}

    		if(nearbyplaces.size() > 0){
	    		Collections.sort(nearbyplaces, new Comparator<PlaceShortModel>(){

					@Override
					public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
						return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
					}
	    			
	    		});
    		}
    		
    		_mAdapter = new PlaceListAdapter(this, nearbyplaces.toArray(new PlaceShortModel[nearbyplaces.size()]));

			_mPullRefreshGridView.setAdapter(_mAdapter);
			_mPullRefreshGridView.onRefreshComplete();
			// Marking the list offline stops onScroll from asking the server for further pages of
			// this list.
			_mIsOnline = false;
    	}
    	
    	_dbHandler.close();
	}
	
	private void loadListAdapter(boolean refresh){
		// Without a fix, updates are requested again and the pull indicator is reset, so a pull
		// does not keep spinning.
		if(_mLocation == null){
			Criteria criteria = new Criteria();  
	        String provider = _mLocationManager.getBestProvider(criteria, false);  
	        _mLocationManager.requestLocationUpdates(provider, 60000, 100, this);
			
			_mPullRefreshGridView.onRefreshComplete();
		}else if((refresh == true || _mLoading == false) && _mReachedLimit == false && _mIsOnline){
			JSONObject jcurrency;
			
			try {
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e1) {
				e1.printStackTrace();
				
				// If the stored currency cannot be read, nothing is requested and the flags stay
				// as they were.
				return;
			}
			
			int start = 0;
	    	
	    	if(_mAdapter != null && refresh == false){
	    		// For example, with 20 items shown, an append asks for the page starting at offset
	    		// 20.
	    		start = _mAdapter.getCount();
	    	}
	    	
	    	setSupportProgressBarIndeterminateVisibility(true);
			
			_mLoading = true;
			final int request = ++_mRequests;
			
			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			String url = String.format(API_URL, String.valueOf(_mLocation.getLatitude()), String.valueOf(_mLocation.getLongitude()), start, saleDate, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				public void onSuccess(String response){
					// Replies from a request that a later refresh replaced are ignored, so stale
					// pages are not mixed into the new list.
					if(request != _mRequests) return;
					
					try {
						JSONArray arrItem;
						
						if(response != null){
							JSONObject jdata = new JSONObject(response);
							arrItem = jdata.getJSONArray("data");
							float xrate = Float.valueOf(jdata.getString("rate"));

				    		// An empty appended page marks the end of the list; an empty first
				    		// page falls through, installs an empty adapter and shows the
				    		// coordinates in the empty view.
				    		if (arrItem.length() == 0) {
				    			if(refresh == false){
				    				_mReachedLimit = true;
				    				
				    				_mPullRefreshGridView.onRefreshComplete();
				    				
				    				return;
				    			}
				    			
				    			_mEmptyView.setText(String.format("Your location : %s %s\nNo data found. Pull to reload", String.valueOf(_mLocation.getLatitude()), String.valueOf(_mLocation.getLongitude())));
				        	}
				    		
				    		ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
				    		
							for(int i = 0; i < arrItem.length(); i++){
								
								JSONObject jItem = arrItem.getJSONObject(i);
								
				    			// Each place is built with the stored currency id and the reply's
				    			// rate, which is parsed once for the whole page.
				    			listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
				    			
				    		}
				    		
							// Appends extend the existing adapter; a refresh, or the first page,
							// replaces it with a new adapter.
							if(_mAdapter != null && refresh == false){
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							}else{
								_mAdapter = new PlaceListAdapter(GuideNearbyPlacesActivity.this, listItems);

								_mPullRefreshGridView.setAdapter(_mAdapter);
							}
							
							_mPullRefreshGridView.onRefreshComplete();
							
						}else{
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}        
					} catch (JSONException e) {
						Log.e("log_tag", "Error parsing data " + e.toString());

						Toast.makeText(GuideNearbyPlacesActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
					}
				}
				
				public void onFailure(Throwable e, String response){
					if(request != _mRequests) return;
					// On failure the cached places near the current fix replace the list.
					loadDataFromDB();
				}
				
				public void onFinish(){
					if(request != _mRequests) return;
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshGridView.onRefreshComplete();
					
					_mLoading = false;
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(_mIsOnline){
			// For example, with 10 as the first visible item, 8 visible and 19 in total, 18 >= 18
			// triggers a load; the _mLoading check in loadListAdapter keeps repeated scroll events
			// from starting duplicate requests.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
	 
		    if(loadMore) {
		    	loadListAdapter(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onLocationChanged(Location loc) {
		// Only the first fix is used; later fixes are ignored, and updates are removed at once.
		if(_mLocation == null){
			_mLocation = loc;
			
			_mLocationManager.removeUpdates(this);
			getPlacesByLocation();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
