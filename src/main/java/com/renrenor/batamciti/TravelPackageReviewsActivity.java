/*
 * Lists the reviews of one travel package page by page. More reviews load as the user scrolls to
 * the end, and pull-to-refresh reloads from the start. loadListAdapter is the single entry point:
 * it builds a GET URL from the package id, the current offset and a timestamp, then either
 * replaces the adapter or appends to it. Two flags are shared across calls: _mLoading keeps only
 * one request in flight, and _mReachedLimit stops paging after an empty page until a refresh
 * clears it.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceReviewListAdapter;
import com.renrenor.batamciti.model.ReviewModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageReviewsActivity extends SherlockListActivity implements AbsListView.OnScrollListener{
	/**
	 * The three %d slots take the package id, the number of reviews already shown as the offset,
	 * and the current time in milliseconds.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/travel_package_reviews/YOUR_API_TOKEN/%d/%d/%d"; //%d = package id, %d = offset, %d = timestamp
	private PullToRefreshListView _mPullRefreshListView;
	private ListView _mListView;
	private PlaceReviewListAdapter _mAdapter;
	private boolean _mLoading = false;
	private boolean _mReachedLimit = false;
	private Long _id;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list_review);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//intent param
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_id = extras.getLong("id");
	    }
		
		_mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listreview);
		_mListView = _mPullRefreshListView.getRefreshableView();
		
		_mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting the limit first lets a refresh run even after paging has stopped.
				_mReachedLimit = false;
				loadListAdapter(true);
			}
		});
		_mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			      // Asks for more when the last visible row is within one of the end, e.g. first
			      // 10, visible 9, total 20 gives 19 >= 19. The loading flags absorb the repeated
			      // scroll callbacks.
			      boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			      if (loadMore) 
			      	loadListAdapter(false);
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		TextView tv = new TextView(getBaseContext());
		tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tv.setText(R.string.pull_to_refresh); 
		// With no reviews, the list shows the pull-to-refresh hint instead.
		_mPullRefreshListView.setEmptyView(tv);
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
    public boolean onOptionsItemSelected(MenuItem item) {
		finish();
	    return true;
	}
    private void loadListAdapter(final boolean refresh){
		if(!_mLoading && !_mReachedLimit){
			int start = 0;
			// The offset is the count already shown, e.g. with 20 reviews loaded the request
			// starts at 20. A refresh or first load starts at 0.
			if(_mAdapter != null && !refresh)
				start = _mAdapter.getCount();
			setSupportProgressBarIndeterminateVisibility(true);
			_mLoading = true;
			String url = String.format(API_URL, _id, start, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				 public void onSuccess(String response) {
					if(response == null){
						Toast.makeText(getBaseContext(),R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					}else{
						try {
							JSONObject json = new JSONObject(response);
							JSONArray arrItem = json.getJSONArray("data");
							// An empty page on a refresh still replaces the adapter, so the old
							// reviews are cleared. An empty page while paging means the end was
							// reached.
							if(arrItem.length() != 0 || refresh){
								ArrayList<ReviewModel> listItems = new ArrayList<ReviewModel>();
								for (int i = 0; i < arrItem.length(); i++) {
									JSONObject jItem = arrItem.getJSONObject(i);
									listItems.add(new ReviewModel(jItem));
								}
								// A refresh or first load installs a new adapter, which also
								// resets the scroll position; otherwise the page is appended and
								// the list is notified.
								if(_mAdapter == null || refresh){
									_mAdapter = new PlaceReviewListAdapter(TravelPackageReviewsActivity.this, listItems);
									_mListView.setAdapter(_mAdapter);
								}else{
									_mAdapter.addItems(listItems);
									_mAdapter.notifyDataSetChanged();
								}
								_mPullRefreshListView.onRefreshComplete();
							}else{
								_mReachedLimit = true;
								_mPullRefreshListView.onRefreshComplete();
							}
						} catch (JSONException e) {
				            // A malformed reply or a missing "data" array leaves the current list
				            // untouched and only shows a toast.
				            Log.e("log_tag", "Error parsing data "+e.toString());
				            Toast.makeText(getBaseContext(),R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
				        }
					}
				}
				@Override 
				 public void onFailure(Throwable e, String response) { 
					Toast.makeText(getBaseContext(),R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}
				// Runs after success or failure, so _mLoading is always released and another page
				// can be requested.
				public void onFinish() {
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshListView.onRefreshComplete();
					_mLoading = false;
				}
			});
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	      // Loads more only when the last visible row is the final item, e.g. first 10, visible
	      // 10, total 20 gives 20 >= 20.
	      boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
	      if (loadMore) 
	      	loadListAdapter(false);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
