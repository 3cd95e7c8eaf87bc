/*
 * Shows the full details of one place. onCreate takes a summary model and an optional hide-booking
 * flag from the intent extras and binds every view. It then calls loadData, which requests the
 * full record over HTTP using the summary's ID, a formatted sale date and the current time in
 * milliseconds. On success it builds a PlaceItemModel with the stored currency id, and
 * renderLayout fills the photo, prices, facilities, terms and booking panel. The progress spinner
 * is shown before the request and hidden when it finishes, whether it succeeded or failed.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.PlaceItemModel;
import com.renrenor.batamciti.model.PlaceItemShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceItemActivity extends SherlockActivity {

	/**
	 * Comes from the "hidebooking" extra and defaults to false; when true the sale panel stays
	 * hidden even if the place accepts booking.
	 */
	private boolean mHideBooking;
	/**
	 * The summary passed in by the caller; it supplies the action bar title and the ID used in the
	 * request URL.
	 */
	private PlaceItemShortModel mShortData;
	/**
	 * Null until a request succeeds; the render methods read it, so they run only from onSuccess.
	 */
	private PlaceItemModel mData;

	private ActionBar mActionBar;

	/**
	 * The placeholders are filled in order with the place ID, the sale date string and the current
	 * time in milliseconds; the timestamp makes every request URL different.
	 */
	private static String API_URL = "https://www.guide-service.example/svc2/place_item/YOUR_API_KEY/%d/%s/%d";

	private TableLayout tbLayout;
	private ImageView imgPhoto;
	private ImageView imgViewMore;
	private TextView tvPicCount;
	private TextView tvName;
	private TextView tvDescription;
	private View vwFacilities;
	private TextView hdFacilities;
	private TextView tvFacilities;
	private View vwBookingConditions;
	private TextView hdBookingConditions;
	private TextView tvBookingConditions;
	private TextView tvPriceWeekdayLabel; 
	private TextView tvPriceWeekdayValue;
	private TextView tvPriceWeekendLabel;
	private TextView tvPriceWeekendValue;
	private RelativeLayout panelPriceWeekday;
	private RelativeLayout panelPriceWeekend;
	private LinearLayout bgSale;
    private RelativeLayout panelSale;
    private TextView tvStartPrice;
    private TextView tvDiscountInfo;
    private Button btnBooking;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android rejects the request; it enables the spinner
		// that ShowProgressBar and HideProgressBar toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		//setup actionbar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_placeitem);

		// The extras carry the "shortdata" parcelable and, optionally, "hidebooking".
		Bundle extras = getIntent().getExtras();
		if (extras !=null) {
			mShortData=extras.getParcelable("shortdata");
            mActionBar.setTitle(mShortData.getName());
			if (extras.containsKey("hidebooking")) {
				mHideBooking = extras.getBoolean("hidebooking");	
			} else {
				mHideBooking = false;
			}
		}
		
		tbLayout = (TableLayout) findViewById(R.id.tbLayout);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView) findViewById(R.id.imgViewMore);
		tvPicCount = (TextView) findViewById(R.id.tvPicCount);
		tvName = (TextView) findViewById(R.id.tvName);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		vwFacilities = findViewById(R.id.vwFacilities);
        hdFacilities = (TextView) findViewById(R.id.hdFacilities);
		tvFacilities = (TextView) findViewById(R.id.tvFacilities);
		vwBookingConditions = findViewById(R.id.vwBookingConditions);
        hdBookingConditions = (TextView) findViewById(R.id.hdBookingConditions);
		tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);
		tvPriceWeekdayLabel = (TextView) findViewById(R.id.tvPriceWeekdayLabel);
		tvPriceWeekdayValue = (TextView) findViewById(R.id.tvPriceWeekdayValue);
		tvPriceWeekendLabel = (TextView) findViewById(R.id.tvPriceWeekendLabel);
		tvPriceWeekendValue = (TextView) findViewById(R.id.tvPriceWeekendValue);
		panelPriceWeekday = (RelativeLayout) findViewById(R.id.panelPriceWeekday);
		panelPriceWeekend = (RelativeLayout) findViewById(R.id.panelPriceWeekend);
		bgSale = (LinearLayout) findViewById(R.id.bgSale);
		panelSale = (RelativeLayout) findViewById(R.id.panelSale);
        tvStartPrice = (TextView) findViewById(R.id.tvStartPrice);
        tvDiscountInfo = (TextView) findViewById(R.id.tvDiscountInfo);
		btnBooking = (Button) findViewById(R.id.btnBooking);
		
		// Called only after every view field is bound, because the response callback renders into
		// those fields.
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
		// app icon on action bar
		finish();
		return true;
	}

    /**
     * Returns the default display width in pixels. From HONEYCOMB_MR2 (API 13) on it uses
     * Display.getSize, and on older systems the older getWidth; the lint suppression covers the
     * newer call behind the version check.
     */
    @SuppressLint({ "NewApi", "CutPasteId", "InlinedApi" })
	private int getDisplayWidth() {
		int width;
		Point size = new Point();
		WindowManager w = getWindowManager();  
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			w.getDefaultDisplay().getSize(size);
			width = size.x;
		}else{
			Display d = w.getDefaultDisplay();  
			width = d.getWidth();
		}
		return width;
	}

	/**
	 * Reads the stored currency JSON first; if that cannot be parsed, it returns before the
	 * spinner or the request, so the screen stays unfilled.
	 */
	private void loadData(){
		JSONObject jcurrency;
		try {
			jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ShowProgressBar();


        // Helper converts MainActivity.SALE_DATE into the text that fills the URL's %s slot.
        String saleDate = Helper.getFormattedPostDate2FromddMMMyyyy(MainActivity.SALE_DATE);

		// For a place with ID 42, the first slot reads "42", followed by the sale date and the
		// millisecond timestamp.
		String url = String.format(API_URL, mShortData.getID(), saleDate, System.currentTimeMillis());

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A null body is reported as a network problem and nothing is rendered.
				if (response == null) {
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jdata = new JSONObject(response);
						// The currency_id from preferences is passed into the model; a missing key
						// throws JSONException, which the catch below handles.
						mData = new PlaceItemModel(jdata, jcurrency.getString("currency_id"));
                        renderLayout();
					} catch (JSONException e) {
						// A malformed response is logged and told to the user; the screen stays
						// unrendered.
						e.printStackTrace();
						Toast.makeText(getBaseContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response){
				Toast.makeText(getApplicationContext(),R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Runs after either success or failure, so the spinner is cleared in both cases.
				HideProgressBar();
			}
		});
	}

	/**
	 * The general views are filled first, and then a bottom margin layout is appended to the
	 * table.
	 */
	private void renderLayout(){
        /*
         * Render data to layout
         */
        renderGeneral();
        renderBottomMargin();
    }

	private void renderGeneral(){
		AQuery aq = new AQuery(this);

		// check screen size
		if (getDisplayWidth()>=600)  aq.id(imgPhoto).image(mData.getPhotoS(),true,true,0,R.drawable.no_photo);			
		// resize to small photo
		else  aq.id(imgPhoto).image(mData.getPhotoT(),true,true,0,R.drawable.no_photo);			

		// add more photo logo
		if (mData.getGalleries().length>1){
			imgViewMore.setVisibility(View.VISIBLE);
			if (mData.getGalleries().length>9) {
				tvPicCount.setText(String.format("%d", mData.getGalleries().length));
			} else {
				tvPicCount.setText(String.format(" %d", mData.getGalleries().length));
			}
		} else {
			imgViewMore.setVisibility(View.GONE);
		}
		// The gallery array goes through the static MainActivity.CURRENT_GALLERIES field, not the
		// intent, so it is set just before startActivity.
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();
				Intent intent = new Intent(PlaceItemActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		});

		// Prices appear when either sale price is above zero. Equal prices, such as 100 and 100,
		// collapse to one "Price From" row; different prices, such as 100 and 120, show weekday
		// and weekend rows. When both are zero or less, both panels are hidden.
		if (mData.getSalePriceWeekday() > 0 || mData.getSalePriceWeekend() > 0) {
			if (mData.getSalePriceWeekday() == mData.getSalePriceWeekend()) {
				panelPriceWeekend.setVisibility(View.GONE);
				tvPriceWeekdayLabel.setText("Price From");
				tvPriceWeekdayValue.setText(mData.getFSalePriceWeekday());
			} else {
				panelPriceWeekend.setVisibility(View.VISIBLE);
				tvPriceWeekdayLabel.setText("Price (Weekday) From");
				tvPriceWeekendLabel.setText("Price (Weekend) From");
				tvPriceWeekdayValue.setText(mData.getFSalePriceWeekday());
				tvPriceWeekendValue.setText(mData.getFSalePriceWeekend());
			}
		} else {
			panelPriceWeekday.setVisibility(View.GONE);
			panelPriceWeekend.setVisibility(View.GONE);
		}

		tvName.setText(mData.getName());
		tvDescription.setText(mData.getDescription());
        
        // A null or empty facility array hides the divider, the header and the text together.
        if (mData.getFacilities()==null || mData.getFacilities().length==0) {
            vwFacilities.setVisibility(View.GONE);
            hdFacilities.setVisibility(View.GONE);
            tvFacilities.setVisibility(View.GONE);
        } else {
            StringBuilder strFacility= new StringBuilder();
            // Each facility becomes a "- name" line, and only the last one has no trailing
            // newline, so two items give "- Pool\n- Gym".
            for(int i=0; i<mData.getFacilities().length; i++) {
                if (i<mData.getFacilities().length-1){
                    strFacility.append(String.format("- %s\n", mData.getFacilities()[i].getName()));
                } else {
                    strFacility.append(String.format("- %s", mData.getFacilities()[i].getName()));
                }
            }
            tvFacilities.setText(strFacility);
        }
        
        // Null or empty booking terms hide the divider, the header and the text together.
        if (mData.getBookingTerms()==null || mData.getBookingTerms().isEmpty()) {
            vwBookingConditions.setVisibility(View.GONE);
            hdBookingConditions.setVisibility(View.GONE);
            tvBookingConditions.setVisibility(View.GONE);
        } else {
            tvBookingConditions.setText(mData.getBookingTerms());
        }

		int accept_booking=mData.getAcceptBooking();
		// The sale panel needs an accept flag of exactly 1, with booking not suppressed by the
		// caller.
		if (accept_booking==1 && !mHideBooking) {
			bgSale.setVisibility(View.VISIBLE);
			panelSale.setVisibility(View.VISIBLE);
			tvStartPrice.setText(String.format("From %s", mData.getFSalePrice()));
			tvDiscountInfo.setText(String.format("Save %s", mData.getFDiscountPercent()));		
			btnBooking.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// check if user already logged in.
						JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
						if (juser.length()==0) {
							// if user didn't login yet; redirect to Login Page
							Intent intent = new Intent(PlaceItemActivity.this, LoginActivity.class);
							startActivity(intent);
							Toast.makeText(PlaceItemActivity.this, getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
						} else {
							// prepare data for booking order
							Intent intent = new Intent(PlaceItemActivity.this, OrderPlaceActivity.class);
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});		
		} else {
			bgSale.setVisibility(View.GONE);
			panelSale.setVisibility(View.GONE);
		}
	}

	
	private void renderBottomMargin(){
		LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the margin layout is added as the last child of tbLayout; each
		// renderLayout call appends one more.
		li.inflate(R.layout.part_bottom_margin, tbLayout, true);
	}

	/**
	 * Works only because the indeterminate progress feature was requested in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
