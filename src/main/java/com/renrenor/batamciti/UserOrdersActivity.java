/*
 * Lists the signed-in user's orders of one kind in a pull-to-refresh grid, loaded page by page
 * from a web service. The "type" extra read in onCreate picks both the request URL template and
 * the action bar title. loadListAdapter then formats that template with the stored user
 * credentials and the paging offset. It replaces the adapter on a refresh, or appends to it when
 * scrolling reaches the end. The _mLoading and _mReachedLimit flags, shared by the scroll,
 * pull-down and response callbacks, keep a single request in flight and stop paging after an empty
 * page. Tapping an order opens a detail screen chosen by that order's own type.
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
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.OrderListAdapter;
import com.renrenor.batamciti.model.OrderShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrdersActivity extends SherlockActivity implements AbsListView.OnScrollListener{
	
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private OrderListAdapter _mAdapter;
	private TextView _mEmptyView;
	private ActionBar mActionBar;
	private boolean _mLoading = false;
	private boolean _mReachedLimit = false;
	
	/**
	 * Each of the four templates takes the access key, user id, start offset and current time in
	 * milliseconds, in that order; there is no sale date or currency segment.
	 */
	private static String API_URL_HISTORY = "https://www.places.example/svc2/user_history_orders/YOUR_API_KEY/%s/%d/%d/%d";
	private static String API_URL_PENDING = "https://www.places.example/svc2/user_pending_orders/YOUR_API_KEY/%s/%d/%d/%d";
	private static String API_URL_CONFIRMED = "https://www.places.example/svc2/user_confirmed_orders/YOUR_API_KEY/%s/%d/%d/%d";
	private static String API_URL_CANCELLED = "https://www.places.example/svc2/user_cancelled_orders/YOUR_API_KEY/%s/%d/%d/%d";
	
	private String order_type = null;
	/**
	 * Set in onCreate from the type extra and used as the format template by every request.
	 */
	private String API_URL = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_order);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
				
		Bundle extras = getIntent().getExtras();
		
		// The type match is exact and case-sensitive; a value outside the four names changes
		// neither the title nor API_URL.
		if (extras !=null) {
			order_type = extras.getString("type");
			if (order_type.equals("history")) {
				API_URL = API_URL_HISTORY;
				mActionBar.setTitle(R.string.history_orders);
			}else if (order_type.equals("pending")) {
				API_URL = API_URL_PENDING;
				mActionBar.setTitle(R.string.pending_orders);
			}else if (order_type.equals("confirmed")) {
				API_URL = API_URL_CONFIRMED;
				mActionBar.setTitle(R.string.confirmed_orders);
			}else if (order_type.equals("cancelled")) {
				API_URL = API_URL_CANCELLED;
				mActionBar.setTitle(R.string.cancelled_orders);
			}
		} 
		
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridOrder);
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
				
				// The tapped order's own type, compared case-insensitively, picks the travel
				// package or place detail screen, and the whole model goes along as the shortdata
				// extra; any other type opens nothing.
				OrderShortModel shortdata = (OrderShortModel) _mAdapter.getItem(position);
				String type = shortdata.getType(); 
				
				if (type.equalsIgnoreCase("travel_package")) {
					
					Intent i = new Intent(UserOrdersActivity.this, UserTravelPackageOrderActivity.class);
					i.putExtra("shortdata", shortdata);
					startActivity(i);
					
				}else if (type.equalsIgnoreCase("place")) {
					
					Intent i = new Intent(UserOrdersActivity.this, UserPlaceOrderActivity.class);
					i.putExtra("shortdata", shortdata);
					startActivity(i);
					
				}
	
			}
			
		});
		
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Starts as a wait message, then becomes no_data_found after an empty refresh, or a retry
		// prompt after a network problem.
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
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // No menu items are added, so onOptionsItemSelected only receives the home/up button and
        // closes the screen.
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
	
	/**
	 * A refresh requests from offset 0 and replaces the adapter. Otherwise the offset is the
	 * current item count and the reply is appended: 40 orders shown give start 40.
	 */
	private void loadListAdapter(final boolean refresh){
		if (!_mLoading && !_mReachedLimit) {
			int start = 0;
			
			if (_mAdapter != null && !refresh) {
				start = _mAdapter.getCount();
			}
			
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
			
			setSupportProgressBarIndeterminateVisibility(true);
			
			// Set only once the request is fully prepared, and cleared in onFinish whichever of
			// onSuccess or onFailure ran.
			_mLoading = true;

			// The trailing timestamp makes every request URL distinct.
			String url = String.format(API_URL, accesskey, userid, start, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (response == null) {
						// A null body is handled like a network failure, and the empty view
						// prompts the user to pull again.
						_mEmptyView.setText(R.string.pull_to_retry_no_internet);
						Toast.makeText(getBaseContext(), R.string.error_network_problem,
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject jdata = new JSONObject(response);
							
							JSONArray arrItem = jdata.getJSONArray("data");
							
							if (arrItem.length() == 0) {
								// An empty later page means the list is complete, and returning
								// here leaves the adapter untouched; onFinish still clears the
								// loading state. An empty refresh falls through and installs an
								// empty adapter.
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								} else {
									_mEmptyView.setText(R.string.no_data_found);
								}
							}

							ArrayList<OrderShortModel> listItems = new ArrayList<OrderShortModel>();

							for (int i = 0; i < arrItem.length(); i++) {
								JSONObject jItem = arrItem.getJSONObject(i);

								listItems.add(new OrderShortModel(jItem));
							}

							// This is the same test that chose start, so an offset taken from the
							// adapter is always paired with appending to it.
							if (_mAdapter != null && !refresh) {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();

							} else {
								_mAdapter = new OrderListAdapter(
										UserOrdersActivity.this,
										listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}

							_mPullRefreshGridView.onRefreshComplete();
						} catch (JSONException e) {
							Toast.makeText(UserOrdersActivity.this, "Error parsing data",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Only the empty-view text changes; orders already shown stay in place.
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(UserOrdersActivity.this, R.string.error_network_problem,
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
