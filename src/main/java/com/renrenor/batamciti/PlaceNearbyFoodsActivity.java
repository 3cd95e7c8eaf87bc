/*
 * Lists food places near a given place in a pull-to-refresh grid, paging results from a web
 * service and falling back to the local database when a request fails. loadListAdapter is the
 * single loader: the first load in onCreate, a pull-down refresh and scrolling near the end all
 * call it. The flags _mLoading, _mReachedLimit and _mIsOnline gate it, so only one request runs at
 * a time and paging stops after an empty page or after the offline fallback. Online pages are
 * appended to the adapter, while the offline path builds a fresh adapter sorted by computed
 * distance. The map item hands the current list to PlaceMapActivity through
 * MainActivity.MAP_PLACES.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceNearbyFoodsActivity extends SherlockActivity implements AbsListView.OnScrollListener {

	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private TextView _mEmptyView;

	private PlaceListAdapter _mAdapter;

	/**
	 * True from the start of a request until onFinish, so scroll events during a request don't
	 * start another one.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a paging request returns no items; it blocks further scroll loads until a pull-down
	 * resets it.
	 */
	private boolean _mReachedLimit = false;
	/**
	 * False once the database fallback has filled the grid, which stops scroll paging; a pull-down
	 * sets it back to true to try the network again.
	 */
	private boolean _mIsOnline;

	private PlaceShortModel mCurrentPlace;

	private ActionBar mActionBar;

	/**
	 * Format fields in order: current place ID, start offset, sale date, and the current time in
	 * milliseconds, which varies every URL.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/foods_nearby_place/YOUR_API_KEY/%d/%d/%s/%d";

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
			mCurrentPlace = (PlaceShortModel) extras.getParcelable("currentplace");
			mActionBar.setTitle(String.format("Foods Nearby %s", mCurrentPlace.getName()));
		}

		// UI Components
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);

		_mGridView = _mPullRefreshGridView.getRefreshableView();

		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

				// Refresh clears both paging flags and reloads from offset 0, which replaces the
				// adapter.
				_mIsOnline = true;
				_mReachedLimit = false;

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

				Intent i = new Intent(PlaceNearbyFoodsActivity.this, PlaceActivity.class);
				i.putExtra("shortdata", shortdata);

				startActivity(i);
			}
		});

		// The empty view shows the please-wait text until a response replaces it with a
		// no-internet or no-places message.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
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
		menu.add("map").setIcon(R.drawable.ic_map)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "map") {
			// The map is offered only when the grid has places; the static field carries the array
			// because PlaceMapActivity reads it and then clears it in onCreate.
			if (_mAdapter != null && _mAdapter.getItems().size() > 0) {
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(
						new PlaceShortModel[_mAdapter.getItems().size()]);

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

	/**
	 * Offline fallback: reads database places for the current place, keeps those with a latitude,
	 * computes each one's distance from the current place and shows them nearest first.
	 */
	private void loadDataFromDB() {
		DatabaseHandler _dbHandler = new DatabaseHandler(this);

		ArrayList<PlaceShortModel> rawnearbyplaces = _dbHandler.getPlacesByParentCategory2(
				"END", "BNN", mCurrentPlace.getID());

		// When the database returns no rows, the grid, adapter and _mIsOnline are left unchanged,
		// so scrolling can still trigger network loads.
		if (rawnearbyplaces.size() > 0) {
			ArrayList<PlaceShortModel> nearbyplaces = new ArrayList<PlaceShortModel>();

			for (PlaceShortModel shortPlaceModel : rawnearbyplaces) {
				if (shortPlaceModel.getLocationLat() != null
						&& shortPlaceModel.getLocationLat().length() > 0) {
					// Calculate Distance
					Location placeA = new Location("Place A");
					placeA.setLatitude(Double.valueOf(mCurrentPlace.getLocationLat()));
					placeA.setLongitude(Double.valueOf(mCurrentPlace.getLocationLon()));

					Location placeB = new Location("Place B");
					placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
					placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));

					// distanceTo returns metres, so for example 2500 m becomes 2.5 km.
					float distanceKM = placeA.distanceTo(placeB) / 1000.0f;

					shortPlaceModel.setDistanceKM(distanceKM);

					nearbyplaces.add(shortPlaceModel);
				}
			}

			if (nearbyplaces.size() > 0)
				Collections.sort(nearbyplaces, new Comparator<PlaceShortModel>() {
					@Override
					public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
						// Compares explicitly rather than subtracting floats, giving ascending
						// distance; equal distances keep their order because Collections.sort is
						// stable.
						return (lhs.getDistanceKM() > rhs.getDistanceKM() ? 1
								: (lhs.getDistanceKM() < rhs.getDistanceKM() ? -1 : 0));
					}
				});

			_mAdapter = new PlaceListAdapter(this, nearbyplaces.toArray(new PlaceShortModel[nearbyplaces
					.size()]));
			_mPullRefreshGridView.setAdapter(_mAdapter);

			_mPullRefreshGridView.onRefreshComplete();
			// Marking offline stops onScroll from paging the network on top of database results.
			_mIsOnline = false;
		}

		_dbHandler.close();
	}

	private void loadListAdapter(final boolean refresh) {
		if (!_mLoading && !_mReachedLimit && _mIsOnline) {
			final JSONObject jcurrency;

			try {
				// The saved currency is needed to build every PlaceShortModel; if it can't be
				// parsed, the load is abandoned before any flag or spinner is set.
				jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(),
						MainActivity.PREF_NAME,
						MainActivity.PREF_KEY_CURRENCY);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			int start = 0;

			// A first load or refresh starts at 0; paging starts at the count already shown, e.g.
			// with 20 items loaded it asks for offset 20.
			if (_mAdapter == null || refresh)
				start = 0;
			else
				start = _mAdapter.getCount();

			setSupportProgressBarIndeterminateVisibility(true);

			// Set before the async request so overlapping scroll callbacks are rejected until
			// onFinish clears it.
			_mLoading = true;

			String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
			String url = String.format(API_URL, mCurrentPlace.getID(), start, saleDate,
					System.currentTimeMillis());

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					if (response == null) {
						_mEmptyView.setText(R.string.pull_to_retry_no_internet);
						Toast.makeText(getBaseContext(), R.string.error_network_problem,
								Toast.LENGTH_SHORT).show();
					} else {
						JSONArray arrItem;
						JSONObject jdata;

						try {
							jdata = new JSONObject(response);
							arrItem = jdata.getJSONArray("data");

							// The response's rate is passed to each model together with the stored
							// currency ID.
							float xrate = Float.valueOf(jdata.getString("rate"));

							// An empty page while paging marks the end and returns early. During a
							// refresh it only changes the empty text and continues, building an
							// empty adapter that clears the grid.
							if (arrItem.length() == 0)
								if (!refresh) {
									_mReachedLimit = true;
									_mPullRefreshGridView.onRefreshComplete();

									return;
								} else {
									_mEmptyView.setText(R.string.no_place_found);
								}

							ArrayList<PlaceShortModel> listItems = new ArrayList<PlaceShortModel>();

							for (int i = 0; i < arrItem.length(); i++) {
								JSONObject jItem = arrItem.getJSONObject(i);

								listItems.add(new PlaceShortModel(jItem, jcurrency
										.getString("currency_id"), xrate));
							}

							// A refresh replaces the adapter; paging appends to the existing one
							// and notifies the grid.
							if (_mAdapter == null || refresh) {
								_mAdapter = new PlaceListAdapter(PlaceNearbyFoodsActivity.this,
										listItems);
								_mPullRefreshGridView.setAdapter(_mAdapter);
							} else {
								_mAdapter.addItems(listItems);
								_mAdapter.notifyDataSetChanged();
							}

							_mPullRefreshGridView.onRefreshComplete();
						} catch (JSONException e) {
							Toast.makeText(PlaceNearbyFoodsActivity.this, "Error parsing data",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Any network failure switches to the database copy, which turns _mIsOnline
					// false if it finds places.
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);

					loadDataFromDB();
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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (_mIsOnline) {
			// Fires when the visible range reaches the second-to-last item, e.g. first 10 plus 8
			// visible is 18, which is at least 19 - 1, so more are loaded; loadListAdapter's flags
			// filter out repeated calls.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

			if (loadMore) {
				loadListAdapter(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
