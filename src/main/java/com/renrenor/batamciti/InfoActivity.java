/*
 * Shows the detail screen for one info item, identified by the "id" and "name" intent extras,
 * fetched as JSON from a web service and built into an InfoModel with the currency id kept in
 * shared preferences. If the HTTP request fails, the item and its related places are read from the
 * local database instead. Both paths end in renderLayout, which fills the header views and then
 * inflates a related-places block and a bottom margin into tbLayout. A menu-only fragment adds a
 * share action whose selection sends the item's link and name as plain text.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.InfoModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends SherlockFragmentActivity {
	/**
	 * Format takes the info id and the current time in milliseconds, so every request URL differs.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/info/API_KEY/%d/%d";
	private static String SHARE_URL = "http://www.cityguide.example/info/%d/batam";
	
	private FragmentManager fmanager;
	private long mID;
	private String mName;
	private InfoModel mData;
	private TableLayout tbLayout;
	private ImageView imgPhoto, imgViewMore;
	private TextView tvName, tvDescription, tvPicCount;
	private ActionBar mActionBar;
	/**
	 * A related-places array of exactly this length switches the footer link to "view all".
	 */
	private static int PLACES_LIMIT = 5;
	/**
	 * Headless fragment whose only job is to contribute the share menu item.
	 */
	Fragment mFragmentCommentShare ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the action-bar progress
		// indicator used by ShowProgressBar is unavailable.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_area);
		
		// Without extras mID stays 0 and that id is still requested.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			mID = extras.getLong("id");
			mName = extras.getString("name");
			mActionBar.setTitle(mName);
		}
		
		fmanager = getSupportFragmentManager(); 
		FragmentTransaction ft = fmanager.beginTransaction();
		
		
		// After recreation the fragment manager restores the earlier fragment under this tag, so
		// reusing it avoids adding a second share item.
		mFragmentCommentShare = fmanager.findFragmentByTag("fcommentshare"); // findFragmentById is also possible
		if (mFragmentCommentShare == null) 
	    {
			mFragmentCommentShare= new MenuCommentShareFragment();
	        ft.add(mFragmentCommentShare, "fcommentshare");
	    }
		ft.commit();
				
		tbLayout = (TableLayout) findViewById(R.id.tbLayout);
		imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView)findViewById(R.id.imgViewMore);
		tvPicCount = (TextView)findViewById(R.id.tvPicCount);
		tvName = (TextView)findViewById(R.id.tvName);
		tvDescription = (TextView)findViewById(R.id.tvDescription);
		// Runs after every view field is assigned, because the response callbacks render into
		// them.
		loadData();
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
	
	public static class MenuCommentShareFragment extends SherlockFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add("share").setIcon(R.drawable.ic_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		 // Any other item, including the home/up button enabled above, closes the screen.
		 if (item.getTitle() == "share") {
	    	  share();
	     }  else { 
	        this.finish();
	    }
		
		return true;
	}
	 
 
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getDisplayWidth() {
        int width;
        Point size = new Point();
        WindowManager windowManager = this.getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize() is available from API level 13
            windowManager.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            // For older versions of Android, use the older API
            Display display = windowManager.getDefaultDisplay();
            width = display.getWidth();
        }
        
        return width;
    }

	private void share() {
		// Does nothing until a load has set mData.
		if(this.mData!=null){
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String sharevia = getString(R.string.share_using);
			String url = String.format(SHARE_URL, this.mData.getID());
			String subject = this.mData.getName();
			// Body is the link, a blank line, then the name, e.g. a link for id 42 followed by
			// "\n\n" and the item name.
			String body = String.format("%s\n\n%s", url, subject);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(sharingIntent, sharevia));
		}
	}	
	
	/**
	 * Fallback used from onFailure: reads the item by mID, then the places for its category with
	 * 0L as the second argument.
	 */
	private void loadDataFromDB(){
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		mData = _dbHandler.getInfoModel(this.mID);
		if(mData.getCategoryID()!=null){
			ArrayList<PlaceShortModel> places = _dbHandler.getPlacesByCategory(this.mData.getCategoryID(), 0L);
			// Related places are set only when the query returned any, so an empty result leaves
			// the model's own value.
			if(places.size()>0)
				this.mData.setRelatedPlaces(places.toArray(new PlaceShortModel[places.size()]));
		}
		// Closed before rendering; everything needed is already copied into mData.
		_dbHandler.close();
		
		this.renderLayout();
	}
	
	/**
	 * Starts the network load; the currency JSON must parse first, otherwise it returns before
	 * showing progress or making a request and the screen stays empty.
	 */
	private void loadData() {
		final JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(),MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}		
		
		ShowProgressBar();
		
		// Example: mID 42 fills the first %d with 42 and the second with the current milliseconds.
		String url = String.format(API_URL, mID, System.currentTimeMillis());
		AsyncHttpClient client = new AsyncHttpClient();
		 
		client.get(url, new AsyncHttpResponseHandler() {
		 
		    @Override
		    public void onSuccess(String response) {
		    	// A null body shows a network toast and leaves the screen unrendered. A parse
		    	// error shows the parse-error toast.
		    	if(response==null){
		    		Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show() ;
		    	}else{
		    		try{		    			
		    			JSONObject result = new JSONObject(response);
		    			// A missing "currency_id" key throws JSONException and lands in the
		    			// parse-error toast below.
		    			mData = new InfoModel(result, jcurrency.getString("currency_id"));
		    			renderLayout();		    			
		    		}catch(JSONException e){
		    			e.printStackTrace();
		    			Toast.makeText(InfoActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    }
		 
		    @Override
		    public void onFailure(Throwable e, String response) {
		       // Any HTTP failure renders from the local database instead.
		       loadDataFromDB();
		    }
		    
		    @Override
			public void onFinish(){
				// Runs after success and failure alike, so the progress indicator is always
				// cleared.
				HideProgressBar();
			}
		});
	}
	
	/**
	 * Order matters: each part after renderGeneral inflates into the end of tbLayout, so the
	 * bottom margin ends up last.
	 */
	private void renderLayout() {
		renderGeneral();	
		renderRelatedPlaces();
		renderBottomMargin();
	}
	
	private void renderGeneral(){
		AQuery aq = new AQuery(this);
		// At 600 pixels or wider the getPhotoS image is loaded, below that getPhotoT; AQuery shows
		// no_photo when loading fails.
		if(getDisplayWidth()>=600)
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);
		else
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
		
		// The more-pictures marker shows only with two or more gallery entries.
		if(mData.getGalleries().length>1){
			imgViewMore.setVisibility(View.VISIBLE);
			// One-digit counts get a leading space: 5 becomes " 5", 12 stays "12".
			if(mData.getGalleries().length>9)
				tvPicCount.setText(String.format("%d", mData.getGalleries().length));
			else
			tvPicCount.setText(String.format(" %d", mData.getGalleries().length));
		}else
			imgViewMore.setVisibility(View.GONE);
		
		imgPhoto.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The gallery array is handed over through a static field of MainActivity, not an
				// intent extra.
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();
				Intent intent = new Intent(InfoActivity.this, GalleryActivity.class);
				startActivity(intent);								
			}});
		
		tvName.setText(mData.getName());
		tvDescription.setText(mData.getDescription());
	}
	
	private void renderRelatedPlaces(){
		// Nothing is inflated when there are no related places.
		if(mData.getRelatedPlaces()!=null && mData.getRelatedPlaces().length>0){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true, inflate returns tbLayout itself, so the lookups below search
			// the whole table.
			View v = inflater.inflate(R.layout.part_place_relatedplaces, tbLayout, true);
			
			final ImageView ivRelatedPlace1 = (ImageView)v.findViewById(R.id.ivRelatedPlace1);			
			TextView tvRelatedPlacesTitle = (TextView)v.findViewById(R.id.tvRelatedPlacesTitle);
			TextView tvRelatedPlace1 = (TextView)v.findViewById(R.id.tvRelatedPlace1);			
			RelativeLayout rlRelatedPlace1 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace1);			
			RelativeLayout rlRelatedPlace2 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace2);			
			RelativeLayout rlRelatedPlace3 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace3);
			RelativeLayout rlRelatedPlace4 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace4);
			// Type "TPS" gets the "similar" title and, further down, never a map link.
			if(mData.getInfoTypeID().equals("TPS"))
				tvRelatedPlacesTitle.setText(R.string.similar);
			
			// The first slot is always filled; the nested blocks below fill slots 2 to 4 only
			// while the array is long enough.
			rlRelatedPlace1.setVisibility(View.VISIBLE);
			
			TextView tvRelatedPlacesShowMapList = (TextView)v.findViewById(R.id.tvRelatedPlacesShowMapList);
			
			final PlaceShortModel[] relatedPlaces = mData.getRelatedPlaces();
			
			AQuery aq = new AQuery(this);
			aq.id(ivRelatedPlace1).image(relatedPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivRelatedPlace1.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(InfoActivity.this,PlaceActivity.class);
					i.putExtra("shortdata", relatedPlaces[0]);
	            	startActivity(i);					
				}});
			tvRelatedPlace1.setText(relatedPlaces[0].getName());
			
			// Example: three places fill slots 1 to 3 and set slot 4 INVISIBLE; one place sets
			// slot 2 INVISIBLE and leaves slots 3 and 4 as the layout defines them. A fifth place
			// is never shown here.
			if(relatedPlaces.length>1){				
					final ImageView ivRelatedPlace2 = (ImageView)v.findViewById(R.id.ivRelatedPlace2);
					TextView tvRelatedPlace2 = (TextView)v.findViewById(R.id.tvRelatedPlace2);
					rlRelatedPlace2.setVisibility(View.VISIBLE);
					aq.id(ivRelatedPlace2).image(relatedPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivRelatedPlace2.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent i = new Intent(InfoActivity.this,PlaceActivity.class);
							i.putExtra("shortdata", relatedPlaces[1]);
			            	startActivity(i);					
						}});
					tvRelatedPlace2.setText(relatedPlaces[1].getName());
					
					if(relatedPlaces.length>2){
						final ImageView ivRelatedPlace3 = (ImageView)v.findViewById(R.id.ivRelatedPlace3);
						TextView tvRelatedPlace3 = (TextView)v.findViewById(R.id.tvRelatedPlace3);
						rlRelatedPlace3.setVisibility(View.VISIBLE);
						aq.id(ivRelatedPlace3).image(relatedPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivRelatedPlace3.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								Intent i = new Intent(InfoActivity.this,PlaceActivity.class);
								i.putExtra("shortdata", relatedPlaces[2]);
				            	startActivity(i);					
							}});
						tvRelatedPlace3.setText(relatedPlaces[2].getName());
						
						if(relatedPlaces.length>3){
							final ImageView ivRelatedPlace4 = (ImageView)v.findViewById(R.id.ivRelatedPlace4);
							TextView tvRelatedPlace4 = (TextView)v.findViewById(R.id.tvRelatedPlace4);
							rlRelatedPlace4.setVisibility(View.VISIBLE);
							aq.id(ivRelatedPlace4).image(relatedPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
							 ivRelatedPlace4.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									Intent i = new Intent(InfoActivity.this,PlaceActivity.class);
									i.putExtra("shortdata", relatedPlaces[3]);
					            	startActivity(i);					
								}});
							 tvRelatedPlace4.setText(relatedPlaces[3].getName());						
						}else{
							rlRelatedPlace4.setVisibility(View.INVISIBLE);
						}
					}
				}else{	
					rlRelatedPlace2.setVisibility(View.INVISIBLE);
				}
			
			// With exactly five places the footer opens InfoPlacesActivity with this item's id and
			// name, whatever the type.
			if(relatedPlaces.length==PLACES_LIMIT){
				tvRelatedPlacesShowMapList.setText(R.string.view_all);
				tvRelatedPlacesShowMapList.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent i = new Intent(InfoActivity.this,InfoPlacesActivity.class);
						i.putExtra("id", InfoActivity.this.mData.getID());
						i.putExtra("name", InfoActivity.this.mData.getName());
		            	startActivity(i);					
					}});
			}
			else{
				// Fewer or more than five: non-"TPS" items get a map link, "TPS" items lose the
				// footer.
				if(!mData.getInfoTypeID().equals("TPS")){
					tvRelatedPlacesShowMapList.setText(R.string.show_map);
					tvRelatedPlacesShowMapList.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The places reach the map through the static MAP_PLACES field.
						MainActivity.MAP_PLACES = mData.getRelatedPlaces() ;
						Intent intent = new Intent(InfoActivity.this, PlaceMapActivity.class);
						startActivity(intent);			
					}});
				}
				else{
					tvRelatedPlacesShowMapList.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void renderBottomMargin(){		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.part_bottom_margin_min, tbLayout, true);
	}
	
	/**
	 * Needs the indeterminate-progress window feature requested in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
