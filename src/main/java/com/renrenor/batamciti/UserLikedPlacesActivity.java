/*
 * Shows the signed-in user's liked places in a pull-to-refresh grid, loaded page by page from a
 * web service. onCreate wires up the grid and starts the first load. Both pull-down and reaching
 * the end of the grid call loadListAdapter, which builds the request from the stored user and
 * currency preferences and then replaces or extends the adapter when the JSON reply arrives. The
 * _mLoading and _mReachedLimit flags are shared by these paths: they keep one request in flight
 * and stop paging once the server returns an empty page. The map menu item hands the loaded places
 * to the map screen through a static field on MainActivity.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class UserLikedPlacesActivity extends SherlockActivity implements AbsListView.OnScrollListener{
	
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	private TextView _mEmptyView;
	private ActionBar mActionBar;
	/**
	 * True from the moment a request is sent until its onFinish callback runs; while it is set,
	 * every loadListAdapter call returns at once, so repeated onScroll events cannot stack
	 * requests.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a page after the first comes back empty; it blocks further paging until a pull-down
	 * refresh clears it.
	 */
	private boolean _mReachedLimit = false;
	
	/**
	 * Filled by String.format with the access key, user id, start offset, formatted sale date and
	 * current time in milliseconds, in that order.
	 */
	private static String API_URL = "https://www.places.example/svc2/user_likes/YOUR_API_KEY/%s/%d/%d/%s/%d";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView; it enables the spinner that
		// setSupportProgressBarIndeterminateVisibility shows and hides.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_place);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Clearing the limit first lets a refresh run even after paging has stopped.
				_mReachedLimit = false;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
			}
		});
		
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				
				Intent i = new Intent(UserLikedPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
			
		});
		
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.pull_to_refresh);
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
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        menu.add("map")
            .setIcon(R.drawable.ic_map)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "map") {
			if (_mAdapter != null && _mAdapter.getItems().size() > 0) {
				// MAP_PLACES is static, so the map activity reads the array stored last; here it
				// holds the adapter's items as they are now.
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
				Intent intent = new Intent(UserLikedPlacesActivity.this, PlaceMapActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
			}
		}else{
			// Any other item, including the home/up button enabled in onCreate, closes the screen.
			finish();
		}
		return true;
	}
	
	/**
	 * With refresh true, the request starts at offset 0 and the reply replaces the adapter. With
	 * false, it starts at the number of items already shown and the reply is appended: 20 loaded
	 * items give start 20.
	 */
	private void loadListAdapter(final boolean refresh){
		if (!_mLoading && !_mReachedLimit) {
			int start = 0;
			
			if (_mAdapter != null && !refresh) {
				start = _mAdapter.getCount();
			}
			
			JSONObject jcurrency;
			
			long userid = 0; String accesskey = null;
			// If the stored user cannot be parsed, the request still goes out, with userid 0 and a
			// null access key.
			try {
				JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
				userid = juser.getLong("id");
				accesskey = juser.getString("access_key");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e) {
				e.printStackTrace();
				// Returning here happens before _mLoading is set, so a later scroll or pull can
				// try again.
				return;
			}

			setSupportProgressBarIndeterminateVisibility(true);
			
			_mLoading = true;

            String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			// The trailing timestamp makes every request URL distinct.
			String url = String.format(API_URL, accesskey, userid, start, saleDate, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (response == null) {
						Toast.makeText(getBaseContext(), R.string.error_network_problem,
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject jdata = new JSONObject(response);
							
							JSONArray arrItem = jdata.getJSONArray("data");
							// The rate arrives as a string and is passed into each PlaceShortModel
							// together with the stored currency id.
							float xrate = Float.valueOf(jdata.getString("rate"));
							
							if (arrItem.length() == 0) {
								// An empty later page means the list is complete, and returning
								// here leaves the adapter untouched; onFinish still clears the
								// loading state. An empty refresh instead falls through and
								// installs an empty adapter.
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								} else {
									_mEmptyView.setText(R.string.no_place_found);
								}
							}

							ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();

							for (int i = 0; i < arrItem.length(); i++) {
								JSONObject jItem = arrItem.getJSONObject(i);

								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}

							// This is the same test that chose start, so an offset taken from the
							// adapter is always paired with appending to it.
							if (_mAdapter != null && !refresh) {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();

							} else {
								_mAdapter = new PlaceListAdapter(
										UserLikedPlacesActivity.this,
										listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}

							_mPullRefreshGridView.onRefreshComplete();
						} catch (JSONException e) {
							Log.e("log_tag",
									"Error parsing data " + e.toString());
							Toast.makeText(UserLikedPlacesActivity.this, "Error parsing data",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Toast.makeText(UserLikedPlacesActivity.this, R.string.error_network_problem,
							Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFinish() {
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
		// Load the next page once the end of the grid is visible
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		
		// The test also holds for an empty grid (0 + 0 >= 0), so it fires often; the flags in
		// loadListAdapter decide whether a request is actually made.
		if (loadMore){
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	
}
