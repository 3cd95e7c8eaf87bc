/*
 * Shows a grid of places tied to a travel package and opens a place's detail screen when one is
 * tapped. The places are not fetched here. On first creation they come from the static
 * MainActivity.MAP_PLACES array, which is then cleared, and onSaveInstanceState stores the
 * adapter's items under "places" for recreation. The map menu action hands the same items back
 * through that static array to PlaceMapActivity.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.model.PlaceShortModel;

public class TravelPackageRelatedPlacesActivity extends SherlockActivity{
	private PullToRefreshGridView _mPullRefreshGridView;
	private GridView _mGridView;
	private PlaceListAdapter _mAdapter;
	private ActionBar mActionBar;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_place);
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        _mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridPlace);
        // Item clicks and the adapter position lookup go through the inner GridView, not the
        // pull-to-refresh wrapper.
        _mGridView = _mPullRefreshGridView.getRefreshableView();
        _mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			// There is nothing to reload, so a pull down ends the refresh animation at once.
			refreshView.onRefreshComplete();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		}
	});
        _mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				PlaceShortModel shortdata = (PlaceShortModel)_mAdapter.getItem(position);
				Intent i = new Intent(TravelPackageRelatedPlacesActivity.this, PlaceActivity.class);
				// The tapped PlaceShortModel travels as a Parcelable extra under "shortdata".
				i.putExtra("shortdata", shortdata);
				startActivity(i);
			}
		});
        // the places come once through the static array; a recreated screen takes them from its saved state
        PlaceShortModel []arrPlaces = savedInstanceState == null ? MainActivity.MAP_PLACES.clone()
                : savedInstanceState.<PlaceShortModel>getParcelableArrayList("places").toArray(new PlaceShortModel[0]);
        // The static array is cleared after cloning, so a later screen cannot pick up these
        // places; the adapter owns the copy from here.
        MainActivity.MAP_PLACES = null;
        _mAdapter = new PlaceListAdapter(this, arrPlaces);
        _mPullRefreshGridView.setAdapter(_mAdapter);
    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore path in onCreate; a recreated screen has no other source,
		// because the static array is already null.
		outState.putParcelableArrayList("places", _mAdapter.getItems());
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
        menu.add("map")
        .setIcon(R.drawable.ic_map)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle() == ("map")){
			// An empty or missing list shows a toast instead of opening the map.
			if(_mAdapter != null && _mAdapter.getItems().size() > 0){
				// The map screen reads its places from this static field, so it must be set before
				// startActivity.
				MainActivity.MAP_PLACES = _mAdapter.getItems().toArray(new PlaceShortModel[_mAdapter.getItems().size()]);
				Intent intent = new Intent(TravelPackageRelatedPlacesActivity.this, PlaceMapActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(TravelPackageRelatedPlacesActivity.this, R.string.error_map_no_places, Toast.LENGTH_SHORT).show();
			}
		}else{
			// Any other item, such as the up arrow, closes the screen.
			finish();
		}
		return true;
	}
}
