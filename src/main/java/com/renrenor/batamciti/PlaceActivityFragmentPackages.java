/*
 * Shows a place's travel packages in a pull-to-refresh grid, paging them in from a web service as
 * the user scrolls. Pulling down and scrolling near the end both call loadListAdapter, which
 * builds the request URL and then replaces or extends the adapter when the JSON arrives. The
 * _mLoading and _mReachedLimit flags, shared by these paths, keep one request running at a time
 * and stop paging after an empty page. Tapping a cell opens TravelPackageActivity with that cell's
 * model.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.TravelPackageListAdapter;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityFragmentPackages extends SherlockFragment implements
		AbsListView.OnScrollListener {

	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;

	private TravelPackageListAdapter _mAdapter;

	/**
	 * Set just before a request is sent and cleared in onFinish; while true, loadListAdapter
	 * returns at once, so scroll events during a request start no second one.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a non-refresh page comes back empty; blocks further paging until a pull-down resets
	 * it.
	 */
	private boolean _mReachedLimit = false;
	private long _mID = 0;

	private TextView _mEmptyView;

	/**
	 * Filled as place id, start offset, formatted sale date and current time in milliseconds, so
	 * each request URL differs even for the same page.
	 */
	private static String API_URL = "https://www.cityguide.example/svc2/place_travel_packages/YOUR_API_KEY/%d/%d/%s/%d";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			_mID = args.getLong("id");
		}

		View v = inflater.inflate(R.layout.grid_travelpackage, container, false);

		_mPullRefreshGridView = (PullToRefreshGridView) v
				.findViewById(R.id.gridTravelPackage);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		_mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Clearing the limit first lets a refresh run even after paging reached
						// the end of the list.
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
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				TravelPackageShortModel shortdata = (TravelPackageShortModel) _mAdapter
						.getItem(position);
				Intent i = new Intent(getActivity(),
						TravelPackageActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}

		});

		_mEmptyView = new TextView(getActivity());
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);
		_mPullRefreshGridView.setOnScrollListener(this);

		// The adapter lives on the activity, so a recreated fragment shows the already loaded
		// packages instead of fetching them again; a missing or empty adapter triggers a fresh
		// load.
		PlaceActivity placeActivity = (PlaceActivity) getActivity();
		_mAdapter = placeActivity.getTravelPackageAdapter();
		if (_mAdapter == null || _mAdapter.getCount() == 0) {
			loadListAdapter(true);
		} else {
			_mPullRefreshGridView.setAdapter(_mAdapter);
		}
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fetches one page: with refresh true it asks from offset 0 and replaces the adapter,
	 * otherwise it asks from the current item count and appends, so with 20 items shown a scroll
	 * load requests start 20.
	 */
	private void loadListAdapter(final boolean refresh) {

		if (_mLoading || _mReachedLimit)
			return;

		final JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getActivity()
					.getBaseContext(), MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns before _mLoading is set, so a later scroll or pull can try again.
			return;
		}

		int start = 0;
		if (_mAdapter != null && !refresh) {
			start = _mAdapter.getCount();
		}

		final PlaceActivity placeActivity = (PlaceActivity) getActivity();
		placeActivity.ShowProgressBar();

		_mLoading = true;
		String saleDate = Helper
				.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		String url = String.format(API_URL, _mID, start, saleDate,
				System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (response == null) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(placeActivity,
							R.string.error_network_problem, Toast.LENGTH_SHORT)
							.show();

				} else {
					try {
						JSONObject jdata = new JSONObject(response);
						JSONArray arrItem = jdata.getJSONArray("data");
						// The rate arrives as a string and is parsed to a float, then passed with
						// the stored currency id into every item model.
						float xrate = Float.valueOf(jdata.getString("rate"));

						// An empty page while paging marks the end and leaves the list as it is;
						// an empty refresh instead swaps in an empty adapter so the grid shows the
						// no-packages text.
						if (arrItem.length() == 0) {
							if (!refresh) {
								_mReachedLimit = true;
								_mPullRefreshGridView.onRefreshComplete();
								return;
							}

							_mEmptyView.setText(R.string.no_package_found);
						}

						final ArrayList<TravelPackageShortModel> listItems = new ArrayList<TravelPackageShortModel>();
						for (int i = 0; i < arrItem.length(); i++) {
							JSONObject jItem = arrItem.getJSONObject(i);

							listItems.add(new TravelPackageShortModel(jItem,
									jcurrency.getString("currency_id"), xrate));
						}

						if (_mAdapter == null || refresh) {
							_mAdapter = new TravelPackageListAdapter(
									placeActivity, listItems);
							placeActivity.setTravelPackageAdapter(_mAdapter);
							_mPullRefreshGridView.setAdapter(_mAdapter);
						} else {
							_mAdapter.addItems(listItems);
							_mAdapter.notifyDataSetChanged();
						}

						_mPullRefreshGridView.onRefreshComplete();
					} catch (JSONException e) {
						Toast.makeText(placeActivity,
								R.string.error_parsing_data, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
				Toast.makeText(placeActivity, R.string.error_network_problem,
						Toast.LENGTH_SHORT).show();
			}

			// Runs after success or failure, so the progress bar, the pull indicator and the
			// loading flag are reset on every outcome.
			@Override
			public void onFinish() {
				placeActivity.HideProgressBar();
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading = false;
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads more once the visible cells reach the second-to-last item: with 20 items, first
		// visible 12 and 7 visible, 19 >= 19 triggers a load; with no items, 0 >= -1 also holds.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
