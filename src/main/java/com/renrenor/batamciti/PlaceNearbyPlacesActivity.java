/*
 * Shows a paged grid of places near the place passed in the launching intent, loaded from a web
 * service that receives the place's coordinates, with the local database used when a request
 * fails. onCreate sets up the grid and starts the first load; onScroll fetches the next page near
 * the end, and pull-down restarts from the first page. Whether a request may start depends on
 * three flags shared by these paths. The map menu item passes the shown items to the map screen
 * through a static array.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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

public class PlaceNearbyPlacesActivity extends SherlockActivity implements AbsListView.OnScrollListener {
	/**
	 * Filled in order with the place ID, its latitude and longitude strings, the paging offset,
	 * the formatted sale date and the current time in milliseconds, so every request URL differs.
	 */
	private static String API_URL = "http://www.placesguide.example/svc2/places_nearby_place/YOUR_API_KEY/%d/%s/%s/%d/%s/%d";
	private ActionBar mActionBar;
	private PlaceShortModel mCurrentPlace;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private TextView _mEmptyView;
	/**
	 * _mLoading blocks overlapping requests, _mReachedLimit is set when an appended page is empty,
	 * and _mIsOnline is cleared after offline data is shown so scrolling no longer requests pages;
	 * pull-down resets the last two.
	 */
	private boolean _mLoading=false, _mIsOnline, _mReachedLimit=false;
	private PlaceListAdapter _mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws; it enables the spinner shown while a
		// page loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_place);
		
		// setup action bar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// get the current place passed in
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {		
			mCurrentPlace = extras.getParcelable("currentplace"); 
			mActionBar.setTitle(String.format("Places Nearby %s", mCurrentPlace.getName()));
		}
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

        _mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
        	@Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        		// Clearing both flags lets a pull-down fetch offset 0 again after the offline
        		// fallback or after the last page.
        		_mIsOnline=true;
        		_mReachedLimit=false;
            	loadListAdapter(true);
            }
            // Empty because paging is driven by onScroll.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                
            }
        });

        // open place detail on item click
        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
            	
            	Intent i = new Intent(PlaceNearbyPlacesActivity.this, PlaceActivity.class);
		        i.putExtra("shortdata", shortdata);      
		        startActivity(i);
            }
        });
        
     // setup empty view
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Replaced by the load callbacks with a retry hint or a no-results message.
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		
		_mPullRefreshGridView.setOnScrollListener(this);
		
		_mIsOnline=true;
		loadListAdapter(true);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so the analytics tracker records visibility of this
	    // screen.
	    EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
		// attached to action bar
		menu.add("map")
        	.setIcon(R.drawable.ic_map)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	        
	    return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {    
        // Every other item, including the up button enabled in onCreate, closes the screen.
        if(item.getTitle()=="map"){
        	if(_mAdapter!=null){
	        	if(_mAdapter.getItems().size()>0){
	        		// The map activity reads its places from this static field, so it is set
	        		// before startActivity; the intent carries only the current place.
	        		MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]); 
		        	Intent intent = new Intent(this, PlaceMapActivity.class);
		        	intent.putExtra("currentplace", mCurrentPlace);
					startActivity(intent);
	        	}
	        	else{
			    	// display error
		    		Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
		    	}
        	}else{
		    	// display error
	    		Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
	    	}
		}
        else{
        	finish();
        }

        return true;
    }
	private void loadDataFromDB(){
		// get data from db
		DatabaseHandler _dbHandler = new DatabaseHandler(PlaceNearbyPlacesActivity.this);
		ArrayList<PlaceShortModel> rawnearbyplaces = _dbHandler.getNonHotelAndSpasPlaces(mCurrentPlace.getID());
		
		//loop around list
		if(rawnearbyplaces.size()>0){
			ArrayList<PlaceShortModel> nearbyplaces = new ArrayList<PlaceShortModel>();
			for (PlaceShortModel shortPlaceModel : rawnearbyplaces) {
				// calculate distance from current place
				if(shortPlaceModel.getLocationLat()!=null){
					if(shortPlaceModel.getLocationLat().length()>0){
						Location placeA = new Location("Place A");
						placeA.setLatitude(Double.valueOf(mCurrentPlace.getLocationLat()));
						placeA.setLongitude(Double.valueOf(mCurrentPlace.getLocationLon()));
						
						Location placeB = new Location("Place B");
						placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
						placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
						
						// Converts metres to kilometres: 1800 m becomes 1.8 km.
						float distanceKM = placeA.distanceTo(placeB)/1000;
						shortPlaceModel.setDistanceKM(distanceKM);
						nearbyplaces.add(shortPlaceModel);
					}
				}
			}
			// sort order by distance
			if(nearbyplaces.size()>0){
				Collections.sort(nearbyplaces, new Comparator<PlaceShortModel>() {
				    @Override
				    public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
				        // Sorts nearest first, so 3.1, 0.4 and 1.8 km appear as 0.4, 1.8, 3.1.
				        return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
				    }
				});
				
			}
			// Any adapter from earlier online pages is replaced by this offline list.
			_mAdapter = new PlaceListAdapter(PlaceNearbyPlacesActivity.this, nearbyplaces.toArray(new PlaceShortModel[nearbyplaces.size()]));
			_mPullRefreshGridView.setAdapter(_mAdapter);
			
			_mPullRefreshGridView.onRefreshComplete();
			// Only cleared when the database had places; with an empty store, scrolling can still
			// try the server.
			_mIsOnline=false;
		}
		_dbHandler.close();
	}
	private void loadListAdapter(boolean refresh){
		// If any condition fails nothing happens, which is what stops repeated scroll events from
		// sending duplicate requests.
		if(_mLoading==false && !_mReachedLimit && _mIsOnline) {
			JSONObject jcurrency;
			try {
				// Every parsed item needs currency_id from the saved currency; if reading it
				// throws, the method returns before any request or spinner.
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			int start = 0;
			// Appending asks for the next offset after the items shown, e.g. 40 items gives offset
			// 40; a refresh always asks for 0.
			if(_mAdapter!=null && !refresh) start = _mAdapter.getCount();
			
			setSupportProgressBarIndeterminateVisibility(true);
			_mLoading=true;
			
			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			final String apiUrl = String.format(API_URL,
		    		mCurrentPlace.getID(), 
		    		mCurrentPlace.getLocationLat(), 
		    		mCurrentPlace.getLocationLon(), 
		    		start,
		    		saleDate,
		    		System.currentTimeMillis());
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(apiUrl, new AsyncHttpResponseHandler() {		    	
		    		@Override
			        public void onSuccess(String response) {
						if(response==null){
							_mEmptyView.setText(R.string.pull_to_retry_no_internet);
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
						else{
							try {
								JSONObject jdata = new JSONObject (response);
				        		JSONArray arrItem = jdata.getJSONArray("data");
				        		
				        		float xrate = Float.valueOf(jdata.getString("rate"));
				        		
				        		if(arrItem.length()==0){
				        			// An empty page while appending means no more results: nothing
				        			// is added and paging stops until a pull-down.
				        			if(!refresh){
				        				_mReachedLimit=true;
				        				_mPullRefreshGridView.onRefreshComplete();
				        				return;
				        			}
				        			// An empty first page falls through to build an empty adapter,
				        			// so this text appears in the empty view.
				        			_mEmptyView.setText(R.string.no_place_found);
				        		}
				        		JSONObject jItem;
				        		
				        		ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
				        		
				        		for(int i=0; i<arrItem.length();i++){
				        			jItem = arrItem.getJSONObject(i);
				        			
				        			listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
				        		}
				        		
				        		// Appending keeps the adapter and notifies it; a refresh or first
				        		// load swaps in a new one, dropping old items.
				        		if(_mAdapter!=null && !refresh){
				        			_mAdapter.addItems(listItems);
				        			_mAdapter.notifyDataSetChanged();
								}else{
				        			_mAdapter = new PlaceListAdapter(PlaceNearbyPlacesActivity.this, listItems);
									_mPullRefreshGridView.setAdapter(_mAdapter);
				        		}
				        		_mPullRefreshGridView.onRefreshComplete();
							} catch (JSONException e) {
								// When the JSON cannot be parsed, the current adapter stays
								// unchanged.
								Toast.makeText(PlaceNearbyPlacesActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
							}
						}
			        }
			        @Override
			        public void onFailure(Throwable e, String response) {
			        	// fall back to places stored offline
			        	_mEmptyView.setText(R.string.pull_to_retry_no_internet);
			        	// Runs while _mLoading is still true, so no request starts during the
			        	// database read.
			        	loadDataFromDB();
			        }
			        @Override 
			        public void onFinish() {
			        	// always come here
			        	setSupportProgressBarIndeterminateVisibility(false);
			        	_mPullRefreshGridView.onRefreshComplete();
			        	// Reset last so the next scroll or pull-down may request again.
			        	_mLoading=false;
			        }
		    	});
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			// True once the last visible cell reaches the second-to-last item: first 4, visible 6,
			// total 11 gives 10 >= 10. An empty grid also passes (0 >= -1), so the guards in
			// loadListAdapter prevent repeats.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1;
			if(_mIsOnline && loadMore){
				loadListAdapter(false);
			}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
