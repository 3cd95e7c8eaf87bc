/*
 * Lists featured places for the sale date in a pull-to-refresh grid, loaded page by page from a
 * web service. onCreate and a pull-down call loadListAdapter(true), which restarts at offset 0 and
 * replaces the adapter; scrolling near the bottom calls it with false and appends the next page.
 * The calls share _mLoading, _mReachedLimit and _mRequests, and callbacks of a replaced request
 * return early. Each response is turned into PlaceShortModel items using the stored currency and
 * the response's rate, and tapping a cell opens PlaceActivity with that item.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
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

public class FeaturedPlacesActivity extends SherlockFragmentActivity implements
		AbsListView.OnScrollListener {

	/**
	 * Formatted with the offset, the date string from Helper and the current time in milliseconds.
	 */
	private static String API_URL = "http://www.city-guide.example/svc2/places_featured/YOUR_API_KEY/%d/%s/%d";
	
	private ActionBar 					mActionBar;
	private PlaceListAdapter 			_mAdapter;
	private PullToRefreshGridView 		_mPullRefreshGridView;
	private GridView 					_mGridView;
	private TextView 					_mEmptyView;
	private boolean 					_mLoading = false;
	/**
	 * Set when an appended page comes back empty; only a pull-down clears it.
	 */
	private boolean 					_mReachedLimit = false;
	/** Number of the latest request; a pull-down replaces a request still running, whose replies are dropped. */
	private int 						_mRequests = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.grid_place);
        
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.featured);
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Cleared first, because the guard in loadListAdapter blocks even a refresh while
				// the flag is set.
				_mReachedLimit = false;
				loadListAdapter(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Do nothing
			}
		});
		
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's item at the tapped position is passed under the extra key
				// "shortdata".
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				
				Intent i = new Intent(FeaturedPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});
		
		// The text shown while the grid is empty changes with the outcome: please wait, then a
		// no-internet or no-places message.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		
		return true;
	}
	
	/**
	 * Devices below API 14, which lack the menu-key query, are treated as always having a menu key.
	 */
	public static boolean isDeviceHadMenuButton(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) return ViewConfiguration.get(context).hasPermanentMenuKey();
		else return true;
	}
	
	/**
	 * With refresh true, loading starts at offset 0 and the adapter is replaced. With refresh
	 * false, the next page is appended, starting at the current item count. Page calls are dropped
	 * while a request is in flight, and all calls once an empty appended page has marked the end.
	 */
	private void loadListAdapter(final boolean refresh) {
		// For example, a scroll call with refresh false while a page is loading is skipped, but a
		// pull-down call proceeds and replaces the running request.
		if ((refresh || !_mLoading) && !_mReachedLimit) {
			JSONObject jcurrency;
			try {
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e) {
				e.printStackTrace();
				
				return;
			}

			int start = 0;
			if ((_mAdapter == null) || refresh) start = 0;
			else start = _mAdapter.getCount();
			
			setSupportProgressBarIndeterminateVisibility(true);
			
			_mLoading = true;
			final int request = ++_mRequests;
			
			// MainActivity.SALE_DATE is converted by Helper into the date text placed in the URL.
			String strDateQuery = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			
			String strAPIURLFormated = String.format(API_URL, start, strDateQuery, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(strAPIURLFormated, new AsyncHttpResponseHandler(){
				
				@Override
				public void onSuccess(String response) {
					if (request != _mRequests) return;
					try {
						if (response == null) {
							_mEmptyView.setText(R.string.pull_to_retry_no_internet);
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
						else {
							JSONObject jdata = new JSONObject(response);
							JSONArray arrItem = jdata.getJSONArray("data");
							float xrate = Float.valueOf(jdata.getString("rate"));
							
							// An empty appended page marks the end and returns without touching
							// the adapter. An empty refresh sets the no-places text and goes on to
							// install an empty adapter, so the empty view is shown.
							if (arrItem.length() == 0) {
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();
									return;
								}
								else {
									_mEmptyView.setText(R.string.no_place_found_in_this_category);
								}
							}

							ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
							
							for(int i=0;i<arrItem.length();i++){
								JSONObject jItem = arrItem.getJSONObject(i);
								listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
							}
							
							// A first load or a refresh installs a new adapter; any later page is
							// appended to the one already there.
							if ((_mAdapter == null) || refresh) {
								_mAdapter = new PlaceListAdapter(FeaturedPlacesActivity.this, listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							}
							else {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							}
	
							_mPullRefreshGridView.onRefreshComplete();
						}
					}
					catch(JSONException e) {
						Toast.makeText(FeaturedPlacesActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
								
				@Override
				public void onFailure(Throwable e, String response) {
					if (request != _mRequests) return;
					// A failed request only shows a toast; the grid keeps the items it already
					// has.
					Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					// Runs after success and failure alike, so the spinner, the pull indicator and
					// the flag are reset either way.
					if (request != _mRequests) return;
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshGridView.onRefreshComplete();
					_mLoading = false;
				}
			});
		}
	}

	@Override
	public void onScroll(
		AbsListView view, 
		int firstVisibleItem,
		int visibleItemCount, 
		int totalItemCount
	) {
		// For example, first 0, visible 6 and total 7 give 6 >= 6, so the next page is requested.
		// An empty grid also matches (0 >= -1); with no adapter the offset is then 0. The guard in
		// loadListAdapter drops the repeated calls that arrive while a request is running.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing
	}
}
