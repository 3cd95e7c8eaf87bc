/*
 * Shows one place's details. onCreate reads the parcelable short record from the intent, adds
 * three headless menu fragments and calls loadData. loadData fetches the full record from the web
 * service and, if the request fails, rebuilds it from the local database in loadDataFromDB. Either
 * path ends in renderLayout, which builds the pager adapter and the action bar tabs, and two
 * listeners keep tabs and pages in step. Menu taps are routed by item title to map, share,
 * like/unlike and review. Results from the review screen and the like service are written into
 * mData, and the detail fragment handed in through setFragmentDetail is then told to refresh.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renrenor.batamciti.adapter.PlaceActivityFragmentPagerAdapter;
import com.renrenor.batamciti.adapter.PlaceActivityListAdapter;
import com.renrenor.batamciti.adapter.PlaceItemListAdapter;
import com.renrenor.batamciti.adapter.TravelPackageListAdapter;
import com.renrenor.batamciti.model.InfoShortModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.TransportCategoryModel;
import com.renrenor.batamciti.utility.DatabaseHandler;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the short record passed in and the full record loaded later. Every menu action checks
 * the full record for null, so the actions do nothing until a load has succeeded.
 */
public class PlaceActivity extends SherlockFragmentActivity  {

	/**
	 * The format is filled with the place id, the user id, a formatted sale date and
	 * System.currentTimeMillis(), so every request URL differs, even for the same place and user.
	 */
	private static String API_URL = "http://www.cityguide.example/svc2/place/YOUR_API_KEY/%d/%d/%s/%d";
	/**
	 * The like and unlike URLs are filled only with the current time. The place, user and
	 * credentials travel as POST parameters built in like().
	 */
	private static String API_LIKE_URL = "https://www.cityguide.example/svc2/add_like/%d";
	private static String API_UNLIKE_URL = "https://www.cityguide.example/svc2/remove_like/%d";
	
	/**
	 * Filled with mData.getID() in share() to build the link placed in the shared text.
	 */
	private static String SHARE_URL = "http://www.cityguide.example/place/%d/city";
	
	/**
	 * Inclusive radius, in kilometres, used by every nearby filter in loadDataFromDB. For example,
	 * 4800 m from distanceTo becomes 4.8 and is kept, while 5001 m becomes 5.001 and is dropped.
	 */
	private static int NEARBY_DISTANCE_KM = 5;

	/**
	 * Comes from the "shortdata" extra. renderLayout writes the item, package and activity totals
	 * back into it before handing it to the pager adapter.
	 */
	private PlaceShortModel mShortData;
	/**
	 * Stays null until either the network response is parsed or the local database returns a row
	 * for this place id.
	 */
	private PlaceModel mData;
    private TravelPackageListAdapter mTravelPackageAdapter; 
    private PlaceItemListAdapter mPlaceItemAdapter; 
    private PlaceActivityListAdapter mPlaceActivityAdapter; 
	/**
	 * Read from the optional "viewsaleitems" extra and false when that extra is absent. When true,
	 * renderLayout jumps to the tab at index 1 after building the tabs.
	 */
	private boolean _viewSaleItems;
    
