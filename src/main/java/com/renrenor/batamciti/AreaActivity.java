/*
 * Shows one area's photo, name, description, gallery count and up to four related places, with
 * links on to the gallery, place details, the area's full place list or a map. onCreate reads the
 * area id and name from the launching intent, binds the views and calls loadData. loadData fetches
 * the area as JSON over HTTP and builds the model with the stored currency id. If the request
 * fails, the area and its places are read from the local database instead. Either path ends in
 * renderLayout, which fills the fixed views and then appends the related-places block and a bottom
 * margin to the table layout. The gallery and map screens get their data from static fields on
 * MainActivity, which are set just before each screen starts.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.AreaModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaActivity extends SherlockActivity {
	/**
	 * Formatted with the area id and then the current time in milliseconds, so each request URL
	 * differs: id 7 at a clock of 1000 ends in /7/1000.
	 */
	private static String API_URL = "http://www.guide-service.example/svc2/area/API_KEY_PLACEHOLDER/%d/%d";
	private ActionBar mActionBar;
	private long mID;
	private String mName;
	private AreaModel mData;	
	private TableLayout tbLayout;
	private ImageView imgPhoto;
	private ImageView imgViewMore;
	private TextView tvPicCount;
	private TextView tvName;
	private TextView tvDescription;
	/**
	 * Related-place count at or above which the footer opens the full area list instead of the
	 * map. The block has four slots, so with five or more places some are not shown here.
	 */
	private static int PLACES_LIMIT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // the long overload is the Sherlock one
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
		// Comes after requestWindowFeature, because Android only accepts window features requested
		// before the content view is set.
		setContentView(R.layout.activity_area);
		
		Bundle extras = getIntent().getExtras();
        // Without extras, mID stays 0 and no title is set, but loadData still runs with id 0.
        if(extras != null){
        	mID = extras.getLong("id");
        	mName = extras.getString("name");
        	mActionBar.setTitle(mName);
		}
        
        tbLayout = (TableLayout)findViewById(R.id.tbLayout);            
        imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
        imgViewMore = (ImageView)findViewById(R.id.imgViewMore);
        tvPicCount = (TextView)findViewById(R.id.tvPicCount);    

        tvName = (TextView)findViewById(R.id.tvName);
        tvDescription = (TextView)findViewById(R.id.tvDescription);
                
        // The views are bound before this call because renderLayout, which runs from the load
        // callbacks, writes into them.
        loadData();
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
		// Every item, including the home-as-up arrow, simply finishes the activity.
		finish();
		return true;
	}
	
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getDisplayWidth(){
		int x = 0;
		Point size = new Point();
        WindowManager w = getWindowManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {	            
        	w.getDefaultDisplay().getSize(size);
        	x = size.x;            
        }else{
        	Display d = w.getDefaultDisplay(); 
        	x = d.getWidth(); 
        }	    		
        return x;
	}
	        
	/**
	 * Fallback used when the HTTP request fails. It reads the area row and its places from the
	 * database and attaches the places only when at least one came back. It closes the handler
	 * before rendering.
	 */
	private void loadDataFromDB(){
		DatabaseHandler _dbHandler = new DatabaseHandler(this);
		
		mData = _dbHandler.getAreaModel(mID);
        ArrayList<PlaceShortModel> places = _dbHandler.getPlacesByArea(mData.getID(), 0);
        
        if(places.size() > 0){
        	mData.setRelatedPlaces(places.toArray(new PlaceShortModel[places.size()]));
        }     
        
        _dbHandler.close();
		
		renderLayout();
	}
	                  	
	/**
	 * If the stored currency JSON can't be parsed, this returns before the progress bar or any
	 * request, so the views stay empty.
	 */
	private void loadData(){		
		JSONObject jcurrency; 
		
        try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
        
        // Paired with HideProgressBar in onFinish, which runs after either success or failure.
        ShowProgressBar();
        
        String url = String.format(API_URL, mID, System.currentTimeMillis());
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() { 	         	
        	@Override
        	public void onSuccess(String response) {
        		// A null body shows the network toast and renders nothing, and there is no
        		// database fallback on this path.
        		if(response == null){
        			Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();  
        			return;
        		}
        		        		
        		try {
        			JSONObject result = new JSONObject(response);
        			
        			// A JSON error here shows the parse-error toast, and the layout is not rendered.
        			mData = new AreaModel(result, jcurrency.getString("currency_id"));
					renderLayout();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(AreaActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
				}        		
        	}
        	
        	@Override
        	public void onFailure(Throwable e, String response) {        		            
        		// Any failure reported by the client falls back to the database copy of the area.
        		loadDataFromDB();
        	}
        	
        	@Override
        	public void onFinish() {
        		HideProgressBar();
        	}        	          	
        });
	}
	
	/**
	 * The order matters: renderGeneral sets the fixed views, then the related block and the margin
	 * are appended to tbLayout in that order.
	 */
	private void renderLayout(){
		renderGeneral();
		renderRelatedPlaces();	
		renderBottomMargin();
    }
	
	private void renderGeneral(){
		AQuery aq = new AQuery(this);   
        
        // A display 600 px or wider loads the getPhotoS URL, and a narrower one loads getPhotoT.
        // Both are cached in memory and on file, and no_photo is shown if loading fails.
        if(getDisplayWidth() >= 600)
        	aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);
        else
        	aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
        
        // The more-photos badge appears only for two or more gallery images. Single-digit counts
        // get a leading space to fill two characters, so 7 shows as " 7" and 12 as "12".
        if(mData.getGalleries().length > 1){
        	imgViewMore.setVisibility(View.VISIBLE);
        	if(mData.getGalleries().length > 9){
        		tvPicCount.setText(String.format("%d", mData.getGalleries().length));	
        	}else{
        		tvPicCount.setText(String.format(" %d", mData.getGalleries().length));
        	}
        }else{
        	imgViewMore.setVisibility(View.GONE);
        }
        
        imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {              
            	// GalleryActivity takes its images from this static field, so it is set right
            	// before the activity starts.
            	MainActivity.CURRENT_GALLERIES = mData.getGalleries();
            	Intent intent = new Intent(AreaActivity.this, GalleryActivity.class);
            	startActivity(intent);  
			}
        });
        
        tvName.setText(mData.getName());
        tvDescription.setText(mData.getDescription());   
	}
	
	private void renderRelatedPlaces(){
		// The block is inflated only when there is at least one related place. Slot 1 is always
		// filled, and each later slot is filled only when the one before it was. With three
		// places, slots 1 to 3 are filled and slot 4 is made INVISIBLE. With one place, only slot
		// 2 is hidden here and slots 3 and 4 keep their layout settings.
		if(mData.getRelatedPlaces().length > 0){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// With attachToRoot true, the block is added to tbLayout and tbLayout is returned, so
			// the lookups below search the whole table.
			View v = inflater.inflate(R.layout.part_place_relatedplaces, tbLayout, true);			
			
			TextView tvRelatedPlacesTitle = (TextView)v.findViewById(R.id.tvRelatedPlacesTitle);
			
			ImageView ivRelatedPlace1 = (ImageView)v.findViewById(R.id.ivRelatedPlace1);
			TextView tvRelatedPlace1 = (TextView)v.findViewById(R.id.tvRelatedPlace1);
			
			RelativeLayout rlRelatedPlace1 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace1);
			RelativeLayout rlRelatedPlace2 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace2);
			RelativeLayout rlRelatedPlace3 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace3);
			RelativeLayout rlRelatedPlace4 = (RelativeLayout)v.findViewById(R.id.rlRelatedPlace4);
			
			rlRelatedPlace1.setVisibility(View.VISIBLE);									
			
			TextView tvRelatedPlacesShowMapList = (TextView)v.findViewById(R.id.tvRelatedPlacesShowMapList);
			
			tvRelatedPlacesTitle.setText(R.string.in_this_area);
			
			// Final so that each click listener can capture it and open its own element as
			// PlaceActivity's shortdata.
			final PlaceShortModel[] relatedPlaces = mData.getRelatedPlaces();
			AQuery aq = new AQuery(this);
			
			aq.id(ivRelatedPlace1).image(relatedPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivRelatedPlace1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {							
					Intent i = new Intent(AreaActivity.this, PlaceActivity.class);
					i.putExtra("shortdata", relatedPlaces[0]);
					startActivity(i);
				}
			});			
			tvRelatedPlace1.setText(relatedPlaces[0].getName());        		
			
            if(relatedPlaces.length > 1){            	            	
            	ImageView ivRelatedPlace2 = (ImageView)v.findViewById(R.id.ivRelatedPlace2);
    			TextView tvRelatedPlace2 = (TextView)v.findViewById(R.id.tvRelatedPlace2);
            	rlRelatedPlace2.setVisibility(View.VISIBLE);
            	
            	aq.id(ivRelatedPlace2).image(relatedPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
            	ivRelatedPlace2.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {							
    					Intent i = new Intent(AreaActivity.this, PlaceActivity.class);
    					i.putExtra("shortdata", relatedPlaces[1]);
    					startActivity(i);
    				}
    			});			
            	tvRelatedPlace2.setText(relatedPlaces[1].getName());
            	
            	if(relatedPlaces.length > 2){            		            		
            		ImageView ivRelatedPlace3 = (ImageView)v.findViewById(R.id.ivRelatedPlace3);
        			TextView tvRelatedPlace3 = (TextView)v.findViewById(R.id.tvRelatedPlace3);
        			rlRelatedPlace3.setVisibility(View.VISIBLE);
            		
            		aq.id(ivRelatedPlace3).image(relatedPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
            		ivRelatedPlace3.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {							
        					Intent i = new Intent(AreaActivity.this, PlaceActivity.class);
        					i.putExtra("shortdata", relatedPlaces[2]);
        					startActivity(i);
        				}
        			});			
            		tvRelatedPlace3.setText(relatedPlaces[2].getName());
            		
            		if(relatedPlaces.length > 3){
            			ImageView ivRelatedPlace4 = (ImageView)v.findViewById(R.id.ivRelatedPlace4);
            			TextView tvRelatedPlace4 = (TextView)v.findViewById(R.id.tvRelatedPlace4);
            			rlRelatedPlace4.setVisibility(View.VISIBLE);
            			
            			aq.id(ivRelatedPlace4).image(relatedPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
            			ivRelatedPlace4.setOnClickListener(new View.OnClickListener() {
            				@Override
            				public void onClick(View v) {							
            					Intent i = new Intent(AreaActivity.this, PlaceActivity.class);
            					i.putExtra("shortdata", relatedPlaces[3]);
            					startActivity(i);
            				}
            			});			
            			tvRelatedPlace4.setText(relatedPlaces[3].getName());
            		}else{
            			rlRelatedPlace4.setVisibility(View.INVISIBLE);
            		}
            	}         	
            }else{
            	rlRelatedPlace2.setVisibility(View.INVISIBLE);
            }            
            
            // With five or more places, the link opens AreaPlacesActivity with this area's id and
            // name, the extras that screen reads. With fewer places, it shows these places on the
            // map. For example, four places give the map link and five give view-all.
            if(relatedPlaces.length >= PLACES_LIMIT){
            	tvRelatedPlacesShowMapList.setText(R.string.view_all);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(AreaActivity.this, AreaPlacesActivity.class);
						i.putExtra("id", mData.getID());
						i.putExtra("name", mData.getName());
						startActivity(i);						
					}
				});
            }else{
            	tvRelatedPlacesShowMapList.setText(R.string.show_map);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {              		            	
		            	// PlaceMapActivity reads its places from this static field, so it is
		            	// filled at click time just before the start.
		            	MainActivity.MAP_PLACES = mData.getRelatedPlaces();		            	
		            	Intent intent = new Intent(AreaActivity.this, PlaceMapActivity.class);
		            	startActivity(intent);
					}
				});          	
            }            			
		}
	}
	
	private void renderBottomMargin(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Inflated last so the margin row sits after everything else renderLayout appended.
		inflater.inflate(R.layout.part_bottom_margin_min, tbLayout, true);
	}
		
	public void ShowProgressBar(){
    	// Has an effect only because onCreate requested FEATURE_INDETERMINATE_PROGRESS.
    	setSupportProgressBarIndeterminateVisibility(true);
    }
    
    public void HideProgressBar(){
    	setSupportProgressBarIndeterminateVisibility(false);
    }
}
