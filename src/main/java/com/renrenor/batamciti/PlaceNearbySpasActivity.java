/*
 * Shows a paged, pull-to-refresh grid of places near the place passed in the launching intent,
 * loaded from a web service and, when a request fails, from the local database sorted by distance.
 * onCreate wires the grid, the tap-through to a detail screen and the scroll listener, then starts
 * the first load; scrolling near the end asks for the next page, using the current item count as
 * the offset. Three flags shared by the callbacks gate loading: _mLoading blocks overlapping
 * requests, _mReachedLimit stops paging after an empty page, and _mIsOnline is cleared once
 * database rows are shown. A pull-down sets _mIsOnline again. The map menu copies the current
 * items into a static field on MainActivity before opening the map screen.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class PlaceNearbySpasActivity extends SherlockActivity implements OnScrollListener {

    /**
     * Format arguments in order: place ID, start offset, formatted sale date and the current time
     * in milliseconds; the last one makes each request URL distinct.
     */
    private static String API_URL = "http://www.placeguide.example/svc2/spas_nearby_place/YOUR_API_KEY/%d/%d/%s/%d";
	
    private ActionBar mActionBar;
	private PlaceShortModel mCurrentPlace;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	/**
	 * Set in loadListAdapter and cleared only in onFinish, so scroll events during a fetch cannot
	 * start a second request.
	 */
	private boolean _mLoading = false;
	/**
	 * While false, onScroll and loadListAdapter do nothing; it is cleared only after the database
	 * fallback has shown rows.
	 */
	private boolean _mIsOnline;
	/**
	 * Set when a paging request (not a refresh) returns an empty array; only a pull-down resets
	 * it.
	 */
	private boolean _mReachedLimit = false;
	private TextView _mEmptyView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView; it enables the action-bar spinner that is toggled
        // around each request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.grid_place);
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// mCurrentPlace is needed later by every load, for its ID and coordinates.
			mCurrentPlace = (PlaceShortModel)extras.getParcelable("currentplace");
			mActionBar.setTitle(String.format("Spas Nearby %s", mCurrentPlace.getName()));
		}
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

		_mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-down re-enables network mode and paging, then reloads from offset 0, which
				// replaces the adapter.
				_mIsOnline = true;
				_mReachedLimit = false;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		
		_mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        PlaceShortModel shortdata = (PlaceShortModel)_mAdapter.getItem(position);
		        Intent i = new Intent(PlaceNearbySpasActivity.this, PlaceActivity.class);
		        i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});
		
		// Shown by the grid while it has no items; its text moves from please-wait to a retry hint
		// or a not-found message.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		_mEmptyView.setText(R.string.please_wait);
		
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		_mPullRefreshGridView.setOnScrollListener(this);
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
    	
        // Any other item, including the home/up button, closes the screen.
        if (item.getTitle() == "map") {
        	if(_mAdapter != null && _mAdapter.getItems().size() > 0) {
	        	// The map screen reads the places from this static field, not from the intent.
	        	MainActivity.MAP_PLACES =  _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
	        	Intent intent = new Intent(this, PlaceMapActivity.class);
	        	intent.putExtra("currentplace", mCurrentPlace);
	        	startActivity(intent);
        	} else {
        		Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
        	}
        } else {
        	finish();
        }
    	
        return true;
    }
    
    private void loadDataFromDB() {
    	DatabaseHandler _dbHandler = new DatabaseHandler(this);
        // Category key passed as it stands, filtered by the current place's ID.
        ArrayList<PlaceShortModel> rawnearbyplaces = _dbHandler.getPlacesByCategory("RLX", mCurrentPlace.getID());
        
        if (rawnearbyplaces.size() > 0) {
        	
        	// Places without a latitude are skipped
        	ArrayList<PlaceShortModel> nearbyplaces = new ArrayList<PlaceShortModel>();
        	for (PlaceShortModel shortPlaceModel : rawnearbyplaces) {
    			if(shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) {
    				Location placeA = new Location("Place A");
    				placeA.setLatitude(Double.valueOf(mCurrentPlace.getLocationLat()));
    				placeA.setLongitude(Double.valueOf(mCurrentPlace.getLocationLon()));
    				
    				Location placeB = new Location("Place B");
    				placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
    				placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
    				
    				// distanceTo returns metres, so 1500 m is stored as 1.5 km.
    				float distanceKM = placeA.distanceTo(placeB) / 1000;
    				shortPlaceModel.setDistanceKM(distanceKM);
    				
    				nearbyplaces.add(shortPlaceModel);
    			}
    		}
        	
        	if(nearbyplaces.size() > 0) {
        		// Ascending by distance; equal distances compare as 0, and because
        		// Collections.sort is stable they keep database order.
        		Collections.sort(nearbyplaces, new Comparator<PlaceShortModel>() {
        			@Override
        			public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
        				if (lhs.getDistanceKM() > rhs.getDistanceKM()) {
        					return 1;
        				}
        				return lhs.getDistanceKM() < rhs.getDistanceKM() ? -1 : 0;
        			}
        		});
        	}
        	
        	// Replaces any rows fetched online, and clearing _mIsOnline stops scroll paging; with
        	// no database rows nothing changes and the retry text stays.
        	_mAdapter = new PlaceListAdapter(this, nearbyplaces.toArray(new PlaceShortModel[nearbyplaces.size()]));
        	_mPullRefreshGridView.setAdapter(_mAdapter);
    		_mPullRefreshGridView.onRefreshComplete();
    		_mIsOnline = false;
        }
        
        _dbHandler.close();
    }
    
    private void loadListAdapter(final boolean refresh) {
		if (!_mLoading && !_mReachedLimit && _mIsOnline) {
			
			final JSONObject jcurrency;
			try {
				// If the stored currency cannot be parsed, the method returns before _mLoading or
				// the spinner is set, so no request is made.
				jcurrency = JSONSharedPreferences.loadJSONObject(this.getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			
			// A refresh always starts at 0; paging with 20 items shown asks for start 20.
			int start = 0;
			if (_mAdapter != null && !refresh) {
				start = _mAdapter.getCount();
			}
			
			setSupportProgressBarIndeterminateVisibility(true);
			_mLoading = true;
			
			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			final String url = String.format(API_URL, mCurrentPlace.getID(), start, saleDate, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					// A null body is handled like a network problem, with no database fallback.
					if(response == null) {
						_mEmptyView.setText(R.string.pull_to_retry_no_internet);
						Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject jdata = new JSONObject(response);
							JSONArray arrItem = jdata.getJSONArray("data");
							float xrate = Float.valueOf(jdata.getString("rate"));
							// An empty paging result ends paging and stops here; an empty refresh
							// goes on and installs an empty adapter, which clears old items and
							// leaves the not-found text visible.
							if (arrItem.length() == 0) {
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								}
								_mEmptyView.setText(R.string.no_place_found);
							}
							
							ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
							
							for (int i = 0; i < arrItem.length(); i++) {
								JSONObject jItem = arrItem.getJSONObject(i);
								// Each item is built with the stored currency ID and the rate sent
								// with this page.
								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}
							
							// Paging appends to the existing adapter; a refresh, or the first
							// load, creates a new one.
							if (_mAdapter != null && !refresh) {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							} else {
								_mAdapter = new PlaceListAdapter(PlaceNearbySpasActivity.this, listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}
							_mPullRefreshGridView.onRefreshComplete();
						} catch(JSONException jsone) {
							// On a parse error the existing items stay as they were.
							Toast.makeText(PlaceNearbySpasActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) { 
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					// On failure the screen falls back to places stored in the database.
					loadDataFromDB();
				}
				
				@Override
				public void onFinish() {
					// The library calls this after either success or failure, so the spinner, pull
					// state and loading flag are always reset.
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshGridView.onRefreshComplete();
					_mLoading = false;
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (_mIsOnline) {
			// Fires within one item of the end: first 10, visible 8, total 19 gives 18 >= 18. With
			// an empty grid, 0 >= -1 also fires, and the flags in loadListAdapter decide whether a
			// request starts.
			final boolean isLastItemInScreen = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
			if (isLastItemInScreen) {
				loadListAdapter(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
