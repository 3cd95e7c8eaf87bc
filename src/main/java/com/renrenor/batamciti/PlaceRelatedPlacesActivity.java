/*
 * Shows a paged, pull-to-refresh grid of places related to the place passed in the launching
 * intent, loaded only from a web service. onCreate wires the grid, the tap-through to a detail
 * screen and the scroll listener, then starts the first load. Scrolling near the end asks for the
 * next page, using the current item count as the offset. _mLoading stops requests from
 * overlapping, and _mReachedLimit stops paging after an empty page until a pull-down. The map menu
 * copies the current items into a static field on MainActivity before opening the map screen.
 */
package com.renrenor.batamciti;

import android.content.Intent;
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
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceRelatedPlacesActivity extends SherlockActivity implements OnScrollListener {

    /**
     * Arguments in order: place ID, start offset, formatted sale date and current milliseconds, so
     * each URL is distinct.
     */
    private static String API_URL = "http://www.placeguide.example/svc2/places_related/YOUR_API_KEY/%d/%d/%s/%d";
	
    private ActionBar mActionBar;
	private PlaceShortModel mCurrentPlace;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	/**
	 * Cleared only in onFinish; while true, scroll and pull events do not send requests.
	 */
	private boolean _mLoading = false;
	/**
	 * With no offline mode, this flag is the only thing that stops scroll paging once the server
	 * runs out of items.
	 */
	private boolean _mReachedLimit = false;
	private TextView _mEmptyView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView for the action-bar spinner to work.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.grid_place);
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// The title and every request URL depend on this place.
			mCurrentPlace = (PlaceShortModel)extras.getParcelable("currentplace");
			mActionBar.setTitle(String.format("Related to %s", mCurrentPlace.getName()));
		}
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

		_mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Reloading from offset 0 replaces the adapter instead of appending to it.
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
		        Intent i = new Intent(PlaceRelatedPlacesActivity.this, PlaceActivity.class);
		        i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});
		
		// Starts as please-wait; later becomes a retry hint or a not-found message.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		_mEmptyView.setText(R.string.please_wait);
		
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		_mPullRefreshGridView.setOnScrollListener(this);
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
    	
        // Any other item, such as home/up, finishes the activity.
        if (item.getTitle() == "map") {
        	if(_mAdapter != null && _mAdapter.getItems().size() > 0) {
	        	// PlaceMapActivity gets its markers from this static array.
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
    
    private void loadListAdapter(final boolean refresh) {
		if (!_mLoading && !_mReachedLimit) {
			
			final JSONObject jcurrency;
			try {
				// A currency that cannot be parsed aborts before the loading flag is set, so a
				// later scroll can try again.
				jcurrency = JSONSharedPreferences.loadJSONObject(this.getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			
			int start = 0;
			// Offset is 0 on a refresh and the current item count when paging, for example 40
			// after two pages of 20.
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
					if(response == null) {
						_mEmptyView.setText(R.string.pull_to_retry_no_internet);
						Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject jdata = new JSONObject(response);
							JSONArray arrItem = jdata.getJSONArray("data");
							float xrate = Float.valueOf(jdata.getString("rate"));
							// An empty page while paging ends paging; an empty refresh still
							// installs an empty adapter, so the grid clears and the not-found text
							// shows.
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
								// The price data for each item uses the stored currency ID and the
								// rate from this response.
								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}
							
							
							// Append for paging; otherwise build a new adapter.
							if (_mAdapter != null && !refresh) {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							} else {
								_mAdapter = new PlaceListAdapter(PlaceRelatedPlacesActivity.this, listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}
							_mPullRefreshGridView.onRefreshComplete();
						} catch(JSONException jsone) {
							Toast.makeText(PlaceRelatedPlacesActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) { 
					// No fallback here; the user has to pull down to retry.
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(PlaceRelatedPlacesActivity.this, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFinish() {
					// Runs after success or failure and resets the spinner, the pull state and the
					// loading flag.
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshGridView.onRefreshComplete();
					_mLoading = false;
				}
			});
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True within one item of the end, for example first 5, visible 6, total 12 gives 11 >=
		// 11; the loading flags keep repeated scroll events from sending duplicate requests.
		final boolean isLastItemInScreen = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
		if (isLastItemInScreen) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
