/*
 * Shows a paged list of reviews for one place, whose id arrives as the intent extra "id", in a
 * pull-to-refresh list. loadListAdapter builds the request URL from that id and a start offset,
 * fetches JSON with an async HTTP GET, turns each entry of the "data" array into a ReviewModel,
 * and either replaces the adapter or appends to it. Pull-to-refresh and the list's scroll listener
 * are the two triggers: a refresh restarts from offset 0, and scrolling near the bottom asks for
 * the next page. Two flags shared by these paths stop overlapping requests and end paging once the
 * server returns nothing more.
 */
package com.renrenor.batamciti;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.adapter.PlaceReviewListAdapter;
import com.renrenor.batamciti.model.ReviewModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceReviewsActivity extends SherlockListActivity
implements OnScrollListener{	
	private PullToRefreshListView _mPullRefreshListView;
	private ListView _mListView;
	private PlaceReviewListAdapter _mAdapter;
	private TextView _mEmptyView;
	/**
	 * _mLoading is true from request start until onFinish, so scroll events during a fetch start
	 * nothing; _mReachedLimit becomes true when an append returns an empty page and stays so until
	 * a pull-to-refresh clears it.
	 */
	private boolean _mLoading = false, _mReachedLimit = false;
	private Long _id;
	
	/**
	 * The three %d values are, in order, the place id, the start offset and the current time in
	 * milliseconds, so two requests for the same page still get different URLs.
	 */
	private static String API_URL = "https://www.placeguide.example/svc2/place_reviews/API_TOKEN_PLACEHOLDER/%d/%d/%d";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);    
	    
	    setContentView(R.layout.list_review);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    Bundle extras = getIntent().getExtras(); 
	    if(extras != null){
	      _id = extras.getLong("id");
	    }
	    
	    _mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listreview);
	    
	    _mListView = _mPullRefreshListView.getRefreshableView();
	    
	    // Set a listener to be invoked when the list should be refreshed.
	    _mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
	    	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	    		// Reset reachedLimit
	    		_mReachedLimit = false;
	    		
	    		// Do work to refresh the list here.
	    		loadListAdapter(true);
	    	}
		});
	    
	      
	    _mListView.setOnScrollListener(new OnScrollListener(){
	      @Override
	      public void onScroll(AbsListView view, int firstVisibleItem,
	          int visibleItemCount, int totalItemCount) {
	        // Loads one row before the real end: with firstVisibleItem 10, visibleItemCount 8 and
	        // totalItemCount 19, 18 >= 18 asks for more; with an empty list, 0 >= -1 is always
	        // true, but the loading flag blocks repeats.
	        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
	        
	        if(loadMore){
	          loadListAdapter(false); 
	        }
	      }

	      @Override
	      public void onScrollStateChanged(AbsListView view, int scrollState) {
	      }
	    });

	    // The empty view reads "please wait" until the first response swaps in a no-data or retry
	    // message.
	    _mEmptyView = new TextView(getBaseContext());
	    _mEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    _mEmptyView.setText(R.string.please_wait);
	    _mPullRefreshListView.setEmptyView(_mEmptyView);
	    
	    loadListAdapter(true);  
	}
	

	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    finish();
	    return true;
	}
	
	/**
	 * A refresh asks for offset 0 and later replaces the adapter; otherwise the offset is the
	 * number of rows already shown and results are appended. Does nothing while a request runs or
	 * after paging ended.
	 */
	private void loadListAdapter(final boolean refresh){
		if(!_mLoading && !_mReachedLimit){
			int start = 0;
			if(_mAdapter != null && refresh == false){
				// For example, with 20 reviews shown the next request starts at 20.
				start = _mAdapter.getCount();
			}
			setSupportProgressBarIndeterminateVisibility(true);
			_mLoading = true;
		    String url = String.format(API_URL, _id, start, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
			    
			    @Override
			    public void onSuccess(String response) {
			    	if(response== null){
			    		_mEmptyView.setText(R.string.pull_to_retry_no_internet);
			    		Toast toast = Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT);
				        toast.show();
				    }else{
				    	try {
				          JSONObject jObject = new JSONObject(response);
				          JSONArray arrItem = jObject.getJSONArray("data");
				          // An empty page on an append means no more reviews: set the limit flag
				          // and stop. On a refresh it means the place has none, so the empty list
				          // is still installed below.
				          if(arrItem.length()==0){
				            if(!refresh){
				            	_mReachedLimit = true;
				            	_mPullRefreshListView.onRefreshComplete();
				            	return;
				            }
				            _mEmptyView.setText(R.string.no_data_found);
				          }  
				          ArrayList<ReviewModel> listItems = new ArrayList<ReviewModel>();
		                  
				          for(int i=0;i<arrItem.length();i++){
				            JSONObject jItem = arrItem.getJSONObject(i);
				            
				            listItems.add(new ReviewModel(jItem));
				          }
				          // Appending keeps the existing adapter and scroll position; a refresh,
				          // or the first load, builds a new adapter so old rows are dropped.
				          if((_mAdapter != null) && refresh == false){
				            _mAdapter.addItems(listItems);
				            _mAdapter.notifyDataSetChanged();
				          }else{
				            _mAdapter = new PlaceReviewListAdapter(PlaceReviewsActivity.this, listItems);
				            _mListView.setAdapter(_mAdapter);
				          }
			              _mPullRefreshListView.onRefreshComplete();
				        } catch (JSONException e) {
				        	Toast toast = Toast.makeText(getBaseContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT);
					        toast.show();
				        }
				    }
			    }
			    
			    @Override
			    public void onFailure(Throwable error, String response) {
			      _mEmptyView.setText(R.string.pull_to_retry_no_internet);
			      Toast toast = Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT);
			      toast.show();
			    }
			    
			    @Override
			    public void onFinish() {
			    	// The library calls onFinish after success or failure, so the progress
			    	// spinner, the pull indicator and the loading flag are reset on every outcome.
			    	setSupportProgressBarIndeterminateVisibility(false);
			    	_mPullRefreshListView.onRefreshComplete();
			    	_mLoading = false;
			    }
			    
			});
		}
	}
	
	  @Override
	  public void onScroll(AbsListView view, int firstVisibleItem,
	      int visibleItemCount, int totalItemCount) {
	    // Unlike the list's own listener, this threshold fires only when the last row itself is
	    // visible.
	    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
	    
	    if(loadMore){
	      loadListAdapter(false);
	    }
	  }

	  @Override
	  public void onScrollStateChanged(AbsListView view, int scrollState) {
	  }
}
