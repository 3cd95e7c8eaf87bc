/*
 * Shows a paged grid of activities for the place whose id comes from the fragment arguments,
 * fetched as JSON over HTTP. onCreateView builds the pull-to-refresh grid and reuses the adapter
 * kept on the hosting PlaceActivity when it already has items; otherwise it starts a first load.
 * loadListAdapter fetches one page starting at the adapter's current count. Pull-down reloads from
 * zero, and onScroll asks for the next page near the end. The _mLoading and _mReachedLimit flags
 * allow only one request at a time and stop paging after an empty page, and the host activity must
 * be a PlaceActivity.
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
import com.renrenor.batamciti.adapter.PlaceActivityListAdapter;
import com.renrenor.batamciti.model.PlaceActivityShortModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityFragmentActivities extends SherlockFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Filled with the place id, the start offset and the current time in milliseconds, so each
	 * request URL differs.
	 */
	private static String API_URL = "http://api.example/svc2/place_activities/YOUR_API_KEY/%d/%d/%d";

	private PlaceActivityListAdapter _mAdapter;
	private TextView _mEmptyView;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	/**
	 * True while a request is in flight; set in loadListAdapter and cleared only in the handler's
	 * onFinish.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when a paging request returns an empty page; only a pull-down refresh clears it.
	 */
	private boolean _mReachedLimit = false;
	private long _mID = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Get ID from arguments
		Bundle args = getArguments();
		if (args != null) {
			_mID = args.getLong("id");
		}

		View v = inflater.inflate(R.layout.grid_place, container, false);

		_mPullRefreshGridView = (PullToRefreshGridView) v
				.findViewById(R.id.gridPlace);

		// Set up grid
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		_mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Clearing the limit first lets a full reload run even after paging has
						// ended.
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
				PlaceActivityShortModel shortdata = (PlaceActivityShortModel) _mAdapter
						.getItem(position);
				Intent i = new Intent(getActivity(), PlaceActivityActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});

		// Starts as a wait message; the response handlers later replace it with retry or no-data
		// text.
		_mEmptyView = new TextView(getActivity());
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_mEmptyView.setText(R.string.please_wait);
		_mPullRefreshGridView.setEmptyView(_mEmptyView);

		_mPullRefreshGridView.setOnScrollListener(this);

		// load data
		PlaceActivity placeActivity = (PlaceActivity) getActivity();
		// The adapter lives on the host activity, so a recreated view shows the items already
		// loaded instead of fetching them again.
		_mAdapter = placeActivity.getPlaceActivityAdapter();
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
		// Repeated onScroll calls during one load, or after the last page, start no new request.
		if (_mLoading || _mReachedLimit)
			return;
		// Refresh always starts at 0; paging starts after the loaded items, e.g. 20 items shown
		// gives start=20.
		int start = 0;
		if (_mAdapter != null && refresh == false) {
			start = _mAdapter.getCount();
		}
		final PlaceActivity placeActivity = (PlaceActivity) getActivity();
		placeActivity.ShowProgressBar();

		_mLoading = true;

		String url = String.format(API_URL, _mID, start,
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
					return;
				}
				try {
					JSONObject jdata = new JSONObject(response);
					JSONArray arrItem = jdata.getJSONArray("data");

					// An empty page ends paging, but on refresh it shows the no-data text and goes
					// on, so an empty adapter replaces the old one.
					if (arrItem.length() == 0) {
						if (refresh == false) {
							_mReachedLimit = true;
							_mPullRefreshGridView.onRefreshComplete();
							return;
						} else {
							_mEmptyView.setText(R.string.no_data_found);
						}
					}
					ArrayList<PlaceActivityShortModel> listItems = new ArrayList<PlaceActivityShortModel>();
					for (int i = 0; i < arrItem.length(); i++) {
						JSONObject jItem = arrItem.getJSONObject(i);
						listItems.add(new PlaceActivityShortModel(jItem));
					}
					// Paging appends to the current adapter; a refresh or first load builds a new
					// one and stores it on the host for reuse.
					if (_mAdapter != null && refresh == false) {
						_mAdapter.addItems(listItems);
						_mAdapter.notifyDataSetChanged();
					} else {
						_mAdapter = new PlaceActivityListAdapter(placeActivity,
								listItems);
						placeActivity.setPlaceActivityAdapter(_mAdapter);
						_mPullRefreshGridView.setAdapter(_mAdapter);
					}

					_mPullRefreshGridView.onRefreshComplete();
				} catch (JSONException e) {
					Toast.makeText(placeActivity, R.string.error_parsing_data,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
				Toast.makeText(placeActivity, R.string.error_network_problem,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Runs after both success and failure, so the progress bar is hidden and _mLoading
				// cleared in every case, which allows the next request.
				placeActivity.HideProgressBar();
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading = false;
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page when the end of the list is near
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
