/*
 * Shows the places inside one location as a pull-to-refresh grid that loads more pages as the user
 * scrolls. onCreate reads the "currentplace" extra, wires the grid, and loads the first page
 * through loadListAdapter(true). loadListAdapter requests a page at an offset and parses each item
 * with the stored currency id and the response's rate. A refresh or first load replaces the
 * adapter, and later pages are appended. The _mLoading and _mReachedLimit flags stop overlapping
 * requests and requests past the last page. A network failure falls back to places cached in the
 * database and marks the screen offline, which stops scroll paging until a pull-down. The map item
 * copies the loaded places into MainActivity.MAP_PLACES before opening the map.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceLocationPlacesActivity extends SherlockActivity implements AbsListView.OnScrollListener {

	/**
	 * The placeholders are filled in order with the location ID, the item offset, the sale date
	 * string and the current time in milliseconds.
	 */
	private static String API_URL = "https://www.guide-service.example/svc2/places_in_location/YOUR_API_KEY/%d/%d/%s/%d";

	private ActionBar mActionBar;

	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private TextView _mEmptyView;
	/**
	 * True while pages come from the server; loadDataFromDB sets it false, which makes onScroll
	 * stop paging, and a pull-down sets it back to true.
	 */
	private boolean _mIsOnline;
	private PlaceListAdapter _mAdapter;
	private PlaceShortModel mCurrentPlace;
	/**
	 * Set just before a request and cleared in onFinish; while it is true, loadListAdapter returns
	 * at once.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a scroll page comes back empty, which blocks further loads until a pull-down resets
	 * it.
	 */
	private boolean _mReachedLimit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.grid_place);

        //setup actionbar
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCurrentPlace = extras.getParcelable("currentplace");
			mActionBar.setTitle(String.format("In %s", mCurrentPlace.getName()));
		}

		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);

        _mGridView = _mPullRefreshGridView.getRefreshableView();

        _mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			// A pull-down resets the online and limit flags so the refresh goes ahead even after
			// the end was reached; _mLoading is left alone, so a pull during a pending request is
			// ignored.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// set to online (will try to load new data)
				_mIsOnline=true;
                // reset reachedlimit flag
                _mReachedLimit=false;
                // start load gridview data async
                loadListAdapter(true);
			}

			// Pull-up is ignored; further pages load from onScroll.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// do nothing
			}
		});

        // Opens PlaceActivity with the tapped item's summary under the "shortdata" extra.
        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// get item data
				PlaceShortModel shortdata = (PlaceShortModel) _mAdapter.getItem(position);
				// go to place item detail
				Intent i = new Intent(PlaceLocationPlacesActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});

		// Shows please_wait until a response replaces the text with a no-internet or no-results
		// message.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);

		// The activity itself receives scroll events, and onScroll uses them to trigger the next
		// page.
		_mPullRefreshGridView.setOnScrollListener(this);

		_mIsOnline=true;
		// load data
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
		// The "map" item added in onCreateOptionsMenu opens the map; any other item, the home
		// icon, closes the screen.
		if (item.getTitle()=="map") {
			// check if there is mapped objects, and not empty
			if (_mAdapter != null && _mAdapter.getItems().size() > 0) {
				// pass adapter items to MainActivity mapItem so other activity can access it
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
				Intent intent = new Intent(this, PlaceMapActivity.class);
				intent.putExtra("currentplace", mCurrentPlace);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
			}
		} else {
			// app icon on action bar
			finish();
		}
		return true;
	}

	/**
	 * Replaces the adapter with the places cached for this location, ends the refresh animation,
	 * marks the screen offline and closes the handler.
	 */
	private void loadDataFromDB() {
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		ArrayList<PlaceShortModel> dbPlaces = _dbHandler.getPlacesInLocation(mCurrentPlace.getID());
		_mAdapter = new PlaceListAdapter(PlaceLocationPlacesActivity.this, dbPlaces);
		_mPullRefreshGridView.setAdapter(_mAdapter);
		_mPullRefreshGridView.onRefreshComplete();
		_mIsOnline=false;
		_dbHandler.close();		
	}
	
	private void loadListAdapter(boolean refresh) {
		JSONObject jcurrency;
		
		// Returns while a request is pending or after the last page was reached, so rapid scroll
		// events start at most one request.
		if (_mLoading || _mReachedLimit) return;

		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}


		// A first load or a refresh starts at 0; otherwise the offset is the number of items
		// loaded so far, so 20 loaded items request offset 20.
		int offset=0;
		if (_mAdapter==null || refresh){

			//loading first data or pull refresh
			offset=0;
		} else {

			// infinite scroll
			offset = _mAdapter.getCount();
		}

		// tell everyone you're loading
		setSupportProgressBarIndeterminateVisibility(true);
		_mLoading =true;

        String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);

		String url = String.format(API_URL, mCurrentPlace.getID(), offset, saleDate, System.currentTimeMillis());
        AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response){
				if (response == null) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jdata = new JSONObject(response);
						JSONArray arrItem = jdata.getJSONArray("data");
						// One rate from the response is applied to every item on the page.
						float xrate = Float.valueOf(jdata.getString("rate"));

						// An empty page while scrolling marks the limit and returns without
						// changing the adapter. An empty refresh shows no_place_found and then
						// builds an empty adapter, which clears the grid.
						if (arrItem.length()==0) {
							// limit reached, unless it pulled down (refresh))
							if (!refresh) {
								_mReachedLimit=true;
								_mPullRefreshGridView.onRefreshComplete();
								return;
							} else {
								_mEmptyView.setText(R.string.no_place_found);
							}
						}

						// Storing to Listview adapter
						ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();
						for(int i=0;i<arrItem.length();i++)
						{
							JSONObject jItem= arrItem.getJSONObject(i);
							// convert to PlaceShortModel object and store to listItem
							listItems.add(new PlaceShortModel(jItem, jcurrency.getString("currency_id"), xrate));	
						}

						// check adapter
						if (_mAdapter!=null && !refresh){
							//adapter exist, just add new data to current adapter
							_mAdapter.addItems(listItems);
							_mAdapter.notifyDataSetChanged();
						}else{
							//adapter not exist, create new adapter
							_mAdapter = new PlaceListAdapter(PlaceLocationPlacesActivity.this, listItems);
							_mPullRefreshGridView.setAdapter(_mAdapter);
						}
						_mPullRefreshGridView.onRefreshComplete();

					}catch (JSONException e) {
						Log.e("log_tag", "Error parsing data "+e.toString());
						Toast.makeText(PlaceLocationPlacesActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response){
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
				// On failure the grid shows cached database data instead, and the screen switches
				// to offline.
				loadDataFromDB();
			}

			@Override
			public void onFinish() {
				setSupportProgressBarIndeterminateVisibility(false);
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading =false;
			}
		});


	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// True when the last visible row reaches the second-to-last item or beyond; for example 10
		// + 8 >= 19 - 1 loads more. An empty grid also qualifies, since 0 >= -1.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

		if(loadMore && _mIsOnline)
		{
			loadListAdapter(false);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
