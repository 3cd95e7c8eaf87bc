/*
 * Searches places for a query typed into the action-bar search view and shows the results in a
 * pull-to-refresh grid. Submitting a query or pulling down calls loadListAdapter(true), which
 * builds a fresh result set; scrolling near the bottom calls loadListAdapter(false), which appends
 * the next page. Each load is an asynchronous HTTP request whose callbacks replace or extend the
 * shared adapter, and a request counter makes callbacks of a replaced request do nothing. If a
 * request fails, the matching places come from the local database and paging stops until the next
 * query or pull-down. The map button hands the current items to the map screen through a static
 * field.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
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

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideSearchPlacesActivity extends SherlockActivity implements
		 AbsListView.OnScrollListener,
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

	/**
	 * Filled in order with the search query, the offset of the first result, the formatted sale
	 * date and the current time in milliseconds, so no two calls build the same URL.
	 */
	private static String API_URL = "http://api.cityguide.example/svc2/places_search/YOUR_API_KEY/%s/%d/%s/%d";
	private ActionBar mActionBar;
	private PullToRefreshGridView _mPullRefreshGridView;
	private PlaceListAdapter _mAdapter;
	private TextView _mEmptyView;
	/**
	 * False once a failed request has loaded the local database; this stops scroll paging.
	 * onCreate, pull-down and a new query set it back to true.
	 */
	private boolean _mIsOnline;
	/**
	 * Set while a request is in flight and cleared in its onFinish; it blocks appends but not
	 * refreshes.
	 */
	private boolean _mLoading = false;
	/** Number of the latest request; a new search or a pull-down replaces a request still running, whose replies are dropped. */
	private int _mRequests = 0;
	/**
	 * Set when an appended page returns no items, so further scrolling stops asking for more.
	 */
	private boolean _mReachedLimit = false;
	private GridView _mGridView;
	private SearchView _mSearchView;
	private MenuItem _mSearchMenuItem;
	/**
	 * Null until the first submit; loadListAdapter does nothing while it is null.
	 */
	private String mSearchQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Indeterminate progress indicator in the action bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.grid_place);

		// Setup TitleBar / ActionBar
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		String title = "Search Places";
		mActionBar.setTitle(title);

		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);


		_mGridView = _mPullRefreshGridView.getRefreshableView();
		

		// Pull-down resets both stop flags, so it retries the network even after a failure
		// switched to the database.
		_mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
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
				// The grid position maps directly to the adapter's item list.
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				Intent i = new Intent(GuideSearchPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);

			}
		});


		_mEmptyView = new TextView(this);

		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText("Press Search icon, to start find places");

		// The hint shows until an adapter with items is set; a refresh with no results changes its
		// text.
		_mPullRefreshGridView.setEmptyView(_mEmptyView);

		// Scroll events drive paging through onScroll below.
		_mPullRefreshGridView.setOnScrollListener(this);
		setSupportProgressBarIndeterminateVisibility(false);

		_mIsOnline = true;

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
		// Search 
		_mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		_mSearchView.setQueryHint("Search for places...");
		_mSearchView.setOnQueryTextListener(this);




		// Added first so that menu.getItem(0) below returns this item.
		menu.add("search").setIcon(R.drawable.ic_search).setActionView(_mSearchView)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add("map").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		_mSearchMenuItem = menu.getItem(0);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "map") {
			// Map button pressed from action bar 
			if (_mAdapter != null && _mAdapter.getItems().size() > 0) {


				// MAP_PLACES static variable to pass data
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);

				// Passing data to activity via. static variable
				Intent intent = new Intent(this, PlaceMapActivity.class);
				startActivity(intent);
			} else {	
				// No places found to be shown in map
				Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
			}
		} else if (item.getTitle() == "search") {
			// handled by the search action view
		} else {
			// on Back button, finish this activity
			finish();
		}
		return true;
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		Helper.hideSoftKeyboard(this);
		// A new query starts a fresh result set, so both stop flags are cleared before the load.
		mActionBar.setTitle(String.format("Search: %s", query));
		mSearchQuery = query;
		_mReachedLimit = false;
		_mIsOnline = true;
		
		loadListAdapter(true);
		
		// Close search view
		if (_mSearchMenuItem != null){
			// Collapsing after the load has started only closes the search box; the request keeps
			// running.
			_mSearchMenuItem.collapseActionView();
		}


		// Returning false lets the SearchView run its default submit handling too.
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}


	private void loadDataFromDB() {
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		// Replaces the adapter with every stored match for the current query; no offset is used.
		ArrayList<PlaceShortModel> dbPlaces = _dbHandler.getPlacesBySearch(mSearchQuery);
		_mAdapter = new PlaceListAdapter(this, dbPlaces);
		_mPullRefreshGridView.setAdapter(_mAdapter);
		_mPullRefreshGridView.onRefreshComplete();
		
		_mIsOnline = false;
		
		_dbHandler.close();
		
	}


	private void loadListAdapter(final boolean refresh) {
		
		// Before the first query there is nothing to search, and a pull-down just ends.
		if (mSearchQuery == null) {
			_mPullRefreshGridView.onRefreshComplete();
			return;
		}
		
		// A next page is skipped while a load is in flight (a refresh goes ahead and replaces it),
		// after an appended page came back empty, or after a network failure switched to the local
		// database. Pull-down and a new query reset the last two flags before calling.
		if ((_mLoading == true && refresh == false) || _mReachedLimit == true || !_mIsOnline) return;
		
		final JSONObject jcurrency;
		try {
			// A stored currency object is required; if it cannot be parsed, the load ends before
			// the progress indicator or _mLoading are touched.
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (final JSONException e) {
			e.printStackTrace();
			return;
		}

		// With 20 items shown, an append asks from offset 20; a refresh always asks from 0.
		int start = 0;
		if (_mAdapter != null && refresh == false) {
			start = _mAdapter.getCount();
		}

		setSupportProgressBarIndeterminateVisibility(true);

		_mLoading = true;
		// Captured per request so each callback can tell whether a newer request has replaced it.
		final int request = ++_mRequests;

		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);

		String urlStr = String.format(API_URL, 
				mSearchQuery, 
				start,
				saleDate,
				System.currentTimeMillis());

		// Re-encode the URL so the search query is escaped
		try {
			// The multi-argument URI constructor quotes characters illegal in a path, so a space
			// in the query becomes %20. If either step throws, the unescaped string is sent.
			URL url = new URL(urlStr);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
					url.getPort(), url.getPath(), url.getQuery(), url.getRef());

			url = uri.toURL();
			urlStr = url.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Create Http Client
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(urlStr, new AsyncHttpResponseHandler() {


			@Override
			public void onSuccess(String response) {
				// A reply to a replaced request is ignored, so it cannot overwrite newer results.
				if (request != _mRequests) return;
				try {
					if (response != null) {
						
						JSONObject jdata = new JSONObject(response);

						JSONArray arrItem = jdata.getJSONArray("data");
						
						// The rate from the reply goes into every model together with the stored
						// currency id.
						float xrate = Float.valueOf(jdata.getString("rate"));

						// An empty page ends paging when appending. On a refresh it shows the
						// no-result message and then goes on, so an empty adapter replaces the old
						// results.
						if (arrItem.length() == 0) {
							_mPullRefreshGridView.onRefreshComplete();
							if (refresh == false) {
								_mReachedLimit = true;
								_mPullRefreshGridView.onRefreshComplete();
								return;
							}
							else {
								_mEmptyView.setText(R.string.no_search_result_found);
								Toast.makeText(GuideSearchPlacesActivity.this, R.string.no_search_result_found, Toast.LENGTH_SHORT).show();
							}
						}

						ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>(); 

						for (int i = 0; i < arrItem.length(); i++) {
							JSONObject jItem = arrItem.getJSONObject(i);
							listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));
						}

						// New result set
						if (_mAdapter == null || refresh == true) {	
							_mAdapter = new PlaceListAdapter(GuideSearchPlacesActivity.this, listItems);
							_mPullRefreshGridView.setAdapter(_mAdapter);
						}
						else {
							// Appending new places to _mAdapter
							_mAdapter.addItems(listItems);
							_mAdapter.notifyDataSetChanged();
						}

						_mPullRefreshGridView.onRefreshComplete();

					} else {
						// A null body is treated as a network problem and leaves the current
						// results unchanged.
						Toast.makeText(getBaseContext(),
								R.string.error_network_problem,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
					Toast.makeText(GuideSearchPlacesActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
				}
			}


			@Override
			public void onFailure(Throwable e, String response) {
				// Cannot Connect: Load from local database
				if (request != _mRequests) return;
				// Only the latest request falls back to the database, which also sets _mIsOnline
				// to false.
				loadDataFromDB();
			}



			// This runs after both success and failure. Clearing _mLoading here, in the latest
			// request, is what lets later loads pass the guard above.
			@Override
			public void onFinish() {
				// Stale requests skip this cleanup, so they cannot clear the loading flag or hide
				// the progress indicator while a newer request is running.
				if (request != _mRequests) return;
				setSupportProgressBarIndeterminateVisibility(false);
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading = false;
			}

		});
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires within one item of the end: with first visible 10, 6 visible and 17 in total, 16
		// >= 16 triggers a load. This runs on every scroll, and the guards in loadListAdapter drop
		// repeated calls.
		if (_mIsOnline && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			loadListAdapter(false);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return true;
	}
	


}
