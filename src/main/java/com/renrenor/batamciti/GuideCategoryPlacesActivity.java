/*
 * Lists the places of one category in a paged grid, loaded from a remote search service with a
 * sort order, filters, a location and a distance, and with the user's stored currency id and the
 * reply's rate passed to each item. loadListAdapter builds the URL from the sort and filter
 * fields; its handler either replaces the adapter on a reload or appends the next page, and
 * scrolling near the end asks for more. A failed latest request falls back to the places stored in
 * the database and marks the screen offline, which stops further paging until a pull-down. Two
 * headless fragments add the sort and filter menu items, one shown for category PTS and the other
 * for the rest, and their picks arrive in onOptionsItemSelected. The filter screen's result
 * refills the filter fields and reloads.
 */
package com.renrenor.batamciti;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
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
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideCategoryPlacesActivity extends SherlockFragmentActivity implements AbsListView.OnScrollListener {
	/**
	 * Formatted with, in order: category id, start offset, sort field, sort order, area, facility
	 * and star-rating filters, latitude, longitude, distance, sale date and the current time in
	 * milliseconds, twelve values in all.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/places_by_category2/YOUR_API_KEY/%s/%d/%s/%s/%s/%s/%s/%s/%s/%d/%s/%d";
	
	private String mCategoryID;
	private String mCategoryName;
	
	/**
	 * Filter values from the filter screen; null or empty arrays are sent as _ and mean no filter.
	 */
	private String[] _filterAreas;
	private String[] _filterFacilities;
	private String[] _filterStarRatings;
	/**
	 * Distance and location default to zero and are sent as they are; a pull-down sets them back
	 * to zero.
	 */
	private int _filterDistance;
	private float _filterLocationLat;
	private float _filterLocationLon;	
	
	/**
	 * Set false by the database fallback; after onCreate, only a pull-down sets it true again, so
	 * until then neither scrolling nor menu reloads reach the server.
	 */
	private boolean _mIsOnline;
	private GridView _mGridView;
	private PullToRefreshGridView _mPullRefreshGridView;
	private PlaceListAdapter _mAdapter;
	private TextView _mEmptyView;
	
	private boolean _mLoading = false;
	/** Number of the latest request; a reload replaces a request still running, whose replies are dropped. */
	private int _mRequests = 0;
	/**
	 * Set when a page after the first comes back empty; every reload path clears it so the new
	 * query can page again.
	 */
	private boolean _mReachedLimit = false;
	    
    private ActionBar mActionBar;
    
    private FragmentManager fmanager;

    private Fragment mFragmentSortFilter;    
    private Fragment mFragmentSortFilterHotel;    
	    
    /**
     * Default sort, highest review score first; each sort menu handler sets both fields together.
     */
    private String _sortField = "editor_rating";
    private String _sortOrder = "DESC";
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_place);	
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mCategoryID = extras.getString("category_id");
        	mCategoryName = extras.getString("category_name");
        	
        	mActionBar.setTitle(mCategoryName);
        }
		
		_mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.gridPlace); 
		_mGridView = _mPullRefreshGridView.getRefreshableView(); 
		
        _mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull-down drops all filters and returns to online mode, so it also recovers
				// from the database fallback.
				_mIsOnline = true;
				_mReachedLimit = false;
				
				_filterAreas = null;
				_filterFacilities = null;
				_filterStarRatings = null;
				_filterDistance = 0;
				_filterLocationLat = 0;
				_filterLocationLon = 0;
				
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
        	    
        	    Intent i = new Intent(GuideCategoryPlacesActivity.this, PlaceActivity.class); 
        	    // The whole short model travels in the intent, so PlaceShortModel has to be a type
        	    // an Intent extra can hold.
        	    i.putExtra("shortdata", shortdata);
        	    startActivity(i);
			}
		});
        
        fmanager = getSupportFragmentManager();
        FragmentTransaction ft = fmanager.beginTransaction();        
        
        // Looked up by tag first so a recreated activity reuses the fragments the manager kept
        // instead of adding copies; both are added without a container and serve only to add menu
        // items.
        mFragmentSortFilter = fmanager.findFragmentByTag("fsortfilter");
        if (mFragmentSortFilter == null) {
        	mFragmentSortFilter = new MenuSortFilterFragment();        	
        	ft.add(mFragmentSortFilter, "fsortfilter");
        }	              
        
        mFragmentSortFilterHotel = fmanager.findFragmentByTag("fsortfilterhotel");
        if (mFragmentSortFilterHotel == null) {
        	mFragmentSortFilterHotel = new MenuSortFilterHotelFragment();        	
        	ft.add(mFragmentSortFilterHotel, "fsortfilterhotel");
        }	
        
		ft.commit();

        _mEmptyView = new TextView(this);
        _mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        _mEmptyView.setText(R.string.please_wait);
        _mPullRefreshGridView.setEmptyView(_mEmptyView);
        
        // The grid's scroll events drive paging through onScroll.
        _mPullRefreshGridView.setOnScrollListener(this);			
        
        _mIsOnline = true;
        loadListAdapter(true);
        
        // Chooses which fragment's menu items are visible for this category.
        updateMenuSortFilterFragmentVisibility();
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
    
    public static boolean isDeviceHadMenuButton(Context context) {
    	// Below SDK 14, which lacks the menu-key query, a hardware menu key is assumed to exist.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		return ViewConfiguration.get(context).hasPermanentMenuKey();
    	} else {
    		return true;
    	}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {		
    	 // Both items are told apart by title in onOptionsItemSelected; the menu item is added
    	 // only when isDeviceHadMenuButton returns true.
    	 menu.add("map").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	 if (isDeviceHadMenuButton(getBaseContext())) {
    		 menu.add("menu").setIcon(R.drawable.ic_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	 }
    	 
		return true;
	}    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {    	
		// Items are matched by their titles, which must equal the literals used here and in the
		// two fragments' onCreateOptionsMenu.
		if (item.getTitle() == "map") {
			if (_mAdapter != null && _mAdapter.getItems().size() > 0) {
        		// Hands the current list to the map screen through a static field rather than the
        		// intent, so only places already loaded are shown.
        		MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
        	    Intent intent = new Intent(GuideCategoryPlacesActivity.this, PlaceMapActivity.class);
        	    startActivity(intent);
    		} else {
    			Toast.makeText(GuideCategoryPlacesActivity.this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
    		}			
		} else if (item.getTitle() == "menu") {
			// Simulate a hardware menu key press to open the options menu
			new Thread() {
				 // A separate thread is needed because sendKeyDownUpSync waits for the event and
				 // cannot be called on the main thread.
				 public void run() {
				  try{
				   Instrumentation inst = new Instrumentation();
				   inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				  }
				  catch(Exception e) {
				   Log.e("Exception when sendKeyDownUpSync", e.toString());
				  }
				 }
			}.start();
		} else if (item.getTitle() == "Popularity") {
			// Each sort choice clears the paging limit and reloads from offset 0 in the new order.
			_sortField = "likes_total";
			_sortOrder = "DESC";
			
			_mReachedLimit = false;
			loadListAdapter(true);
		} else if (item.getTitle() == "Star Rating (0 to 5)") {
			_sortField = "star_rating";
			_sortOrder = "ASC";
			
			_mReachedLimit = false;
			loadListAdapter(true);
		} else if (item.getTitle() == "Star Rating (5 to 0)") {
			_sortField = "star_rating";
			_sortOrder = "DESC";
			
			_mReachedLimit = false;
			loadListAdapter(true);
		}  else if (item.getTitle() == "Review Score") {
			_sortField = "editor_rating";
			_sortOrder = "DESC";
			
			_mReachedLimit = false;
			loadListAdapter(true);
		} else if (item.getTitle() == "Name") {
			_sortField = "name";
			_sortOrder = "ASC";
			
			_mReachedLimit = false;
			loadListAdapter(true);
		} else if (item.getTitle() == "Filter") {
			// Request code 100 is what onActivityResult looks for; the category id is passed as
			// type.
			Intent i = new Intent(getApplicationContext(), SaleFiltersActivity.class);
			Bundle b = new Bundle();
			b.putString("type", mCategoryID);
			i.putExtras(b);			
			startActivityForResult(i, 100);
	        
		} else if (item.getItemId() == android.R.id.home) {
			finish();
    	}
		
    	return true;    		
    }
    
	private void loadDataFromDB() {
		// A handler local to this call, closed before it returns.
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		
		ArrayList<PlaceShortModel> dbPlaces = _dbHandler.getPlacesByCategory(mCategoryID, 0);
		_mAdapter = new PlaceListAdapter(GuideCategoryPlacesActivity.this, dbPlaces);
		
		_mPullRefreshGridView.setAdapter(_mAdapter);
		_mPullRefreshGridView.onRefreshComplete();
		
		// Marks the screen offline so onScroll and loadListAdapter stop asking the server for
		// pages.
		_mIsOnline = false;
		
		_dbHandler.close();
	}
	
	private void loadListAdapter(final boolean refresh) {
		// A load starts only when no request is running (a reload starts anyway), the last page
		// has not been reached, and the screen is online.
		if ((refresh || !_mLoading) && !_mReachedLimit && _mIsOnline) {

			JSONObject jcurrency;
			try {
				// Every item needs the stored currency object; if it cannot be parsed, no request
				// is made and the spinner is not shown.
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);					
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			// Offset of the next page: 0 on a reload or before any adapter exists, otherwise the
			// number of items already shown, e.g. 40 shown means the request starts at 40.
			final int start = (_mAdapter == null || refresh) ? 0 : _mAdapter.getCount();
						
			String _filterAreasStr = "_";
			if (_filterAreas != null && _filterAreas.length > 0) {
				// Joins the values with underscores and strips all spaces: areas A1 and B2 become
				// [A1, B2], then A1_B2; a value B C would become BC.
				_filterAreasStr = Arrays.toString(_filterAreas).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");				
			}
			
			String _filterStarRatingsStr = "_";
			if (_filterStarRatings != null && _filterStarRatings.length > 0) {
				_filterStarRatingsStr = Arrays.toString(_filterStarRatings).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
			}
			
			String _filterFacilitiesStr = "_";
			if (_filterFacilities != null && _filterFacilities.length > 0) {
				_filterFacilitiesStr = Arrays.toString(_filterFacilities).replace("[", "").replace("]", "").replace(",", "_").replace(" ", "");
			}
			
			GuideCategoryPlacesActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			_mLoading = true;
			// A reload can start while a request is still running; the counter lets the older
			// request's callbacks see they are stale and drop their results.
			final int request = ++_mRequests;
			
			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);			
			String url = String.format(API_URL, mCategoryID, start, _sortField, _sortOrder, _filterAreasStr, _filterFacilitiesStr, _filterStarRatingsStr, String.valueOf(_filterLocationLat), String.valueOf(_filterLocationLon), _filterDistance, saleDate, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
	    	client.get(url, new AsyncHttpResponseHandler() {		
	    		@Override
	    		public void onSuccess(String response) {	    
	    			if (request != _mRequests) return;
	    			try {	    					    				
	    				if (response == null) {	    					
	    					// The empty view switches to the retry hint; the grid keeps whatever
	    					// adapter it had.
	    					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
	        	    		Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
	        			} else {
	        				JSONObject jdata = new JSONObject(response);
	        				JSONArray arrItem = jdata.getJSONArray("data");
	        				float xrate = Float.valueOf(jdata.getString("rate"));
	        				
	        				// An empty page after the first marks the end of the list and returns
	        				// without touching the adapter; an empty first page falls through, so
	        				// the grid gets an empty adapter and the empty view says no places
	        				// were found.
	        				if (arrItem.length() == 0) {
	        					if (!refresh) {
	        						_mReachedLimit = true;
	        						_mPullRefreshGridView.onRefreshComplete();
	        						
	        						return;
	        					} else {
	        						_mEmptyView.setText(R.string.no_place_found_in_this_category);	        							        					
	        					}
	        				}
	        				
	        				ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
	    
	        				for (int i = 0; i < arrItem.length(); i++) {
	        					JSONObject jItem = arrItem.getJSONObject(i);
	        			    
	        					// Every item gets the stored currency id and the rate from this
	        					// reply.
	        					listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
	        				}
	        				
	        				// A reload replaces the adapter and drops earlier pages; otherwise the
	        				// page is appended, e.g. 20 shown plus 20 new gives 40, the start of
	        				// the next request.
	        				if (_mAdapter == null || refresh) {
	        					_mAdapter = new PlaceListAdapter(GuideCategoryPlacesActivity.this, listItems);
	        					_mPullRefreshGridView.setAdapter(_mAdapter);
	        				} else {
	        					_mAdapter.addItems(listItems);
	        					_mAdapter.notifyDataSetChanged();
	        				}

        					_mPullRefreshGridView.onRefreshComplete();	        					
	        			}	    				
					} catch (JSONException e) {
            			Toast.makeText(GuideCategoryPlacesActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
	    		}
	    		
	    		@Override
	    		public void onFailure(Throwable e, String response) {
	    			if (request != _mRequests) return;
	    			// Only the latest request falls back to the database, which replaces the grid
	    			// and switches online mode off.
	    			loadDataFromDB();
	    		}
	    		
	    		@Override
	    	    public void onFinish() {   
	    			// onFinish follows both success and failure, so the loading flag is always
	    			// cleared here, by the latest request.
	    			if (request != _mRequests) return;
	    			GuideCategoryPlacesActivity.this.setSupportProgressBarIndeterminateVisibility(false);
	    			_mPullRefreshGridView.onRefreshComplete();
	    			_mLoading = false;       
	    	    }	    		
	    	});
		}
	}
    
    /**
     * Menu for categories other than PTS: three sort choices and Filter.
     */
    public static class MenuSortFilterFragment extends SherlockFragment {
		
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);
			 setHasOptionsMenu(true);			 
		 }
		 
		 @Override
		 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		 	
			SubMenu subMenuSort = menu.addSubMenu("Sort By");
			subMenuSort.add("Popularity");
			subMenuSort.add("Review Score");
			subMenuSort.add("Name");			
			
			menu.add("Filter");
		 }		 
    }
    
    /**
     * Menu for category PTS, which adds the two star-rating sorts to the others.
     */
    public static class MenuSortFilterHotelFragment extends SherlockFragment {
		
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);			
			 setHasOptionsMenu(true);			 
		 }
		 
		 @Override
		 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		 	
			SubMenu subMenuSort = menu.addSubMenu("Sort By");
			subMenuSort.add("Popularity");					
			subMenuSort.add("Star Rating (0 to 5)");
			subMenuSort.add("Star Rating (5 to 0)");
			subMenuSort.add("Review Score");
			subMenuSort.add("Name");
			
			menu.add("Filter");
		 }		 
   }
    
    /**
     * Shows one fragment and hides the other so only one set of sort items appears; any exception,
     * such as from a null category id, is ignored and nothing is committed.
     */
    private void updateMenuSortFilterFragmentVisibility() {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if (mCategoryID.equals("PTS")) {
				ft.show(mFragmentSortFilterHotel);
				ft.hide(mFragmentSortFilter);
			} else {
				ft.show(mFragmentSortFilter);
				ft.hide(mFragmentSortFilterHotel);
			}			
	        ft.commit();			
		} catch (Exception ex) {}
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the grid comes into view
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
 
        if (_mIsOnline && loadMore) {
            loadListAdapter(false);
        }
    }   
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only results from the filter screen launched with code 100 and closed with OK are used.
         if (resultCode == RESULT_OK && requestCode == 100) {
           if(data != null){
              Bundle extras = data.getExtras();
              if(extras != null){
                 // Missing keys give null arrays and zero numbers, which mean no filter.
                 _filterAreas = extras.getStringArray("areas");
                 _filterFacilities = extras.getStringArray("facilities");
                 _filterStarRatings = extras.getStringArray("star_ratings");
                 _filterDistance = extras.getInt("distance");
                 _filterLocationLat = extras.getFloat("location_lat");
                 _filterLocationLon = extras.getFloat("location_lon");	                 
                 
                 _mReachedLimit = false;
                 // Reloads from offset 0 with the new filters and the current sort; it does
                 // nothing while the screen is offline after a database fallback.
                 loadListAdapter(true);				     
	          }
            }
          }
    }

}
