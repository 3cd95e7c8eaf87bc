/*
 * Shows a grid of active areas, first from the local database and then kept in step with a remote
 * sync service. Each load rebuilds the adapter from the database, then loadDataToDB asks the
 * server for areas changed since the stored sync timestamp. It writes the whole reply back to the
 * database and appends only unseen active areas to the grid, asking again while full pages come
 * back. The loading flag, request counter, sync timestamp and database handler are shared between
 * the UI callbacks and the HTTP handlers, and tapping an area opens AreaActivity with its id and
 * name.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.renrenor.batamciti.adapter.AreaListAdapter;
import com.renrenor.batamciti.model.AreaShortModel;
import com.renrenor.batamciti.model.Sync;
import com.renrenor.batamciti.utility.DatabaseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideAreasActivity extends SherlockActivity {
	/**
	 * Filled by String.format with the start offset, the last sync timestamp and the current time
	 * in milliseconds, so two requests differ in URL unless made in the same millisecond.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/areas_for_sync/YOUR_API_KEY/%d/%s/%d";
	/**
	 * A reply with this many entries or more triggers another request straight away.
	 */
	private static int LOAD_LIMIT = 20;	
	
	private GridView _mGridView;
	private PullToRefreshGridView _mPullRefreshGridView;
	private AreaListAdapter _mAdapter;	
	private boolean _mLoading = false;
	/** Number of the latest request; the next page's request takes over from the one before. */
	private int _mRequests = 0;
	private DatabaseHandler _dbHandler;
	/**
	 * Area timestamp from sync row 1; it stays null if that row is missing, and String.format then
	 * writes the text null into the URL.
	 */
	private String _synctimestamp;
	
	private ActionBar mActionBar;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the feature request is refused; it enables the
		// spinner that loadDataToDB turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_place);	
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);				
		
		_mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.gridPlace); 
		_mGridView = _mPullRefreshGridView.getRefreshableView(); 
		
        _mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {			
				// Shows the stored areas at once, then starts a sync, which is skipped if one is
				// already running.
				loadDataFromDB();
				loadDataToDB();
			}			

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				
			}
		});
              
        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {									
				// The position indexes the adapter's list, which loadDataFromDB replaces on every
				// refresh.
				AreaShortModel shortdata = (AreaShortModel) _mAdapter.getItem(position);				
        	    
        	    Intent i = new Intent(GuideAreasActivity.this, AreaActivity.class); 
        	    i.putExtra("id", shortdata.getID());
        	    i.putExtra("name", shortdata.getName());
        	    
        	    startActivity(i);
			}
		});

        TextView tv = new TextView(this);
        tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tv.setText(R.string.please_wait);
        _mPullRefreshGridView.setEmptyView(tv);
		
		_dbHandler = new DatabaseHandler(this);
		
		Sync sync = _dbHandler.getSync(1);
        if (sync != null) {
        	_synctimestamp = sync.getAreaTimestamp();
        }

        // Database first, because the sync reply reads _mAdapter.getItems() and needs an adapter
        // to exist.
        loadDataFromDB();
        loadDataToDB();		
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
		// Returns true with no items added, so the menu exists but is empty.
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {    	
		// Any selected item closes the screen; with no items added, the home arrow is the one that
		// reaches here.
		finish();
		
    	return true;    		
    }    	       
    
	private void loadDataFromDB() {		
		// A fresh adapter replaces the old one, so areas appended by an earlier sync are dropped
		// and read again from the database.
		ArrayList<AreaShortModel> dbAreas = _dbHandler.getAllActiveAreaShortModels();
		_mAdapter = new AreaListAdapter(GuideAreasActivity.this, dbAreas);
		
		_mPullRefreshGridView.setAdapter(_mAdapter);
		_mPullRefreshGridView.onRefreshComplete();
	}
	
	private void loadDataToDB() {
		// Stops overlapping requests. The flag is cleared in onFinish, or before the next page.
		if (!_mLoading) {			
			// Always zero: each follow-up request differs from the last only by the updated sync
			// timestamp and the current time.
			final int start = 0;

			GuideAreasActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			_mLoading = true;			
			// Each request keeps its own number, so its onFinish can tell whether a newer request
			// has started since.
			final int request = ++_mRequests;
			
			String url = String.format(API_URL, start, _synctimestamp, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
	    	client.get(url, new AsyncHttpResponseHandler() {		
	    		@Override
	    		public void onSuccess(String response) {	    
	    			try {	    					    				
	    				// A null body is reported as a network problem; onFinish still clears the
	    				// spinner and the flag.
	    				if (response == null) {
	        	    		Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
	        			} else {
	        				JSONObject jdata = new JSONObject(response);

	        				String synctimestamp = jdata.getString("last_synctimestamp");
	        				JSONArray jareas = jdata.getJSONArray("data");
	        				ArrayList<AreaShortModel> newItems = new ArrayList<AreaShortModel>();
	        				
	        				if (jareas.length() > 0) {
	        					// Each returned area is checked against every shown area by id;
	        					// e.g. ids 3 and 7 come back while 3 is shown, so only 7 is added,
	        					// and only if its status is A.
	        					for (int i = 0; i < jareas.length(); i++) {
	        						boolean found = false;
	        						JSONObject jarea = jareas.getJSONObject(i);	        						
	        						
	        						for (AreaShortModel shortModel : _mAdapter.getItems()) {
	        							if (jarea.getInt("id") == shortModel.getID()) {
	        								found = true;
	        								break;
	        							}
	        						}
	        						
	        						if (!found) {
	        							if (jarea.getString("status").equals("A")) {
	        								newItems.add(new AreaShortModel(jarea));
	        							}
	        						}
	        					}
	        					
	        					// Save to DB
	        					_dbHandler.updateAreas(synctimestamp, jareas);
	        					// Set only when the page is non-empty, so an empty reply keeps the
	        					// old timestamp for the next sync.
	        					_synctimestamp = synctimestamp;

	        					// Areas already shown are not updated or removed even if the reply
	        					// changes or deactivates them; only the database receives those
	        					// changes.
	        					if (newItems.size() > 0) {
	        						_mAdapter.addItems(newItems);
	        						_mAdapter.notifyDataSetChanged();
	        						_mPullRefreshGridView.onRefreshComplete();
	        					}
	        				}

	    					// A full page means more data may be waiting on the server
	    					if (jareas.length() >= LOAD_LIMIT) {
	    						// Cleared first because loadDataToDB does nothing while the flag
	    						// is set; the call also increments _mRequests, so this request's
	    						// onFinish returns early and the spinner stays on for the next
	    						// page.
	    						_mLoading = false;
	    						loadDataToDB();
	    					} else {
	    						_dbHandler.close();
	    					}
	        			}	    				
					} catch (JSONException e) {
            			Toast.makeText(GuideAreasActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
					}
	    		}
	    		
	    		@Override
	    		public void onFailure(Throwable e, String response) {
	    			// Only closes the handler; no message is shown, and onFinish still clears the
	    			// spinner and the flag.
	    			_dbHandler.close();
	    		}
	    		
	    		@Override
	    	    public void onFinish() {   
	    			// onFinish runs after both success and failure, so the spinner and the loading
	    			// flag are reset here, unless the next page's request is on its way.
	    			if (request != _mRequests) return;
	    			GuideAreasActivity.this.setSupportProgressBarIndeterminateVisibility(false);
	    			_mPullRefreshGridView.onRefreshComplete();
	    			_mLoading = false;       
	    	    }	    		
	    	});    	
		}    	
	}
}
