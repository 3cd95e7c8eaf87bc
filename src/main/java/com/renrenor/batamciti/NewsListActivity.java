/*
 * Shows news summaries in a pull-to-refresh grid loaded page by page. loadListAdapter requests a
 * page at an offset: a refresh (first load or pull-down) starts at 0 and replaces the adapter,
 * while scrolling to the end asks with refresh false and appends from the adapter's current count.
 * _mLoading blocks overlapping requests, and _mReachedLimit stops paging once an appended page
 * comes back empty, until a pull-down clears it. Tapping an item opens NewsActivity with its
 * summary under "shortdata".
 */
package com.renrenor.batamciti;

import android.content.Intent;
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
import com.renrenor.batamciti.adapter.NewsListAdapter;
import com.renrenor.batamciti.model.NewsShortModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends SherlockActivity implements AbsListView.OnScrollListener {

	/**
	 * The first %d is the start offset, the second the current time in milliseconds.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/newslist/YOUR_API_KEY/%d/%d";
	private ActionBar mActionBar;
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private NewsListAdapter _mAdapter;
	private TextView _mEmptyView;
	/**
	 * Set before each request and cleared only in onFinish.
	 */
	private boolean _mLoading = false;
	/**
	 * Set when an append returns no items; only onPullDownToRefresh clears it.
	 */
	private boolean _mReachedLimit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.grid_news);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true); // toggle title
		mActionBar.setDisplayHomeAsUpEnabled(true); // enable app icon backbutton

		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridNews);
		_mGridView = _mPullRefreshGridView.getRefreshableView();

		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() { // android.widget.GridView
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				_mReachedLimit = false;
				loadListAdapter(true);
			}

			// Paging is driven by onScroll instead of pull-up.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});

		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				NewsShortModel shortdata = (NewsShortModel) _mAdapter.getItem(position);
				Intent i = new Intent(NewsListActivity.this, NewsActivity.class);
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});

		// Shows "please wait" until the first response, then either the no-data or the retry text.
		_mEmptyView = new TextView(this);
		_mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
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

	/**
	 * Returns true with no items; the up button still reaches onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.finish();
		return true;
	}

	private void loadListAdapter(boolean refresh) {
		// onScroll calls this often, so calls during a request or after the end was reached are
		// dropped.
		if (_mLoading) return;
		if (_mReachedLimit) return;
		int start = 0;
		// For example, with 20 items shown the next page is requested from offset 20.
		if (_mAdapter != null && !refresh) {
			start = _mAdapter.getCount();
		}

		setSupportProgressBarIndeterminateVisibility(true);
		_mLoading = true;

		String url = String.format(API_URL, start, System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (response == null) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jRes = new JSONObject(response);
					JSONArray arrItem = jRes.getJSONArray("data");
					// An empty appended page marks the end and stops. An empty refresh page sets
					// the no-data text and still builds an empty adapter, which clears the grid.
					if (arrItem.length() == 0) {
						if (!refresh) {
							_mReachedLimit = true;
							_mPullRefreshGridView.onRefreshComplete();
							return;
						} else {
							_mEmptyView.setText(R.string.no_data_found);
						}
					}
					ArrayList<NewsShortModel> itemshort = new ArrayList<NewsShortModel>();
					for (int i = 0; i < arrItem.length(); ++i) {
						JSONObject jItem = arrItem.getJSONObject(i);
						itemshort.add(new NewsShortModel(jItem));
					}
					// Replaced on the first load or a refresh; otherwise the page is appended and
					// the grid told to redraw.
					if (_mAdapter == null || refresh) { // new list OR reload_force
						_mAdapter = new NewsListAdapter(NewsListActivity.this, itemshort);
						_mPullRefreshGridView.setAdapter(_mAdapter);
					} else { // load more
						_mAdapter.addItems(itemshort);
						_mAdapter.notifyDataSetChanged();
					}
					_mPullRefreshGridView.onRefreshComplete();
				} catch (JSONException e) {
					// Existing items stay; onFinish still clears the spinner and _mLoading.
					Toast.makeText(NewsListActivity.this, "Error parsing data", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
				Toast.makeText(NewsListActivity.this, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				setSupportProgressBarIndeterminateVisibility(false);
				_mPullRefreshGridView.onRefreshComplete();
				_mLoading = false;
			}
		});
	}

	/**
	 * Fires on every scroll and on layout; even an empty grid gives 0 + 0 >= 0, which asks for a
	 * page, and the guards in loadListAdapter drop the request while one is running or after the
	 * end.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// load the next page once the end of the grid is visible
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (loadMore) {
			loadListAdapter(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