	private ActionBar mActionBar;
	private ViewPager mPager; 
	private FragmentManager fmanager;
    /**
     * The like, liked and comment/share fragments have no view; they only add action bar items.
     * updateFragmentVisibility shows exactly one of like and liked.
     */
    Fragment mFragmentLike;
    Fragment mFragmentLiked;
    Fragment mFragmentCommentShare;
    /**
     * Set from outside through setFragmentDetail. It is used after a review returns and after a
     * like succeeds, to redraw the review and like counts.
     */
    private PlaceActivityFragmentDetail mFragmentDetail;
	private ActionBar.TabListener mtabListener;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView. This enables the indeterminate
		// spinner toggled by ShowProgressBar, HideProgressBar and like().
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_place);
		
		// get extra
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// get the short data
			mShortData = extras.getParcelable("shortdata");
			if (extras.containsKey("viewsaleitems")) {
				_viewSaleItems = extras.getBoolean("viewsaleitems");
			}
			
			// The action bar title comes from the short record, so it shows before the full record
			// is loaded.
			mActionBar.setTitle(mShortData.getName());
		}

		mPager = (ViewPager) findViewById(R.id.pager);

		fmanager = getSupportFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();

		// Each fragment is looked up by tag first, so fragments restored after the activity is
		// recreated are reused rather than added a second time.
		mFragmentLike = fmanager.findFragmentByTag("flike");
		if (mFragmentLike == null) {
			mFragmentLike = new MenuLikeFragment();
			ft.add(mFragmentLike, "flike");
		}
		
		mFragmentLiked = fmanager.findFragmentByTag("fliked");
		if (mFragmentLiked == null) {
			mFragmentLiked = new MenuLikedFragment();
			ft.add(mFragmentLiked, "fliked");
			// A new liked fragment starts hidden, so only the plain like item shows until
			// updateFragmentVisibility knows the real state.
			ft.hide(mFragmentLiked);
		}

		mFragmentCommentShare = fmanager.findFragmentByTag("fcommentshare");
		if (mFragmentCommentShare == null) {
			mFragmentCommentShare = new MenuCommentShareFragment();
			ft.add(mFragmentCommentShare, "fcommentshare");
		}
		// A single commit covers all the adds and the hide, so they apply together.
		ft.commit(); 

		// Swiping to a page selects the tab at the same index, and the tab listener in
		// renderLayout does the reverse. Tab order and page order must therefore match.
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

			@Override
		    public void onPageSelected(int position) {
		        super.onPageSelected(position);
		        mActionBar.setSelectedNavigationItem(position);
		    }

		};

		mPager.setOnPageChangeListener(pageChangeListener);
		
		// reset
    	MainActivity.LOGIN_TO_ACCOUNT = false;

		// load data
		loadData();
	}

    @Override
    public void onStart()
    {
      super.onStart();
      // Analytics start and stop are paired with onStart and onStop, so tracking covers only the
      // time the activity is visible.
      EasyTracker.getInstance().activityStart(this);
    }
    @Override
    public void onStop()
    {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Items are told apart by the title strings the menu fragments give them. Both "like" and
     * "liked" go to like(), which reads the title again to choose add or remove. Any other item,
     * including the home/up button, finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "map") {
			map();
		}
		else if (item.getTitle() == "share") {
			share();
		}
		else if (item.getTitle() == "like") {
			like(item);
		}
		else if (item.getTitle() == "liked") {
			like(item);
		}
		else if (item.getTitle() == "review") {
			comment();
		}
		else {
			finish();
		}
    	
		return true;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one comment() uses when it starts the review screen. The rating
		// and the reviewer count arrive as strings and are parsed here before being stored in
		// mData.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case 1: {
					if (data != null) {
						// add this comment
						Bundle b = data.getExtras();
						if (b != null) {
							float avgrating = Float.parseFloat(b.getString("avg_rating"));
							int totalreviewer = Integer.parseInt(b.getString("total_reviewer"));
							String myreview = b.getString("my_review");
							mData.setReviewerRating(avgrating);
							mData.setReviewerTotal(totalreviewer);
							mData.setMyReview(myreview);
						}
						// The detail fragment is refreshed whenever result data is present, even
						// if it carried no extras.
						mFragmentDetail.updateUserReviews(); 
					}
				}
				 break;
			}
		}
	}

	/**
	 * These setters and getters let other code hand its list adapters to this activity and fetch
	 * them back. Each getter returns null until its setter has been called.
	 */
	public void setTravelPackageAdapter(TravelPackageListAdapter fragmentAdapter) {
		mTravelPackageAdapter = fragmentAdapter;
	}

	public TravelPackageListAdapter getTravelPackageAdapter() {
		return mTravelPackageAdapter;
	}

	public void setPlaceItemAdapter(PlaceItemListAdapter fragmentAdapter) {
		mPlaceItemAdapter = fragmentAdapter;
	}

	public PlaceItemListAdapter getPlaceItemAdapter() {
		return mPlaceItemAdapter;
	}

	public void setPlaceActivityAdapter(PlaceActivityListAdapter fragmentAdapter) {
		mPlaceActivityAdapter = fragmentAdapter;
	}

	public PlaceActivityListAdapter getPlaceActivityAdapter() {
		return mPlaceActivityAdapter;
	}

	public PlaceShortModel getShortData() {
		return mShortData;
	}

	public PlaceModel getData() {
		return mData;
	}
	
	public void setFragmentDetail(PlaceActivityFragmentDetail fragmentDetail) {
		mFragmentDetail = fragmentDetail;
	}
	
	/**
	 * Fallback used when the network request fails; it builds mData entirely from the local
	 * database. Each related-place setter runs only for a non-empty list, so empty results leave
	 * those fields as the model came from the database. Nothing is rendered if the place row is
	 * missing, and the handler is closed in both cases.
	 */
	private void loadDataFromDB() {
		DatabaseHandler _dbHandler = new DatabaseHandler(getApplicationContext());
		mData = _dbHandler.getPlaceModel(mShortData.getID());
		if (mData != null) {
			// get category places
			ArrayList<PlaceShortModel> categoryplaces = _dbHandler.getPlacesByCategory(mData.getCategoryID(), mShortData.getID());
			if (categoryplaces.size() > 0) {
				mData.setCategoryPlaces(categoryplaces.toArray(new PlaceShortModel[categoryplaces.size()]));
			}
			
			// get location place (belongs to area)
			if (mData.getLocationPlaceID() != null && mData.getLocationPlaceID().length() > 0) {
				ArrayList<PlaceShortModel> placelocation = _dbHandler.getLocationPlace(Long.valueOf(mData.getLocationPlaceID()));
				if (placelocation.size() > 0) {
					mData.setPlaceLocation(placelocation.toArray(new PlaceShortModel[placelocation.size()]));
				}
			}
			
			// get location places
			ArrayList<PlaceShortModel> locationplaces = _dbHandler.getPlacesInLocation(mShortData.getID());
			if (locationplaces.size() > 0) {
				mData.setLocationPlaces(locationplaces.toArray(new PlaceShortModel[locationplaces.size()]));
			}

			// get sibling places
			ArrayList<PlaceShortModel> siblingplaces = _dbHandler.getSiblingPlaces(mData.getPartnerID(),mShortData.getID());
			if (siblingplaces.size() > 0) {
				mData.setSiblingPlaces(siblingplaces.toArray(new PlaceShortModel[siblingplaces.size()]));
			}
			
			// get area places
			ArrayList<PlaceShortModel> areaplaces = _dbHandler.getPlacesByArea(mData.getCityAreaID(),mShortData.getID());
			if (areaplaces.size() > 0) {
				mData.setAreaPlaces(areaplaces.toArray(new PlaceShortModel[areaplaces.size()]));
			}

			// hotels nearby
			ArrayList<PlaceShortModel> rawnearbyhotels = _dbHandler.getPlacesByCategory("PTS",mShortData.getID());
			if (rawnearbyhotels.size() > 0) {
				// filter them by GPS data
				ArrayList<PlaceShortModel> nearbyhotels = new ArrayList<PlaceShortModel>();
				for (PlaceShortModel shortPlaceModel : rawnearbyhotels) {
					if ((shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) &&
							(mShortData.getLocationLat() != null && mShortData.getLocationLat().length() > 0)) {
						Location placeA = new Location("Place A");
						placeA.setLatitude(Double.valueOf(mShortData.getLocationLat()));
						placeA.setLongitude(Double.valueOf(mShortData.getLocationLon()));
						
						Location placeB = new Location("Place B");
						placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
						placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
						
						// Location.distanceTo returns metres, so dividing by 1000 gives kilometres
						// to compare with the radius.
						float distanceKM = placeA.distanceTo(placeB)/1000;
						if (distanceKM <= NEARBY_DISTANCE_KM) {
							// In this loop the distance is stored only on places that pass the
							// filter. The loops below store it on every candidate that has
							// coordinates.
							shortPlaceModel.setDistanceKM(distanceKM);
							nearbyhotels.add(shortPlaceModel);
						}
					}
				}
				if (nearbyhotels.size() > 0) {
					// sort the data
					Collections.sort(nearbyhotels, new Comparator<PlaceShortModel>() {
						@Override
						public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
							return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
						}
					});
					mData.setNearbyHotels(nearbyhotels.toArray(new PlaceShortModel[nearbyhotels.size()]));
				}
			}

				// spas nearby 
				ArrayList<PlaceShortModel> rawnearbyspas = _dbHandler.getPlacesByCategory("RLX",mShortData.getID());
				if (rawnearbyspas.size() > 0) {
					// filter them by GPS data
					ArrayList<PlaceShortModel> nearbyspas = new ArrayList<PlaceShortModel>();
					for (PlaceShortModel shortPlaceModel : rawnearbyspas) {
						if ((shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) &&
								(mShortData.getLocationLat() != null && mShortData.getLocationLat().length() > 0)) {
							Location placeA = new Location("Place A");
							placeA.setLatitude(Double.valueOf(mShortData.getLocationLat()));
							placeA.setLongitude(Double.valueOf(mShortData.getLocationLon()));
							
							Location placeB = new Location("Place B");
							placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
							placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
							
							float distanceKM = placeA.distanceTo(placeB)/1000;
							shortPlaceModel.setDistanceKM(distanceKM);
							
							if (distanceKM <= NEARBY_DISTANCE_KM) {
								nearbyspas.add(shortPlaceModel);
							}
						}
					}
					
					if (nearbyspas.size() > 0) {
						// sort the data
						Collections.sort(nearbyspas, new Comparator<PlaceShortModel>() {
							@Override
							public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
								return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
							}
						});
						mData.setNearbySpas(nearbyspas.toArray(new PlaceShortModel[nearbyspas.size()]));
					}
				}

				// foods nearby
				ArrayList<PlaceShortModel> rawnearbyfoods = _dbHandler.getPlacesByParentCategory2("END","BNN",mShortData.getID());
				if (rawnearbyfoods.size() > 0) {
					// filter them by GPS data
					ArrayList<PlaceShortModel> nearbyfoods = new ArrayList<PlaceShortModel>();
					for (PlaceShortModel shortPlaceModel : rawnearbyfoods) {
						if ((shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) &&
								(mShortData.getLocationLat() != null && mShortData.getLocationLat().length() > 0)) {
							Location placeA = new Location("Place A");
							placeA.setLatitude(Double.valueOf(mShortData.getLocationLat()));
							placeA.setLongitude(Double.valueOf(mShortData.getLocationLon()));
							
							Location placeB = new Location("Place B");
							placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
							placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
							
							float distanceKM = placeA.distanceTo(placeB)/1000;
							shortPlaceModel.setDistanceKM(distanceKM);
							
							if (distanceKM <= NEARBY_DISTANCE_KM) {
								nearbyfoods.add(shortPlaceModel);
							}
						}
					}
					
					if (nearbyfoods.size() > 0) {
						// sort the data
						Collections.sort(nearbyfoods, new Comparator<PlaceShortModel>() {
							@Override
							public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
								return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
							}
						});
						mData.setNearbyFoods(nearbyfoods.toArray(new PlaceShortModel[nearbyfoods.size()]));
					}
				}
				
				// others nearby 
				ArrayList<PlaceShortModel> rawnearbyothers = _dbHandler.getNonHotelAndSpasPlaces(mShortData.getID());
				if (rawnearbyothers.size() > 0) {
					// filter them by GPS data
					ArrayList<PlaceShortModel> nearbyothers = new ArrayList<PlaceShortModel>();
					for (PlaceShortModel shortPlaceModel : rawnearbyothers) {
						if ((shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) &&
								(mShortData.getLocationLat() != null && mShortData.getLocationLat().length() > 0)) {
							Location placeA = new Location("Place A");
							placeA.setLatitude(Double.valueOf(mShortData.getLocationLat()));
							placeA.setLongitude(Double.valueOf(mShortData.getLocationLon()));
							
							Location placeB = new Location("Place B");
							placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
							placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
							
							float distanceKM = placeA.distanceTo(placeB)/1000;
							shortPlaceModel.setDistanceKM(distanceKM);
							
							if (distanceKM <= NEARBY_DISTANCE_KM) {
								nearbyothers.add(shortPlaceModel);
							}
						}
					}
					
					if (nearbyothers.size() > 0) {
						// sort the data
						Collections.sort(nearbyothers, new Comparator<PlaceShortModel>() {
							@Override
							public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
								return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
							}
						});
						mData.setNearbyPlaces(nearbyothers.toArray(new PlaceShortModel[nearbyothers.size()]));
					}
				}
			
			// gateways nearby
			ArrayList<PlaceShortModel> rawnearbygateways = _dbHandler.getPlacesByCategory("GAT",mShortData.getID());
			if (rawnearbygateways.size() > 0) {
				// filter them by GPS data
				ArrayList<PlaceShortModel> nearbygateways = new ArrayList<PlaceShortModel>();
				for (PlaceShortModel shortPlaceModel : rawnearbygateways) {
					if ((shortPlaceModel.getLocationLat() != null && shortPlaceModel.getLocationLat().length() > 0) &&
							(mShortData.getLocationLat() != null && mShortData.getLocationLat().length() > 0)) {
						Location placeA = new Location("Place A");
						placeA.setLatitude(Double.valueOf(mShortData.getLocationLat()));
						placeA.setLongitude(Double.valueOf(mShortData.getLocationLon()));
						
						Location placeB = new Location("Place B");
						placeB.setLatitude(Double.valueOf(shortPlaceModel.getLocationLat()));
						placeB.setLongitude(Double.valueOf(shortPlaceModel.getLocationLon()));
						
						float distanceKM = placeA.distanceTo(placeB)/1000;
						shortPlaceModel.setDistanceKM(distanceKM);
						if (distanceKM <= NEARBY_DISTANCE_KM) {
							nearbygateways.add(shortPlaceModel);
						}
					}
				}
				
				if (nearbygateways.size() > 0) {
					// sort the data
					Collections.sort(nearbygateways, new Comparator<PlaceShortModel>() {
						@Override
						public int compare(PlaceShortModel lhs, PlaceShortModel rhs) {
							return Float.compare(lhs.getDistanceKM(), rhs.getDistanceKM());
						}
					});
					
					mData.setNearbyGateways(nearbygateways.toArray(new PlaceShortModel[nearbygateways.size()]));
				}
			}

			// transports
			ArrayList<InfoShortModel> infotransports = _dbHandler.getAllActiveInfoTransportations();
			ArrayList<TransportCategoryModel> transportCategories = new ArrayList<TransportCategoryModel>();
			for (InfoShortModel infoShortModel : infotransports) {
				TransportCategoryModel transportCategoryModel = new TransportCategoryModel(infoShortModel.getCategoryID(), infoShortModel.getName());
				transportCategories.add(transportCategoryModel);
			}
			if (transportCategories.size() > 0) {
				mData.setTransportCategories(transportCategories.toArray(new TransportCategoryModel[transportCategories.size()]));
			}
			
			// Rendering happens only when the place row was found.
			renderLayout();
		}
		_dbHandler.close();
	}
	
	/**
	 * Both the stored user and the stored currency are read before the request. A missing user
	 * leaves userid at 0, so the request is still made. A currency that cannot be read stops the
	 * method before the spinner or any request. jcurrency is final because the response callback
	 * reads it.
	 */
	private void loadData() {
		final JSONObject jcurrency;
		
		// get the user data
		long userid = 0;
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			userid = juser.getLong("id");			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
		// get currency
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// The spinner is shown before the request and hidden in onFinish, which runs after either
		// success or failure.
		ShowProgressBar();

		String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);
		// For example, place id 42 with no stored user fills the first two %d slots with 42 and 0.
		String url = String.format(API_URL, mShortData.getID(), userid, saleDate, System.currentTimeMillis());
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A null body counts as a network problem; nothing is rendered and the database
				// fallback is not tried.
				if (response == null) {
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				}
				else {
					try {
						JSONObject result = new JSONObject(response);
						// The full model is built from the response JSON together with the user's
						// stored currency id.
						mData = new PlaceModel(result, jcurrency.getString("currency_id"));
						renderLayout();
						// Only this network path sets the like/liked visibility. After the
						// database fallback, the fragments stay as onCreate added them.
						updateFragmentVisibility();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getBaseContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Any HTTP failure falls back to local data without a message to the user.
			@Override
			public void onFailure(Throwable e, String response) {
				// try to reload the data by loading local database
				loadDataFromDB();
			}
			
			@Override
			public void onFinish() {
				HideProgressBar();
			}
		});
	}

	/**
	 * Copies the totals into mShortData first, because the pager adapter is built from it. It then
	 * adds tabs in the fixed order Profile, sale items, activity, package, each only when its
	 * count is above 0. A tab's position is passed straight to setCurrentItem, so the adapter's
	 * pages must follow the same order.
	 */
	public void renderLayout() {
		// update the totals
		mShortData.setTotalItem(mData.getTotalItem());
		mShortData.setTotalPackage(mData.getTotalPackage());
		mShortData.setTotalActivity(mData.getTotalActivity());
		
    	PlaceActivityFragmentPagerAdapter fragmentPagerAdapter = new PlaceActivityFragmentPagerAdapter(fmanager, mShortData);
    	mPager.setAdapter(fragmentPagerAdapter);
		
		// show the pager page of the selected tab
		mtabListener = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}
		};

		// profile tab
		ActionBar.Tab tab = mActionBar.newTab().setText("Profile")
				.setTabListener(mtabListener);
		mActionBar.addTab(tab);

		// sale items tab
		if (mData.getTotalItem() > 0) {
			tab = mActionBar
					.newTab()
					.setText(
							String.format("%s (%d)", mData.getItemLabel(), mData.getTotalItem()))
					.setTabListener(mtabListener);
			mActionBar.addTab(tab);
		}

		// activity tab
		if (mData.getTotalActivity() > 0) {
			tab = mActionBar
					.newTab()
					.setText(
							String.format("activity (%d)", mData.getTotalActivity()))
					.setTabListener(mtabListener);
			mActionBar.addTab(tab);
		}

		// package tab
		if (mData.getTotalPackage() > 0) {
			tab = mActionBar
					.newTab()
					.setText(
							String.format("package (%d)",
									mData.getTotalPackage())).setTabListener(
							mtabListener);
			mActionBar.addTab(tab);
		}
		
		// Tab navigation is switched on only after all tabs have been added.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// if total_item > 0 or total_package > 0
		if (((mData.getTotalItem() > 0) || (mData.getTotalPackage() > 0)) && _viewSaleItems) {
			// select the sale items tab
			mActionBar.selectTab(mActionBar.getTabAt(1));
		} 

	}

	/**
	 * Both methods toggle the window spinner enabled in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	/**
	 * Gathers the nearby lists and the location places, in a fixed order and skipping null arrays,
	 * into one list. The list is passed through the static MainActivity.MAP_PLACES field rather
	 * than the intent; only the current place goes in as an extra.
	 */
	private void map() {
		if (mData != null) {
			ArrayList<PlaceShortModel> places = new ArrayList<PlaceShortModel>();
			// nearby hotels
			if (mData.getNearbyHotels() != null) {
				for (PlaceShortModel place : mData.getNearbyHotels()) {
					places.add(place);
				}
			}
			
			// nearby spas
			if (mData.getNearbySpas() != null) {
				for (PlaceShortModel place : mData.getNearbySpas()) {
					places.add(place);
				}
			}

			// nearby foods
			if (mData.getNearbyFoods() != null) {
				for (PlaceShortModel place : mData.getNearbyFoods()) {
					places.add(place);
				}
			}

			// nearby others
			if (mData.getNearbyPlaces() != null) {
				for (PlaceShortModel place : mData.getNearbyPlaces()) {
					places.add(place);
				}
			}

			// nearby gates
			if (mData.getNearbyGateways() != null) {
				for (PlaceShortModel place : mData.getNearbyGateways()) {
					places.add(place);
				}
			}

			// location places
			if (mData.getLocationPlaces() != null) {
				for (PlaceShortModel place : mData.getLocationPlaces()) {
					places.add(place);
				}
			}
			
			// construct the intent and send over the locations
			MainActivity.MAP_PLACES = places.toArray(new PlaceShortModel[places.size()]);
			Intent intent = new Intent(this, PlaceMapActivity.class);
			intent.putExtra("currentplace", getShortData());
			startActivity(intent);
		}
	}

	/**
	 * Builds a plain text share through the system chooser. When the place accepts bookings (flag
	 * 1), the price is added. For example, name N and price P give the subject "N - From P" and a
	 * body of the URL, a blank line, then "N - From P".
	 */
	private void share() {
			if (mData != null) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String sharevia = getString(R.string.share_using);

				String url = String.format(SHARE_URL, mData.getID());
				
				String subject;
				String body;
				if (mData.getAcceptBooking() == 1) {
					subject = String.format("%s - From %s", mData.getName(), mData.getFPricePublished());
					body = String.format("%s\n\n%s - From %s", url, mData.getName(), mData.getFPricePublished());
				}
				else {
					subject = mData.getName();
					body = String.format("%s\n\n%s", url, subject);
				}
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						subject);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(sharingIntent, sharevia));
			}
	}

	/**
	 * Shows the liked fragment and hides the like fragment when mData says the place is liked, and
	 * the reverse otherwise, so exactly one heart item appears. Any exception here is caught and
	 * ignored.
	 */
	private void updateFragmentVisibility() {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (mData.getLiked()) {
				ft.show(mFragmentLiked);
				ft.hide(mFragmentLike);
			}
			else
			{
				ft.show(mFragmentLike);
				ft.hide(mFragmentLiked);
			}
			ft.commit();
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Requires a stored user. An empty user JSON opens LoginActivity and shows a session-expiry
	 * toast. The menu item is disabled while the request runs and re-enabled in onFinish, so a
	 * second tap cannot send an overlapping request. The item's title picks the add URL for "like"
	 * and the remove URL otherwise.
	 */
	private void like(final MenuItem menuitem) {
		if (mData != null) {
			JSONObject juser;
			try {
				juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
				if (juser.length() == 0) {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
			        Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
		            return;
				}
				
				setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
				// disable the button
				menuitem.setEnabled(false);
			
				// if the place is not like yet, then execute add_likes
				// if the place is already like, then execute remove_likes
				RequestParams params = new RequestParams();
				// The place id, user id, shared API token and the user's access key are all sent
				// as form parameters.
				params.put("placeid", String.format("%d",mData.getID()));
				params.put("userid", juser.getString("id"));
				params.put("token", MainActivity.API_TOKEN);
				params.put("accesskey", juser.getString("access_key"));
				
				String url = null;
				
				if (menuitem.getTitle() == "like") {
					url = String.format(API_LIKE_URL ,System.currentTimeMillis());
				} else {
					url = String.format(API_UNLIKE_URL ,System.currentTimeMillis());
				}
				
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(url, params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String response) {
						if (response == null) {
							Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
						}
						else {
							try {
								JSONObject result = new JSONObject(response);
								// On success the liked flag follows the action taken, and the
								// total is parsed from the string "likes_total". The detail
								// fragment and the heart items are then refreshed. When success is
								// false, the server's statusText is shown instead.
								if (result.getBoolean("success")) {
									// successfully updated the likes
									if (menuitem.getTitle() == "like") {
										mData.setLiked(true);
									}
									else {
										mData.setLiked(false);
									}
									mData.setTotalLikes(Integer.parseInt(result.getString("likes_total")));
									mFragmentDetail.UpdateUserLikes();
									updateFragmentVisibility();
								}
								else
								{
									Toast.makeText(getApplicationContext(), result.getString("statusText"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
					    Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFinish() {
						setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
						menuitem.setEnabled(true);
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * An empty stored user sends the user to LoginActivity instead. If the stored user cannot be
	 * parsed, the error is only logged and the review screen still opens. Request code 1 links the
	 * returned result to onActivityResult.
	 */
	public void comment() {
		if (mData != null) {
			JSONObject juser;
			try {
				juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
				// check if user already logged in or not
				if (juser.length() == 0) {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			Intent i = new Intent(this, PlaceAddReviewActivity.class);
			i.putExtra("id", mData.getID());
			startActivityForResult(i, 1);
		}
	}


    /**
     * The menu fragments are public static nested classes, so the FragmentManager can recreate
     * them by tag after the activity is rebuilt.
     */
    public static class MenuCommentShareFragment extends SherlockFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

       @Override
       public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	   // These titles are the keys matched in onOptionsItemSelected, so renaming one here
    	   // means changing that dispatch too.
    	   MenuItem menuComment = menu.add("review");
    	   menuComment.setIcon(R.drawable.ic_comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    	   MenuItem menuShare = menu.add("share");
           menuShare.setIcon(R.drawable.ic_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    	   MenuItem menuMap = menu.add("map");
           menuMap.setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
	
    public static class MenuLikeFragment extends SherlockFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

       @Override
       public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
           // Tapping this "like" item makes like() call the add URL. The "liked" item from the
           // other fragment makes it call the remove URL.
           MenuItem menuItem = menu.add("like");
           menuItem.setIcon(R.drawable.ic_heart_inverse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       }
    }

    public static class MenuLikedFragment extends SherlockFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

       @Override
       public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
           MenuItem menuItem = menu.add("liked");
           menuItem.setIcon(R.drawable.ic_heart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       }
    }
}
