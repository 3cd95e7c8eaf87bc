/*
 * Shows a pull-to-refresh grid of travel packages related to the package given by the "id"
 * argument, fetched page by page from a web service. The adapter is kept in the host
 * TravelPackageActivity, so a recreated view reuses the loaded items instead of fetching again.
 * Pulling down reloads from offset 0 and replaces the adapter. Scrolling near the end asks for the
 * next page at an offset equal to the current item count and appends it. _mLoading blocks
 * overlapping requests, and _mReachedLimit stops paging once a paging request returns no items.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class TravelPackageActivityFragmentPackages extends SherlockFragment
		implements OnScrollListener {

	/**
	 * The placeholders are filled in order with the package id, the paging offset, the formatted
	 * sale date and the current time in milliseconds, so each request URL differs.
	 */
	private static String API_URL = "http://www.travelguide.example/svc2/similiar_travel_packages/YOUR_API_KEY/%d/%d/%s/%d";
	private TravelPackageListAdapter _mAdapter;

	private TextView _mEmptyView;
	private boolean _mLoading = false, _mReachedLimit = false;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	/**
	 * Stays 0 when the fragment has no arguments; the request then uses 0 as the package id.
	 */
	private long _mID = 0;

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
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						// A pull-down clears the end-of-list flag so the reload is not blocked. It
						// is still ignored while a request is in flight, and that request's
						// onFinish ends the refresh indicator.
						_mReachedLimit = false;
						loadListAdapter(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}
				});

		_mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				final TravelPackageShortModel shortdata = (TravelPackageShortModel) _mAdapter
						.getItem(position);

				final Intent i = new Intent(getActivity(),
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

		TravelPackageActivity travelPackageActivity = (TravelPackageActivity) getActivity();
		_mAdapter = travelPackageActivity.getTravelPackageAdapter();

		// Fetches only when the activity has no adapter or an empty one; otherwise the kept items
		// are shown again without a request.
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

	private void loadListAdapter(final boolean refresh) {

		if (_mLoading == true || _mReachedLimit == true)
			return;

		final JSONObject jcurrency;
		try {
			// The currency preference is read before any request. If parsing fails, the refresh
			// indicator stops, a toast is shown and no request is made.
			jcurrency = JSONSharedPreferences.loadJSONObject(getActivity()
					.getBaseContext(), MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			_mPullRefreshGridView.onRefreshComplete();
			Toast.makeText(getActivity(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
			return;
		}

		final int offset;

		// Paging continues from the current count and a refresh starts over. For example, with 20
		// items loaded, a scroll asks for offset 20 and a pull-down asks for 0.
		if (_mAdapter != null && !refresh) {
			offset = _mAdapter.getCount();
		} else
			offset = 0;

		final TravelPackageActivity travelPackageActivity = (TravelPackageActivity) getActivity();
		travelPackageActivity.ShowProgressBar();
		// Set before the request starts and cleared only in onFinish, so any call in between
		// returns at the guard above.
		_mLoading = true;
		String saleDate = Helper
				.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		final String url = String.format(API_URL, _mID, offset, saleDate,
				System.currentTimeMillis());
		// get the next travel package, the same category
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

				if (response == null) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(travelPackageActivity,
							R.string.error_network_problem, Toast.LENGTH_SHORT)
							.show();

				} else {
					try {
						final JSONObject jdata = new JSONObject(response);
						final JSONArray arrItem = jdata.getJSONArray("data");
						float xrate = Float.valueOf(jdata.getString("rate"));

						// An empty page while paging marks the end and leaves the adapter
						// unchanged. An empty page on refresh shows the no-package text and goes
						// on to build an empty adapter, which replaces the old one.
						if (arrItem.length() == 0) {
							if (refresh == false) {
								_mReachedLimit = true;
								_mPullRefreshGridView.onRefreshComplete();

								return;
							} else {
								_mEmptyView.setText(R.string.no_package_found);
							}
						}

						ArrayList<TravelPackageShortModel> listItems = new ArrayList<TravelPackageShortModel>();

						for (int i = 0; i < arrItem.length(); i++) {
							final JSONObject jItem = arrItem.getJSONObject(i);
							listItems.add(new TravelPackageShortModel(jItem,
									jcurrency.getString("currency_id"), xrate));
						}

						// Paging appends to the existing adapter. A refresh, or the first load,
						// builds a new adapter and stores it back in the activity so later views
						// can reuse it.
						if (_mAdapter != null && refresh == false) {
							_mAdapter.addItems(listItems);
							_mAdapter.notifyDataSetChanged();
						} else {
							_mAdapter = new TravelPackageListAdapter(travelPackageActivity,
									listItems);

							travelPackageActivity
									.setTravelPackageAdapter(_mAdapter);

							_mPullRefreshGridView.setAdapter(_mAdapter);
						}

						_mPullRefreshGridView.onRefreshComplete();
					} catch (JSONException e) {
						Toast.makeText(travelPackageActivity,
								R.string.error_parsing_data,
								Toast.LENGTH_SHORT).show();

					}
				}

			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Shows retry text in the empty view; the loaded items stay as they are.
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);

				Toast.makeText(travelPackageActivity,
						R.string.error_network_problem, Toast.LENGTH_SHORT)
						.show();

			}

			@Override
			public void onFinish() {
				// AsyncHttpClient calls this after both success and failure, so the progress bar,
				// refresh indicator and loading flag are always reset here.
				travelPackageActivity.HideProgressBar();
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading = false;

			}

		});

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads more when the last visible row reaches the second-to-last item. For example, first
		// 10, visible 6 and total 17 gives 16 >= 16. An empty grid also qualifies (0 >= -1), and
		// the loading guard stops repeated calls from doing anything.
		final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		if (loadMore) {
			loadListAdapter(false);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
