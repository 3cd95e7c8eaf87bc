/*
 * Fetches the filter options for one listing type from a web service, then shows a row for each
 * filter present in the response. Area, place, facility and star choices go through
 * MultiSelectListActivity and come back in onActivityResult. Price and distance go through dialog
 * fragments, which write back through static methods. Proceed returns every choice in the result
 * intent. The static fields (context, the price and distance values and their two labels) link
 * each fragment to the most recently created activity, so onCreate must store them before a dialog
 * can report back. mType must arrive in the "type" extra before loadData runs, and a location fix
 * must arrive before the distance dialog can open.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.utility.JSONSharedPreferences;
import com.renrenor.batamciti.utility.RangeSeekBar;
import com.renrenor.batamciti.utility.RangeSeekBar.OnRangeSeekBarChangeListener;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleFiltersActivity extends SherlockFragmentActivity implements LocationListener {

	public static boolean PRICE_RANGE_DONE = false;
	
	/**
	 * Holds the application context from onCreate so that the static updatePriceRange can read the
	 * stored currency preference.
	 */
	private static Context context;
	/**
	 * Each template's %d is filled with System.currentTimeMillis() in loadData, so no two requests
	 * use the same URL.
	 */
	private static String TRAVEL_PACKAGE_FILTER_URL = "http://www.travel-guide.example/svc2/sale_travel_package_filters/YOUR_API_KEY/%d";
	private static String HOTEL_FILTER_URL = "http://www.travel-guide.example/svc2/sale_hotel_filters/YOUR_API_KEY/%d";
	private static String GOLF_FILTER_URL = "http://www.travel-guide.example/svc2/sale_golf_filters/YOUR_API_KEY/%d";
	private static String WELLNESS_FILTER_URL = "http://www.travel-guide.example/svc2/sale_wellness_filters/YOUR_API_KEY/%d";
	private static String MORE_FILTER_URL = "http://www.travel-guide.example/svc2/sale_places_more_filters/YOUR_API_KEY/%d";
	
	/**
	 * Used for any type other than the five fixed ones; the type string fills %s and the timestamp
	 * fills %d.
	 */
	private static String CATEGORY_FILTER_URL = "http://www.travel-guide.example/svc2/place_filters/YOUR_API_KEY/%s/%d";
	
	private ActionBar mActionBar;
	/**
	 * The "data" object of the last successful response. It stays null until loading succeeds,
	 * which is why every click handler checks it before reading a key.
	 */
	private JSONObject mData;

	private String mType;
	/**
	 * Each Text/Value pair is a pair of parallel arrays from MultiSelectListActivity. The texts
	 * build the row label, and the values are sent back as the current selection and returned by
	 * Proceed.
	 */
	private String[] mAreasText;
	private String[] mAreasValue;
	private String[] mPlacesText;
	private String[] mPlacesValue;
	private String[] mFacilitiesText;
	private String[] mFacilitiesValue;
	/**
	 * Static so the static updatePriceRange can set it from the dialog. onCreate resets it to 0.
	 */
	private static int mMinPrice;
	private static int mMaxPrice;
	private String[] mStarRatingsText;
	private String[] mStarRatingsValue;
	/**
	 * Set by updateDistance from the distance dialog. Like the price bounds it is static and reset
	 * to 0 in onCreate.
	 */
	private static int mDistance;
	/**
	 * Set only when the distance dialog is opened with a fix, so Proceed returns 0 here until
	 * then.
	 */
	private float mLocationLat;
	private float mLocationLon;
	
	private TableRow rwAreaLabel;
	private TableRow rwAreaValue;
	private TableRow rwPlaceLabel;
	private TableRow rwPlaceValue;
	private TableRow rwFacilitiesLabel;
	private TableRow rwFacilitiesValue;
	private TableRow rwPriceRangeLabel;
	private TableRow rwPriceRangeValue;
	private TableRow rwStarRatingsLabel;
	private TableRow rwStarRatingsValue;
	private TableRow rwDistanceLabel;
	private TableRow rwDistanceValue;
	
	private TextView tvArea;
	private TextView tvPlace;
	private TextView tvFacilities;
	/**
	 * Static so updatePriceRange can relabel it. It points at the view of the last activity that
	 * ran onCreate.
	 */
	private static TextView tvPriceRange;
	private TextView tvStarRatings;
	private static TextView tvDistance;

	private Button btnProceed;
	
	private LocationManager _mLocationManager = null;
	/**
	 * The first fix received. onLocationChanged keeps it and ignores all later fixes.
	 */
	private Location _mLocation = null;
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this.getApplicationContext();
		
		// Window features must be requested before setContentView. This one enables the spinner
		// that loadData shows during the request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_salefilters);
		
		// The "type" extra picks the URL in loadData, which calls mType.equals, so callers must
		// supply it.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mType = extras.getString("type");

            // Actionbar
            mActionBar.setTitle("Filter");
        }
		
		rwAreaLabel = (TableRow) findViewById(R.id.rwAreaLabel);
		rwAreaValue = (TableRow) findViewById(R.id.rwAreaValue);
		rwPlaceLabel = (TableRow) findViewById(R.id.rwPlaceLabel);
		rwPlaceValue = (TableRow) findViewById(R.id.rwPlaceValue);
		rwFacilitiesLabel = (TableRow) findViewById(R.id.rwFacilitieLabel);
		rwFacilitiesValue = (TableRow) findViewById(R.id.rwFacilitiesValue);
		rwPriceRangeLabel = (TableRow) findViewById(R.id.rwPriceRangeLabel);
		rwPriceRangeValue = (TableRow) findViewById(R.id.rwPriceRangeValue);
		rwStarRatingsLabel = (TableRow) findViewById(R.id.rwStarRatingLabel);
		rwStarRatingsValue = (TableRow) findViewById(R.id.rwStarRatingValue);
		rwDistanceLabel = (TableRow) findViewById(R.id.rwDistanceLabel);
		rwDistanceValue = (TableRow) findViewById(R.id.rwDistanceValue);
		
		btnProceed = (Button) findViewById(R.id.btnProceed);
		
		tvArea = (TextView) findViewById(R.id.tvArea);
		// Opens the multi-select list with the raw "areas" JSON array and the current selection.
		// The reply comes back to onActivityResult under request code 101.
		tvArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without loaded data, or with an "areas" key that is missing or null, only a
				// toast is shown.
				if (mData != null && ! mData.isNull("areas")) {
					
					Intent i = new Intent(getApplicationContext(), MultiSelectListActivity.class);
					Bundle b = new Bundle();
					b.putString("title", getString(R.string.area_and_location));
					
					try {
						b.putString("data", mData.getJSONArray("areas").toString());
						// If getJSONArray throws, the list still opens with no "data" and no
						// "selected" extras.
						b.putStringArray("selected", mAreasValue);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					i.putExtras(b);
					startActivityForResult(i, 101);
					
				} else {
					
					Toast.makeText(getApplicationContext(), R.string.no_filters_found, Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		
		tvPlace = (TextView) findViewById(R.id.tvPlace);
		// Same flow as areas, using the "places" array and request code 102.
		tvPlace.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null && ! mData.isNull("places")) {
					
					Intent i = new Intent(getApplicationContext(), MultiSelectListActivity.class);
					Bundle b = new Bundle();
					b.putString("title", getString(R.string.places_to_stay));
					
					try {
						b.putString("data", mData.getJSONArray("places").toString());
						b.putStringArray("selected", mPlacesValue);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					i.putExtras(b);
					startActivityForResult(i, 102);
					
				} else {
					
					Toast.makeText(getApplicationContext(), R.string.no_filters_found, Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		
		tvFacilities = (TextView) findViewById(R.id.tvFacilities);
		// Same flow as areas, using the "facilities" array and request code 103.
		tvFacilities.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null && ! mData.isNull("facilities")) {
					
					Intent i = new Intent(getApplicationContext(), MultiSelectListActivity.class);
					Bundle b = new Bundle();
					b.putString("title", getString(R.string.facilities));
					
					try {
						b.putString("data", mData.getJSONArray("facilities").toString());
						b.putStringArray("selected", mFacilitiesValue);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					i.putExtras(b);
					startActivityForResult(i, 103);
					
				} else {
					
					Toast.makeText(getApplicationContext(), R.string.no_filters_found, Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		
		tvPriceRange = (TextView) findViewById(R.id.tvPriceRange);
		tvPriceRange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null && ! mData.isNull("price")) {
					// The bounds are taken to be in this currency. showPriceRangeDialog converts
					// them with the rate only when the stored currency differs.
					String currencyID = "SGD";
					
					try {
						JSONObject jdata = mData.getJSONObject("price");
						// The bounds arrive as strings. A non-numeric value throws
						// NumberFormatException, caught below like a JSONException.
						Float min = Float.valueOf(jdata.getString("min"));
						Float max = Float.valueOf(jdata.getString("max"));
						// "rate" is read from the top level of data, not from inside "price".
						// It keeps its fraction, so a rate of "1.35" reaches the dialog as 1.35.
						Float rate = Float.valueOf(mData.getString("rate"));

						// intValue truncates toward zero, so a min of "10.9" reaches the dialog as
						// 10.
						showPriceRangeDialog(currencyID, min.intValue(), max.intValue(), rate);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		
		tvStarRatings = (TextView) findViewById(R.id.tvStarRatings);
		// Same flow as areas, using the "stars" array and request code 105.
		tvStarRatings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null && ! mData.isNull("stars")) {
					
					Intent i = new Intent(getApplicationContext(), MultiSelectListActivity.class);
					Bundle b = new Bundle();
					b.putString("title", getString(R.string.star_rating));
					
					try {
						b.putString("data", mData.getJSONArray("stars").toString());
						b.putStringArray("selected", mStarRatingsValue);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					i.putExtras(b);
					startActivityForResult(i, 105);
					
				} else {
					
					Toast.makeText(getApplicationContext(), R.string.no_filters_found, Toast.LENGTH_SHORT).show();
					
				}
			}
			
		});
		
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		// The label keeps this text until the first fix; onLocationChanged then replaces it.
		tvDistance.setText(R.string.retrieve_location);
		// Before a fix has arrived, a click does nothing and shows no message.
		tvDistance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mData != null && ! mData.isNull("distance")) {

					try {
						if (_mLocation != null) {
							// The service's "distance" value is the largest distance offered, used
							// as the slider's upper bound.
							int distance = Integer.valueOf(mData.getString("distance"));

							// Each coordinate is converted from double to float through its string
							// form, so it keeps only float precision.
							mLocationLat = Float.valueOf(String.valueOf(_mLocation.getLatitude()));
							mLocationLon = Float.valueOf(String.valueOf(_mLocation.getLongitude()));

							showDistanceDialog(distance, mLocationLat, mLocationLon);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}
		});
		
		// Returns every selection to the caller. Arrays that were never chosen are null, and unset
		// numbers are 0.
		btnProceed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("areas", mAreasValue);
				intent.putExtra("places", mPlacesValue);
				intent.putExtra("facilities", mFacilitiesValue);
				intent.putExtra("price_min", mMinPrice);
				intent.putExtra("price_max", mMaxPrice);
				intent.putExtra("star_ratings", mStarRatingsValue);
				intent.putExtra("distance", mDistance);
				intent.putExtra("location_lat", mLocationLat);
				intent.putExtra("location_lon", mLocationLon);
				try {
					// If "rate" is missing, the JSONException is caught and the intent is returned
					// without a rate.
					intent.putExtra("rate", Float.valueOf(mData.getString("rate")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// These fields are static and outlive any one activity, so without this reset a previous
		// screen's price or distance would carry over.
		mMinPrice = 0;
		mMaxPrice = 0;
		mDistance = 0;
		
		// Called after the views and listeners are set up, because onSuccess makes rows visible
		// and the handlers read mData.
		loadData();

		// Acquire a reference to the system Location Manager
        _mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = _mLocationManager.getBestProvider(criteria, false);
        // Asks for updates at most every 60000 ms and 100 m. Passing false to getBestProvider may
        // return a disabled provider. onLocationChanged removes the listener after the first fix,
        // onDestroy when no fix came.
        _mLocationManager.requestLocationUpdates(provider, 60000, 100, this);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // EasyTracker pairs activityStart here with activityStop in onStop to track the screen's
        // visible time.
        EasyTracker.getInstance().activityStart(this); 
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this); 
    }

    @Override
    protected void onDestroy() {
        // Stops location updates when the screen closes before any fix arrived.
        _mLocationManager.removeUpdates(this);
        super.onDestroy();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the action bar shows only the up arrow.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item, including up, closes the screen without setResult, so the caller gets
		// RESULT_CANCELED.
		finish();
		return true;
	}
	
	/**
	 * Called from PriceRangeFragment's Done button. The bounds are stored before the preference is
	 * read, so a JSONException still keeps them but leaves the label unchanged. With min 1500 and
	 * max 25000 the label reads "From X 1,500 till X 25,000", where X is the stored currency id.
	 */
	public static void updatePriceRange(int min, int max) {
		try {
			mMinPrice = min;
			mMaxPrice = max;
			
			String currencyID = JSONSharedPreferences.loadJSONObject(context, MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY).getString("currency_id");
			
			// The pattern groups digits by thousands and shows at most two decimals, so whole
			// numbers print without a decimal point.
			DecimalFormat formatter = new DecimalFormat("###,###,###.##");
			tvPriceRange.setText(String.format("From %s %s till %s %s", currencyID, formatter.format(mMinPrice), currencyID, formatter.format(mMaxPrice)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from DistanceFragment's Done button. A max of 15 gives "Within 15 km from my
	 * position".
	 */
	public static void updateDistance(int max) {
		mDistance = max;
		
		DecimalFormat formatter = new DecimalFormat("###,###,###.##");
		tvDistance.setText(String.format("Within %s km from my position", formatter.format(mDistance)));
	}
	
	/**
	 * The request codes match the ones used in onCreate. A result other than RESULT_OK leaves the
	 * previous selection and label unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        if (resultCode == RESULT_OK) {
        	if (requestCode == 101) { // Area and Location
        		if (data != null) {
        			Bundle extras = data.getExtras();
        			if (extras != null) {
        				mAreasText = extras.getStringArray("text");
        				// The label joins the texts. For example ["North", "East"] becomes
        				// "[North, East]", and stripping the brackets leaves "North, East". The
        				// strip also removes any brackets inside an item's text. An empty or null
        				// text array resets the label to the prompt.
        				mAreasValue = extras.getStringArray("value");
        				
        				if (mAreasText != null && mAreasText.length != 0)
        					tvArea.setText(Arrays.toString(mAreasText).replace("[", "").replace("]", ""));
        				else
        					tvArea.setText(R.string.please_select);
        			}
        		}
        	} else if (requestCode == 102) { // Places to stay
        		if (data != null) {
        			Bundle extras = data.getExtras();
        			if (extras != null) {
        				mPlacesText = extras.getStringArray("text");
        				mPlacesValue = extras.getStringArray("value");
        				
        				if (mPlacesText != null && mPlacesText.length != 0)
        					tvPlace.setText(Arrays.toString(mPlacesText).replace("[", "").replace("]", ""));
        				else
        					tvPlace.setText(R.string.please_select);
        			}
        		}
        	} else if (requestCode == 103) { // Facilities
        		if (data != null) {
        			Bundle extras = data.getExtras();
        			if (extras != null) {
        				mFacilitiesText = extras.getStringArray("text");
        				mFacilitiesValue = extras.getStringArray("value");

        				if (mFacilitiesText != null && mFacilitiesText.length != 0)
        					tvFacilities.setText(Arrays.toString(mFacilitiesText).replace("[", "").replace("]", ""));
        				else
        					tvFacilities.setText(R.string.please_select);
        			}
        		}
        	} else if (requestCode == 105) { // Star ratings
        		if (data != null) {
        			Bundle extras = data.getExtras();
        			if (extras != null) {
        				mStarRatingsText = extras.getStringArray("text");
        				mStarRatingsValue = extras.getStringArray("value");
        				
        				if (mStarRatingsText != null && mStarRatingsText.length != 0)
        					tvStarRatings.setText(Arrays.toString(mStarRatingsText).replace("[", "").replace("]", ""));
        				else
        					tvStarRatings.setText(R.string.please_select);
        			}
        		}
        	}
        }
	}
	
	/**
	 * Picks the URL from mType and requests it once. A successful reply fills mData and makes
	 * visible the rows for every non-null filter key.
	 */
	private void loadData() {
		
		// Hidden again in onFinish.
		setSupportProgressBarIndeterminateVisibility(true);
		
		String url = "";
		if (mType.equals("travel package")) {
			url = String.format(TRAVEL_PACKAGE_FILTER_URL, System.currentTimeMillis());
		} else if (mType.equals("hotel")) {
			url = String.format(HOTEL_FILTER_URL, System.currentTimeMillis());
		} else if (mType.equals("golf")) {
			url = String.format(GOLF_FILTER_URL, System.currentTimeMillis());
		} else if (mType.equals("wellness")) {
			url = String.format(WELLNESS_FILTER_URL, System.currentTimeMillis());
		} else if (mType.equals("more")) {
			url = String.format(MORE_FILTER_URL, System.currentTimeMillis());
		} else {
			// Any type other than the five fixed ones is put into the URL path unchanged.
			url = String.format(CATEGORY_FILTER_URL, mType, System.currentTimeMillis());
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
		    public void onSuccess(String response) {
				
		        // A null body is treated like a network failure.
		        if (response == null) {
		        	Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
		        } else {

		        	try {

		        		JSONObject result = new JSONObject(response);

		        		// If "data" is missing, getJSONObject throws before the assignment, so
		        		// mData keeps its old value and no rows change.
		        		mData = result.getJSONObject("data");

		        		boolean hasFilter = false;
		        		if (! mData.isNull("areas")) {
		        			hasFilter = true;
		        			rwAreaLabel.setVisibility(View.VISIBLE);
		        			rwAreaValue.setVisibility(View.VISIBLE);
		        		}
		        		if (! mData.isNull("places")) {
		        			hasFilter = true;
		        			rwPlaceLabel.setVisibility(View.VISIBLE);
		        			rwPlaceValue.setVisibility(View.VISIBLE);
		        		}
		        		if (! mData.isNull("facilities")) {
		        			hasFilter = true;
		        			rwFacilitiesLabel.setVisibility(View.VISIBLE);
		        			rwFacilitiesValue.setVisibility(View.VISIBLE);
		        		}
		        		if (! mData.isNull("stars")) {
		        			hasFilter = true;
		        			rwStarRatingsLabel.setVisibility(View.VISIBLE);
		        			rwStarRatingsValue.setVisibility(View.VISIBLE);
		        		}
		        		if (! mData.isNull("price")) {
		        			hasFilter = true;
		        			rwPriceRangeLabel.setVisibility(View.VISIBLE);
		        			rwPriceRangeValue.setVisibility(View.VISIBLE);
		        		}
		        		if (! mData.isNull("distance")) {
		        			hasFilter = true;
		        			rwDistanceLabel.setVisibility(View.VISIBLE);
		        			rwDistanceValue.setVisibility(View.VISIBLE);
		        		}

		        		// Proceed becomes visible only if at least one of the six filter keys is
		        		// present.
		        		if (hasFilter) btnProceed.setVisibility(View.VISIBLE);

					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    }

		    @Override
		    public void onFailure(Throwable e, String response) {
		    	// After a failure mData stays null, so each filter click shows the no-filters
		    	// toast.
		    	Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
		    }

		    @Override
        	public void onFinish() {
		    	setSupportProgressBarIndeterminateVisibility(false);
        	}

		});
		
	}
	
	/**
	 * When the stored currency differs from currencyID, both bounds are multiplied by the rate and
	 * truncated. For example, min 100, max 500 and rate 2.5 give 250 and 1250. A product past
	 * Integer.MAX_VALUE is held at Integer.MAX_VALUE.
	 */
	void showPriceRangeDialog(String currencyID, int min, int max, float rate) {
		
		try {
			
			// The stored currency also labels the dialog, so the bounds are always shown in the
			// user's currency.
			String prefCurrencyID = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY).getString("currency_id");
			
			if (! prefCurrencyID.equals(currencyID)) {
				
				// Compound assignment multiplies in float and narrows back to int.
				min *= rate;
				max *= rate;
				
			}

			// Create and show the dialog.
			PriceRangeFragment newFragment = PriceRangeFragment.newInstance(prefCurrencyID, min, max);
			// Both dialogs use the tag "dialog".
			newFragment.show(getSupportFragmentManager(), "dialog");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//For Distance
	void showDistanceDialog(int max, float locationLat, float locationLon) {
		// Create and show the dialog.
		DistanceFragment newFragment = DistanceFragment.newInstance(max, locationLat, locationLon);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * The three provider callbacks are empty but required by LocationListener. Only
	 * onLocationChanged acts.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Keeps only the first fix and stops updates at once. The label changes from the retrieving
	 * text to the prompt, which marks the distance filter as ready.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		if (_mLocation == null) {
			// Remember it
			_mLocation = loc;
			
			// Remove location updates listener, no longer needed
			_mLocationManager.removeUpdates(this);
			tvDistance.setText(R.string.please_select);
		}
	}
	
	//For distance
	public static class DistanceFragment extends SherlockDialogFragment {
		/**
		 * Holds the slider's current upper value for the Done button. It starts at max.
		 */
		protected int newMax;

		/**
		 * The values travel in the arguments bundle, so onCreateDialog reads them from
		 * getArguments rather than from fields.
		 */
		static DistanceFragment newInstance(int max, float locationLat, float locationLon) {
			DistanceFragment frag = new DistanceFragment();
			Bundle args = new Bundle();
			args.putInt("max", max);
            args.putFloat("locationLat", locationLat);
            args.putFloat("locationLon", locationLon);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = null;
			try {
				
				int max = getArguments().getInt("max");
                float locationLat = getArguments().getFloat("locationLat");
                float locationLon = getArguments().getFloat("locationLon");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle("Distance")
						.setPositiveButton("Done",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Sends the latest slider value to the activity. Cancel
										// sends nothing, so the earlier distance and label stay.
										SaleFiltersActivity.updateDistance(newMax);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
				
				View v = getActivity().getLayoutInflater().inflate(R.layout.part_distance, null, false);
				final LinearLayout panel = (LinearLayout) v.findViewById(R.id.panelDistanceSlider);
                final TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);
				final TextView tvDistance = (TextView)v.findViewById(R.id.tvDistance);

                // Only a positive latitude is printed; a latitude of 0 or below, such as -1.2,
                // shows the unknown text.
                if (locationLat > 0) {
                    tvLocation.setText(String.format("%f, %f", locationLat, locationLon));
                } else {
                    tvLocation.setText(R.string.unknown);
                }

				final DecimalFormat formatter = new DecimalFormat("###,###,###.##");

				newMax = max;

				tvDistance.setText(formatter.format(newMax));

				// The slider runs from 0 to the service maximum; a max of 50 gives a range of 0 to
				// 50.
				final RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, max, getActivity());
				seekBar.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

						// The lower thumb is forced back to 0 on every change, so only the upper
						// bound counts.
						tvDistance.setText(formatter.format(maxValue));

						// only the upper bound is adjustable
						seekBar.setSelectedMinValue(0);

					    // handle changed range values
						newMax = maxValue;
					}
				});

				panel.addView(seekBar);
				builder.setView(v);
				// Any exception while building the view leaves dialog null, and that null is what
				// is returned.
				dialog = builder.create();
			} catch (Exception e) {

			}
			return dialog;
		}
	}
	
	/**
	 * Same pattern as DistanceFragment, but both thumbs move and Done passes both bounds to
	 * updatePriceRange.
	 */
	public static class PriceRangeFragment extends SherlockDialogFragment {
		/**
		 * Start at the passed bounds, so pressing Done without moving the slider returns the full
		 * range.
		 */
		protected int newMin;
		protected int newMax;
		
		static PriceRangeFragment newInstance(String currencyid, int min, int max) {
			PriceRangeFragment frag = new PriceRangeFragment();
			Bundle args = new Bundle();
			args.putString("currency_id", currencyid);
			args.putInt("min", min);
			args.putInt("max", max);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = null;
			try {
				
				String currencyid = getArguments().getString("currency_id");
				int min = getArguments().getInt("min");
				int max = getArguments().getInt("max");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle("Price Range")
						.setPositiveButton("Done",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										SaleFiltersActivity.updatePriceRange(newMin, newMax);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.part_pricerange, null, false);
				final LinearLayout panel = (LinearLayout) v.findViewById(R.id.panelPriceRangeSlider);
				final TextView tvPriceMinCurrency = (TextView) v.findViewById(R.id.tvPriceMinCurrency);
				final TextView tvPriceMin = (TextView) v.findViewById(R.id.tvPriceMin);
				final TextView tvPriceMaxCurrency = (TextView) v.findViewById(R.id.tvPriceMaxCurrency);
				final TextView tvPriceMax = (TextView) v.findViewById(R.id.tvPriceMax);

				final DecimalFormat formatter = new DecimalFormat("###,###,###.##");

				newMin = min;
				newMax = max;

				tvPriceMinCurrency.setText(String.format("%s", currencyid));
				tvPriceMaxCurrency.setText(String.format("%s", currencyid));

				tvPriceMin.setText(formatter.format(newMin));
				tvPriceMax.setText(formatter.format(newMax));

				// The slider spans exactly the converted bounds; for example 250 to 1250 after a
				// rate of 2.5.
				RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(min, max, getActivity());
				seekBar.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

						// Both labels and both fields follow every drag, so Done sends the last
						// position shown.
						tvPriceMin.setText(formatter.format(minValue));
						tvPriceMax.setText(formatter.format(maxValue));

					    // handle changed range values
						newMin = minValue;
						newMax = maxValue;
					}
				});

				// The seek bar is built in code and added to the panel inflated from
				// part_pricerange.
				panel.addView(seekBar);
				builder.setView(v);
				dialog = builder.create();
			} catch (Exception e) {

			}
			return dialog;
		}
	}
	
}
