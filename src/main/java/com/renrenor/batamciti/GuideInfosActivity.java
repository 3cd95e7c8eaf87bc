/*
 * Shows a grid of guide infos for one info type, or, when the type is empty, a fixed menu of three
 * categories. Cached rows are read from the local database first and then a sync request is sent;
 * each reply is stored in the database, and entries not already in the grid are appended. A reply
 * with at least LOAD_LIMIT entries triggers another request with the newer sync timestamp, so the
 * sync continues until a short page arrives. Tapping a category opens a news list or another
 * instance of this screen for that type, and tapping an info opens its detail screen.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.renrenor.batamciti.adapter.InfoListAdapter;
import com.renrenor.batamciti.model.InfoShortModel;
import com.renrenor.batamciti.model.Sync;
import com.renrenor.batamciti.utility.DatabaseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideInfosActivity extends SherlockActivity {
	
	/**
	 * The placeholders take the start offset, the sync timestamp and the current time in
	 * milliseconds, so every request URL differs from the one before.
	 */
	private static String API_URL = "https://www.guide-service.example/svc2/infos_for_sync/API_KEY_PLACEHOLDER/%d/%s/%d";
	/**
	 * A reply holding at least this many entries is taken to mean more entries remain to be
	 * fetched.
	 */
	private static int LOAD_LIMIT = 20;
	
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private InfoListAdapter _mAdapter;
	private boolean _mLoading = false;
	/** Number of the latest request; the next page's request takes over from the one before. */
	private int _mRequests = 0;
	private ActionBar mActionBar;
	/**
	 * Read from Sync row 1 and replaced by each reply's last_synctimestamp; if there is no row it
	 * stays null, and String.format then writes "null" into the URL.
	 */
	private String _synctimestamp;
	private DatabaseHandler _dbHandler;
	
	/**
	 * An empty string selects the fixed category menu in loadDataFromDB rather than a database
	 * query.
	 */
	private String _mInfoType;
	private String _mInfoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.grid_place);
		
		this.mActionBar = getSupportActionBar();
		this.mActionBar.setDisplayShowTitleEnabled(true);
		this.mActionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			_mInfoType = extras.getString("type");
			_mInfoName = extras.getString("name");
			
			this.mActionBar.setTitle(_mInfoName);
		}
		
		_mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
		_mGridView = _mPullRefreshGridView.getRefreshableView();
		_mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// The adapter is rebuilt from the database before syncing, so the duplicate check
				// in the reply handler compares against the stored rows.
				loadDataFromDB();
				loadDataToDB();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {}
		});
		
		_mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				InfoShortModel shortdata = (InfoShortModel)_mAdapter.getItem(position);
				
				// Entries with ID 0 are categories rather than single infos
				if(shortdata.getID() == 0){
					// Any other category reopens this same activity with its type, so one screen
					// class serves both the menu and every category list.
					if(shortdata.getInfoTypeID().equals("NWS")){
						Intent i = new Intent(GuideInfosActivity.this, NewsListActivity.class);
						startActivity(i);
					}else{
						Intent i = new Intent(GuideInfosActivity.this, GuideInfosActivity.class);
						i.putExtra("type", shortdata.getInfoTypeID());
						i.putExtra("name", shortdata.getName());
						startActivity(i);
					}
				}else{
					Intent i = new Intent(GuideInfosActivity.this, InfoActivity.class);
					i.putExtra("id", shortdata.getID());
					i.putExtra("name", shortdata.getName());
					startActivity(i);
				}
			}
		});
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tv.setText(R.string.please_wait);
		
		_mPullRefreshGridView.setEmptyView(tv);
		
		_dbHandler = new DatabaseHandler(this);
		
		Sync sync = _dbHandler.getSync(1);
		if(sync != null){
			_synctimestamp = sync.getInfoTimestamp();
		}
		
		// Reading the database first fills the grid and gives the reply handler the ids it uses to
		// skip entries already shown.
		loadDataFromDB();
		loadDataToDB();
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
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu has no items, so the home-as-up button is the only item that can arrive here,
		// and it closes the screen.
		finish();
		return true;
	}
	
	private void loadDataFromDB(){
		// Each add goes to index 0, so the final order is News, Useful Tips, Emergency.
		if(_mInfoType.length() > 0){
			ArrayList<InfoShortModel> dbInfos = _dbHandler.getAllActiveInfoByType(_mInfoType);
			_mAdapter = new InfoListAdapter(this, dbInfos);
		}else{
			ArrayList<InfoShortModel> dbInfos = new ArrayList<InfoShortModel>();
			dbInfos.add(0, new InfoShortModel(0, "Emergency", "EME"));
			dbInfos.add(0, new InfoShortModel(0, "Useful Tips", "TIP"));
			dbInfos.add(0, new InfoShortModel(0, "News", "NWS"));
			
			_mAdapter = new InfoListAdapter(this, dbInfos);
		}
		
		_mPullRefreshGridView.setAdapter(_mAdapter);
		_mPullRefreshGridView.onRefreshComplete();
	}
	
	private void loadDataToDB(){
		// Only one request runs at a time; the flag is cleared in onFinish, or before the next page.
		if(!_mLoading){
			// The offset is always 0; the next page is reached through the advancing sync
			// timestamp rather than through the offset.
			int start = 0;
			
			setSupportProgressBarIndeterminateVisibility(true);
			
			_mLoading = true;
			// The follow-up request started from onSuccess raises this counter before the earlier
			// request's onFinish runs, so that onFinish leaves the spinner and flag to the new
			// request.
			final int request = ++_mRequests;
			
			String url = String.format(API_URL, start, _synctimestamp, System.currentTimeMillis());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				public void onSuccess(String response){
					
					try {
						if(response == null){
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}else{
							JSONObject jdata = new JSONObject(response);
							String synctimestamp = jdata.getString("last_synctimestamp");
							JSONArray jinfos = jdata.getJSONArray("data");
							ArrayList<InfoShortModel> newItems = new ArrayList<InfoShortModel>();
							
							if(jinfos.length() > 0){
								for(int i = 0; i < jinfos.length(); i++){
									
									boolean found = false;
									
									JSONObject jinfo = jinfos.getJSONObject(i);
									
									// An entry is skipped when its id matches any item already in
									// the adapter, which prevents duplicates after repeated syncs.
									for(InfoShortModel shortModel : _mAdapter.getItems()){
										if(jinfo.getInt("id") == shortModel.getID()){
											found = true;
											break;
										}
									}
									
									if(!found)
										if(jinfo.getString("info_type_id").equalsIgnoreCase(_mInfoType)){
											if(jinfo.getString("status").equals("A")){
												newItems.add(new InfoShortModel(jinfo));
											}
										}					
								}
								
								// Every received row is stored, whatever its type or status, so
								// other category screens read it from the database later.
								_dbHandler.updateInfos(synctimestamp, jinfos);
								_synctimestamp = synctimestamp;
								
								if(newItems.size() > 0){
									_mAdapter.addItems(newItems);
									_mAdapter.notifyDataSetChanged();
									
									_mPullRefreshGridView.onRefreshComplete();
								}
							}
							
							// For example, a page of 20 entries starts another request; a page of
							// 19 ends the sync and closes the database handler.
							if(jinfos.length() >= LOAD_LIMIT){
								_mLoading = false;
								loadDataToDB();
							}else{
								_dbHandler.close();
							}
						}        
					} catch (JSONException e) {
						Toast.makeText(GuideInfosActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
				
				public void onFailure(Throwable e, String response){
					// A failed request closes the handler without any message; the cached rows
					// stay on screen.
					_dbHandler.close();
				}
				
				public void onFinish(){
					// onFinish runs after both success and failure, so the spinner, pull state and
					// loading flag are reset on either path, unless the next page's request is on
					// its way.
					if(request != _mRequests) return;
					setSupportProgressBarIndeterminateVisibility(false);
					_mPullRefreshGridView.onRefreshComplete();
					
					_mLoading = false;
				}
			});
		}
	}
}
