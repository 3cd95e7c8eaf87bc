/*
 * Shows a paged grid of places linked to one info id, taken from the "id" and "name" intent extras
 * and loaded from a web service. A pull-down reloads from offset 0 and replaces the adapter;
 * scrolling near the end asks for the next page, using the current item count as offset, and
 * appends it. Each request carries a number, and callbacks from any request but the latest are
 * ignored. Tapping a cell opens PlaceActivity for that place, and the map action hands the loaded
 * items to PlaceMapActivity through a static field.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPlacesActivity extends SherlockActivity implements OnScrollListener{
	/**
	 * Format takes the info id, the start offset, the formatted sale date and the current
	 * milliseconds.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/places_by_info/API_KEY/%d/%d/%s/%d";
	private PullToRefreshGridView _mPullRefreshGridView;	
	private GridView _mGridView;
	private TextView _mEmptyView;
	private ActionBar mActionBar;
	/**
	 * _mLoading blocks overlapping page requests; a pull-down goes ahead and replaces the running
	 * one, whose replies are dropped (_mRequests numbers the latest). _mReachedLimit stops paging
	 * after an empty page until a pull-down resets it.
	 */
	private boolean _mLoading = false;
	private boolean _mReachedLimit = false;
	private int _mRequests = 0;
	private long mID;
	private String mName;
	private PlaceListAdapter _mAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_place);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null){
			mID = extras.getLong("id");
			mName = extras.getString("name");
			mActionBar.setTitle(mName);
		}
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		// Item clicks go on the inner GridView wrapped by the pull-to-refresh view.
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		
		_mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Cleared first so a pull-down can load again after paging had reached the end.
				_mReachedLimit=false;
				loadListAdapter(true);
			}

			// Left empty; paging is driven by onScroll.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				
			}
		});
		
		_mGridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {            	
            	PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
            	Intent i = new Intent(InfoPlacesActivity.this,PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
            	startActivity(i);
            }
        });
		
		 // Shown while the grid is empty; its text is replaced when a load finds no places or
		 // fails.
		 _mEmptyView = new TextView(this);
		 _mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		 _mEmptyView.setText(R.string.please_wait);
		 _mPullRefreshGridView.setEmptyView(_mEmptyView);
		 
		
		 _mPullRefreshGridView.setOnScrollListener(this);
		
		loadListAdapter(true);
	}
	
	@Override
	public void onStart()
	{
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		menu.add("map")
		.setIcon(R.drawable.ic_map)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		 if (item.getTitle() == "map") {
	        // Only opens the map when at least one place is loaded; otherwise a toast explains
	        // why.
	        if(_mAdapter!=null && _mAdapter.getItems().size()>0){
	        	MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
	        	Intent intent = new Intent(InfoPlacesActivity.this, PlaceMapActivity.class);
				startActivity(intent); 
	        }else{
	        	Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show() ;
	        }
	     }  else { 
	        // Any other item, including home/up, closes the screen.
	        this.finish();
	    }
		
		return true;
	}
	
	
	
	
	private void loadListAdapter(final boolean refresh){		
		// onScroll calls this repeatedly, so page calls are dropped while a request is in flight or
		// after the last page.
		if((_mLoading==true && refresh==false) || _mReachedLimit==true) return;
		
		final JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(),MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}		
		
		// Offset for the next page: an adapter holding 20 places gives 20, while a refresh always
		// starts at 0.
		int _start = 0;
		if(this._mAdapter!=null && refresh==false)
			_start = this._mAdapter.getCount();
		
		this.setSupportProgressBarIndeterminateVisibility(true);
		_mLoading = true;
		// Captured so callbacks can tell whether a newer request has superseded this one.
		final int request = ++_mRequests;
		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		String url = String.format(API_URL, mID, _start, saleDate, System.currentTimeMillis());
		
		 AsyncHttpClient client = new AsyncHttpClient();

	        client.get(url, new AsyncHttpResponseHandler() {

	            @Override
	            public void onSuccess(String response) {
	            	if(request != _mRequests) return;
	            	try{
	            		if(response!=null){
			        		JSONObject jdata;	
			        		jdata = new JSONObject(response);
				        					        	
				        	JSONArray arrItem = jdata.getJSONArray("data");
				        	float xrate = Float.valueOf(jdata.getString("rate"));
				        	
				        	// An empty page while paging marks the end and returns; onFinish still
				        	// clears _mLoading. An empty refresh sets the no-places text and goes
				        	// on to install an empty adapter so that text shows.
				        	if(arrItem.length() == 0){
				        		if(refresh == false){
				        			_mReachedLimit = true;
				        			_mPullRefreshGridView.onRefreshComplete();
				        			return;
				        		}
				        		else
				        			_mEmptyView.setText(R.string.no_place_found_in_this_category);
				        	}
				        	
				        	ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
							JSONObject jItem;
							for (int i = 0; i < arrItem.length(); i++) {
								jItem = arrItem.getJSONObject(i);								
								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}
										        	
				        	// The first load and every refresh build a new adapter, dropping
				        	// earlier pages; later pages are appended.
				        	if(_mAdapter == null || refresh == true){
				        		_mAdapter = new PlaceListAdapter(InfoPlacesActivity.this, listItems);			        		
				            	_mPullRefreshGridView.setAdapter(_mAdapter);
				        	}else{
				        		_mAdapter.addItems(listItems);
				        		_mAdapter.notifyDataSetChanged();
				        	}
				        	
		            	    _mPullRefreshGridView.onRefreshComplete();
	            		}else{
	            			_mEmptyView.setText(R.string.pull_to_retry_no_internet);
	            			Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show() ;
	            		}
	            	}catch(JSONException e){	  
	            		Toast.makeText(InfoPlacesActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
	            	}		        	
	            }	           
		          
	            @Override
	            public void onFailure(Throwable e, String response){ 
	            	// Stale failures are ignored so they cannot overwrite the empty-view text of a
	            	// newer request.
	            	if(request != _mRequests) return;
	            	_mEmptyView.setText(R.string.pull_to_retry_no_internet);
	            	Toast.makeText(InfoPlacesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show(); 
	            }
	            
	            @Override
	    		public void onFinish(){
	            	// A stale request must not clear _mLoading or the refresh state of the newer
	            	// one.
	            	if(request != _mRequests) return;
	            	InfoPlacesActivity.this.setSupportProgressBarIndeterminateVisibility(false);
	            	_mPullRefreshGridView.onRefreshComplete();
	    			_mLoading = false;
	    		}
	        });
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page once the end of the grid is reached
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1;
		// Example: first visible 12, 8 visible, 21 total gives 20 >= 20, so a page is requested;
		// with an empty grid 0 >= -1 also fires, and loadListAdapter's guard drops the call.
		if(loadMore==true){
			loadListAdapter(false);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	

}
