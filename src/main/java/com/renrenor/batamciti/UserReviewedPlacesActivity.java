/*
 * Shows the signed-in user's reviews in a pull-to-refresh list, fetched page by page from a web
 * service. Every fetch goes through loadListAdapter. It is triggered on create, by a pull gesture
 * (reload from offset zero), or by scrolling near the list end (append from the current item
 * count). Two flags shared with the async handler gate requests. _mLoading blocks overlapping
 * fetches until onFinish clears it. _mReachedLimit stops paging after an empty appended page,
 * until the next pull refresh.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceUserReviewedListAdapter;
import com.renrenor.batamciti.model.UserReviewModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReviewedPlacesActivity extends SherlockListActivity implements OnScrollListener {
	private PullToRefreshListView _mPullRefreshListView;
	private ListView _mListView;
	private TextView _mEmptyView;
	private PlaceUserReviewedListAdapter _mAdapter;
	/**
	 * _mLoading stays true from request start until the handler's onFinish. _mReachedLimit is set
	 * by an empty appended page and cleared only by a pull refresh.
	 */
	private boolean _mLoading = false, _mReachedLimit = false;
	
	// Parameters: access key, user id, start offset, timestamp
	private static String API_URL = "https://www.batamciti.example/svc2/user_reviews/YOUR_API_KEY/%s/%d/%d/%d";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView so the spinner toggled in loadListAdapter can
        // appear.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.list_review);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        _mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listreview);
        _mListView = _mPullRefreshListView.getRefreshableView();
        
        _mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing the limit lets a refreshed list page again after it earlier reached the
                // end.
                _mReachedLimit = false;
            	loadListAdapter(true);
            }
        });
        
        _mListView.setOnScrollListener(new OnScrollListener() {
        	@Override
        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		// Fires one item before the end. With first 10, 8 visible and 19 total, 18 >= 18,
        		// so the next page is requested. Repeated calls while a request runs are dropped
        		// by the guard in loadListAdapter.
        		boolean loadmore = firstVisibleItem + visibleItemCount >= totalItemCount -1 ? true : false;
                if(loadmore) loadListAdapter(false);
        	}
        	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        
        // Shown whenever the adapter is missing or empty. Its text is later changed to report no
        // data or a network problem.
        _mEmptyView = new TextView(getBaseContext());
        _mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        _mEmptyView.setText(R.string.pull_to_refresh);
        _mPullRefreshListView.setEmptyView(_mEmptyView);
        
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
		// Any action bar item, including the home-as-up arrow, closes the activity.
		finish();
    	return true;
	}
	
	/**
	 * With refresh true it reloads from offset zero and replaces the adapter. With refresh false
	 * it appends the next page after the rows already shown.
	 */
	private void loadListAdapter(final boolean refresh) {
		if(_mLoading || _mReachedLimit) return;
		
		int start = 0;
		// The offset is the number of rows already loaded; for example, 20 shown rows request
		// items from offset 20.
		if(_mAdapter != null && !refresh) start = _mAdapter.getCount();
		
		long userid = 0;
		String accesskey = null;
		
		// If the stored user object lacks a field, the defaults above remain and the request is
		// still sent.
		try {
	    	JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			userid = juser.getLong("id");
			accesskey = juser.getString("access_key");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final String url = String.format(API_URL, accesskey, userid, start, System.currentTimeMillis());
		setSupportProgressBarIndeterminateVisibility(true);
		_mLoading = true;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if(response == null) {
					_mEmptyView.setText(R.string.pull_to_retry_no_internet);
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jo = new JSONObject(response);
						JSONArray arrItem = jo.getJSONArray("data");
						
						// On first load or refresh, an empty page falls through and installs an
						// empty adapter, so the empty view shows. On append, it marks the end and
						// returns, leaving onFinish to clear the loading state.
						if(arrItem.length() == 0) {
							if(refresh) {
								_mEmptyView.setText(R.string.no_data_found);
							} else {
								_mReachedLimit = true;
								_mPullRefreshListView.onRefreshComplete();
								return;
							}
						}
						
				        ArrayList<UserReviewModel> listItems = new ArrayList<UserReviewModel>();
				        for(int i = 0; i < arrItem.length(); i++) {
				        	JSONObject jItem = arrItem.getJSONObject(i);
				        	UserReviewModel model = new UserReviewModel(jItem);
				        	listItems.add(model);
				        }
				        
				        // A refresh builds a new adapter rather than clearing the old one, which
				        // also resets the offset used by later appends.
				        if(_mAdapter != null && !refresh) {
				        	_mAdapter.addItems(listItems);
				        	_mAdapter.notifyDataSetChanged();
						} else {
							_mAdapter = new PlaceUserReviewedListAdapter(UserReviewedPlacesActivity.this, listItems);
			                _mListView.setAdapter(_mAdapter);
						}
				        
						_mPullRefreshListView.onRefreshComplete();
					} catch (JSONException e) {
						Toast.makeText(getBaseContext(), "Error parsing data", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				_mEmptyView.setText(R.string.pull_to_retry_no_internet);
				Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}
			
			@Override
	        public void onFinish() {
				setSupportProgressBarIndeterminateVisibility(false);
				_mPullRefreshListView.onRefreshComplete();
				_mLoading = false;
	        }
		});
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean loadmore = firstVisibleItem + visibleItemCount >= totalItemCount ? true : false;
        if(loadmore) loadListAdapter(false);
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
