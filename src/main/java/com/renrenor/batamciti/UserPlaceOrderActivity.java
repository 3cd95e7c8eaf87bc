/*
 * Shows one place booking fetched from the order web service, and lets the user pay for it,
 * request its cancellation, open the place, view guests or send the order details. onCreate reads
 * the order summary from the intent, adds a hidden menu fragment, binds every view and then calls
 * loadData. loadData reads the stored user id and access key and requests the order. On success it
 * parses the reply into mData and calls renderLayout, which fills the screen from that model.
 * mData is the shared state that the pay, cancel and send actions and the payment result handler
 * read, and it stays null until a reply has been parsed. A successful payment result leads on to
 * the confirmation screen.
 */
package com.renrenor.batamciti;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.renrenor.batamciti.model.OrderItemShortModel;
import com.renrenor.batamciti.model.OrderPaxModel;
import com.renrenor.batamciti.model.OrderPlaceModel;
import com.renrenor.batamciti.model.OrderShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPlaceOrderActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;
	private TableLayout tbLayout;
	private TextView tvOrderNo, tvOrderName, tvCheckinTimeLabel, tvCheckinTime, tvCheckinDateLabel, tvCheckinDate, tvCheckoutDate, tvGrandTotal, tvSubtotal, tvTax, labelTax, tvPayment, tvPaymentMode; 
	private TextView tvBuyerName, tvBuyerEmail, tvBuyerMobile, tvBuyerPassportCountry, tvSpecialRequest, tvPayAmount, tvPayDueDate, tvBookingConditions;
	/**
	 * Order summary passed in as the "shortdata" parcelable; its ID is the order id placed in the
	 * request URL.
	 */
	private OrderShortModel mShortData;
	private ImageView imgPhoto;
	/**
	 * Full order parsed from the last successful reply; null before that, and replaced on each
	 * successful reply.
	 */
	private OrderPlaceModel mData;
	private TextView tvStatus;
	private FragmentManager fmanager;
	/**
	 * Headless fragment whose only job is to add the "send" action to the action bar; hiding or
	 * showing it hides or shows that action.
	 */
	private Fragment mFragmentSend;	
	private View separatorSubtotal;
	private TextView tvCheckoutDateLabel;
	private LinearLayout panelOrderItems, panelOrderPaxs;
	private View separatorOrderPaxs;
	private TableRow headerOrderPaxs;
	private TextView tvOrderPaxs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the progress spinner used by
		// ShowProgressBar is not available.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
				
		setContentView(R.layout.activity_placeorderdetail);        
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mShortData = extras.getParcelable("shortdata");
			mActionBar.setTitle(mShortData.getName());
		}
		
		// After a recreation the fragment manager restores the old fragment under the "fsend" tag,
		// so looking it up first keeps a second one from being added.
		fmanager = getSupportFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();
		mFragmentSend = fmanager.findFragmentByTag("fsend");
		if (mFragmentSend == null) {
			mFragmentSend = new MenuSendFragment();
			ft.add(mFragmentSend, "fsend");
		}
		// Starts hidden so "send" is not offered until the order status is known.
		ft.hide(mFragmentSend);
		ft.commit();
		
    	tbLayout = (TableLayout) findViewById(R.id.tbLayout);
    	imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
    	tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
    	tvOrderName = (TextView) findViewById(R.id.tvOrderName);
    	tvCheckinDateLabel = (TextView) findViewById(R.id.tvCheckinDateLabel);
		tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
		tvCheckinTimeLabel = (TextView) findViewById(R.id.tvCheckinTimeLabel);
    	tvCheckinTime = (TextView) findViewById(R.id.tvCheckinTime);
    	tvCheckoutDateLabel = (TextView) findViewById(R.id.tvCheckoutDateLabel);
		tvCheckoutDate = (TextView) findViewById(R.id.tvCheckoutDate);
    	tvBuyerName = (TextView) findViewById(R.id.tvBuyerName);
    	tvBuyerEmail = (TextView) findViewById(R.id.tvBuyerEmail);
    	tvBuyerMobile = (TextView) findViewById(R.id.tvBuyerMobile);
    	tvBuyerPassportCountry = (TextView) findViewById(R.id.tvBuyerPassportCountry);
    	tvSpecialRequest = (TextView) findViewById(R.id.tvSpecialRequest);
    	tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);
    	panelCheckoutDate = (RelativeLayout) findViewById(R.id.panelCheckoutDate);
    	panelCheckinTime = (RelativeLayout) findViewById(R.id.panelCheckinTime);
    	separatorSubtotal = findViewById(R.id.separatorSubtotal);
    	panelSubtotal = (RelativeLayout) findViewById(R.id.panelSubtotal);
    	tvSubtotal = (TextView) findViewById(R.id.tvSubtotal);
    	panelTax = (RelativeLayout) findViewById(R.id.panelTax);
    	tvTax = (TextView) findViewById(R.id.tvTax);
    	labelTax = (TextView) findViewById(R.id.labelTax);
        tvGrandTotal = (TextView) findViewById(R.id.tvGrandTotal);
    	panelPayment = (RelativeLayout) findViewById(R.id.panelPayment);
    	panelPaymentMode = (RelativeLayout) findViewById(R.id.panelPaymentMode);
        tvPayment = (TextView) findViewById(R.id.tvPayment);
        tvPaymentMode = (TextView) findViewById(R.id.tvPaymentMode);
        tvStatus = (TextView) findViewById(R.id.tvStatus); 
        tvOrderPaxs = (TextView) findViewById(R.id.tvOrderPaxs);
        headerOrderPaxs = (TableRow) findViewById(R.id.headerOrderPaxs);
        separatorOrderPaxs = findViewById(R.id.separatorOrderPaxs);
        panelOrderItems = (LinearLayout) findViewById(R.id.panelOrderItems);
        panelOrderPaxs = (LinearLayout) findViewById(R.id.panelOrderPaxs);
        bgPay = (LinearLayout) findViewById(R.id.bgPay);
        panelPay = (RelativeLayout) findViewById(R.id.panelPay);
        tvPayAmount = (TextView) findViewById(R.id.tvPayAmount);
        tvPayDueDate = (TextView) findViewById(R.id.tvPayDueDate);
        btnPay = (Button) findViewById(R.id.btnPay);
        btnPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPaymentPage();
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestCancel();
			}
		});

        // Runs last because the reply handler renders into the views bound above.
        loadData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees each visible period of
		// this screen.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// back from a payment made here (and its confirmation): no booking screen waits for the flag
		MainActivity.ORDER_COMPLETED = false;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment's item has the title "send"; every other item, including the home/up
		// button, closes the screen.
		if (item.getTitle() == "send") {
			send();
		} else {
	        finish();
		}
        return true;
	}
	
	/**
	 * Returns the default display's width in pixels, using getSize on API 13 and newer and the
	 * older getWidth below that.
	 */
	private int getDisplayWidth() {
		Point size = new Point();
		int x;
		WindowManager w = getWindowManager();
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)  {
		    w.getDefaultDisplay().getSize(size);
		    x = size.x;
		} else {
		    Display d = w.getDefaultDisplay(); 
		  	x = d.getWidth(); 
		}
		
		return x;
	}
	
	private void updateFragmentVisibility() {
		// A reply that comes after the user left finds the fragment gone with the destroyed screen;
		// one that comes while the screen is stopped (its state saved) still sets the action.
		if (!mFragmentSend.isAdded()) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The "send" action is offered only for the exact status codes "A" and "P", the same codes
		// for which renderButton offers cancel instead of pay.
		if (mData.getStatus().equals("A") || (mData.getStatus().equals("P"))) { 
	    	ft.show(mFragmentSend);
		} else {
			ft.hide(mFragmentSend);			
		}
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * The cancel screen gets the order id and the "place" order type; it is reached only through
	 * btnCancel, which renderButton shows for "A" and "P" orders.
	 */
	private void requestCancel() {
		Intent i = new Intent(this, RequestCancelActivity.class);
		i.putExtra("orderid", mData.getID());
		i.putExtra("ordertype", "place");
		startActivity(i);
	}
	
	private void send() {
    	// Does nothing until an order has been loaded.
    	if (mData != null) {
			Intent i = new Intent(this, SendOrderDetailActivity.class);
			i.putExtra("orderid", mData.getID());
			i.putExtra("ordertype", "place");
			startActivity(i);
    	}
	}

    /**
     * Loads credentials from the stored user JSON. If a key is missing, the JSONException is only
     * logged, and the request still goes out with userid 0 and a null key, which String.format
     * writes as "null".
     */
    private void loadData() {
		long userid = 0;
		String accesskey = null;
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			userid = juser.getLong("id");
			accesskey = juser.getString("access_key");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	// Paired with HideProgressBar in onFinish, which the client calls after either onSuccess
    	// or onFailure.
    	ShowProgressBar();
    	
    	// Fills API_URL in order: access key, user id, the order id from the intent, then the
    	// current time in milliseconds, so each request URL is different.
    	String url = String.format(API_URL, accesskey, userid, mShortData.getID(), System.currentTimeMillis());
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.get(url, new AsyncHttpResponseHandler() {
    		
    		@Override
			public void onSuccess(String response) {
				// A null body is reported like a network failure, and nothing is rendered.
				if (response == null) {
    				Toast.makeText(getBaseContext(), R.string.error_network_problem,
    						Toast.LENGTH_SHORT).show();
    			} else {
    				try {
						JSONObject result = new JSONObject(response);
    					// A JSONException thrown while building the model or while rendering it
    					// ends in the parsing-error toast; the screen may then be only partly
    					// filled.
    					mData = new OrderPlaceModel(result);
    					renderLayout();
    				} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
    			}        				
			}
    		
			@Override
			public void onFailure(Throwable e, String response) {
    			Toast.makeText(getApplicationContext(), R.string.error_network_problem,
    					Toast.LENGTH_SHORT).show();        				
			}	
			
			@Override
			public void onFinish() {
				HideProgressBar();
			}
			
    	});
    }
    
    // MARK : start render layout
    
    private void renderLayout() {
		// Order matters only for the last step: renderBottomMargin appends a new view to tbLayout
		// each time it runs.
		updateFragmentVisibility();
		renderGeneral();
		renderButton();
		renderBottomMargin();
	}
    private RelativeLayout panelCheckinTime;
	private RelativeLayout panelSubtotal;
	private RelativeLayout panelTax;
	private RelativeLayout panelCheckoutDate;
	private RelativeLayout panelPayment;
	private RelativeLayout panelPaymentMode;
	private LinearLayout bgPay;
	private RelativeLayout panelPay;
	private Button btnPay;
	private Button btnCancel;		
	
    /**
     * Fills every static field from mData and inflates one row per order item and one row per
     * guest into their panels.
     */
    private void renderGeneral() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        AQuery aq = new AQuery(this);		
		// Screens at least 600 px wide get the photo from getPhotoS, narrower ones the one from
		// getPhotoT. AQuery is asked to cache it in memory and on file, with no target width, and
		// no_photo as the fallback.
		if (getDisplayWidth() >= 600) {
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);			
		} else {                			
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);			
		}
        
        // Tapping the photo opens the place screen with the place summary taken from the order.
        imgPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserPlaceOrderActivity.this, PlaceActivity.class);
        		i.putExtra("shortdata", mData.getPlace());
        		startActivity(i);
			}
		});
        
		tvOrderNo.setText(String.format(getString(R.string.order_no_), mData.getID()));
		tvOrderName.setText(mData.getName());
		// A custom label replaces the layout's default only when it is non-empty, and the same
		// holds for the check-in time and check-out labels.
		if ((mData.getBookingCheckinDateLabel() != null) && (mData.getBookingCheckinDateLabel().length() > 0)) {
			tvCheckinDateLabel.setText(mData.getBookingCheckinDateLabel());
		}
		tvCheckinDate.setText(Helper.getFormattedDateFromShortDateString(mData.getCheckinDate()));
		if (mData.getCheckinTime() != null) {
			if ((mData.getBookingCheckinTimeLabel() != null) && (mData.getBookingCheckinTimeLabel().length() > 0)) {
				tvCheckinTimeLabel.setText(mData.getBookingCheckinTimeLabel());
			}
			// Takes characters 11 to 15 of the stored check-in time. For a value laid out as
			// yyyy-MM-dd HH:mm:ss this is the HH:mm part, so 10:45 shows as "10:45 LOCAL TIME". A
			// string shorter than 16 characters throws.
			String strtime = String.format("%s LOCAL TIME", mData.getCheckinTime().substring(11, 16));
			tvCheckinTime.setText(strtime);
		} else {
			panelCheckinTime.setVisibility(View.GONE);
		}
		// The check-out row appears only when a check-out date exists and differs from the
		// check-in date; a same-day booking shows the check-in date alone.
		if ((mData.getCheckoutDate() != null) && (!mData.getCheckoutDate().equals(mData.getCheckinDate()))) {
			if ((mData.getBookingCheckoutDateLabel() != null) && (mData.getBookingCheckoutDateLabel().length() > 0)) {
				tvCheckoutDateLabel.setText(mData.getBookingCheckoutDateLabel());
			}
			tvCheckoutDate.setText(Helper.getFormattedDateFromShortDateString(mData.getCheckoutDate()));
		} else {
			panelCheckoutDate.setVisibility(View.GONE);
		}
		tvBuyerName.setText(mData.getBuyerName());
		tvBuyerEmail.setText(String.format("E. %s", mData.getBuyerEmail()));
		tvBuyerMobile.setText(String.format("P. %s", mData.getBuyerMobile()));
		// Visibility depends on the country ID being present, but the text shows the country name.
		if ((mData.getBuyerPassportCountryID() != null) && (mData.getBuyerPassportCountryID().length() > 0)) {		
			tvBuyerPassportCountry.setText(String.format("P. Country %s", mData.getBuyerPassportCountryName()));
			tvBuyerPassportCountry.setVisibility(View.VISIBLE);
		} else {
			tvBuyerPassportCountry.setVisibility(View.GONE);
		}
		if ((mData.getSpecialRequest() == null) || (mData.getSpecialRequest().length() == 0)) {
			tvSpecialRequest.setText(R.string.none);
		} else {
			tvSpecialRequest.setText(mData.getSpecialRequest());
		}
		
		tvBookingConditions.setText(mData.getBookingTerms());
		// Inflating with panelOrderItems as root attaches the new row and returns the panel
		// itself, so each row is reached by index. Counting starts at 1 because the code expects
		// one child already in the panel; the n-th item row then sits at index n.
		int i = 1;
		for (OrderItemShortModel itemdata : mData.getItems()) {
			ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.part_order_orderitemview, panelOrderItems);

			LinearLayout layoutitem1 = (LinearLayout) vg.getChildAt(i);
			TextView tvitemname = (TextView) layoutitem1.getChildAt(0);
			tvitemname.setText(itemdata.getItemName());
			RelativeLayout layoutitem2 = (RelativeLayout) layoutitem1.getChildAt(1);
			TextView tvitempriceqty = (TextView) layoutitem2.getChildAt(0);
			TextView tvitempriceamount = (TextView) layoutitem2.getChildAt(1);			
			// Example: qty 2, price "10", duration 3 and label L give "2 x 10 (x3 L)". With
			// duration 1 it becomes "2 x 10 (1 L)", or just "2 x 10" when there is no label.
			if (itemdata.getDuration() > 1) {
				if ((mData.getDurationLabel() != null) && (mData.getDurationLabel().length() > 0)) {
					tvitempriceqty.setText(String.format("%d x %s (x%d %s)", itemdata.getQty(), itemdata.getFPrice(), itemdata.getDuration(), mData.getDurationLabel()));	
				} else {
					tvitempriceqty.setText(String.format("%d x %s (x%d)", itemdata.getQty(), itemdata.getFPrice(), itemdata.getDuration()));
				}
			} else {
				if ((mData.getDurationLabel() != null) && (mData.getDurationLabel().length() > 0)) {
					tvitempriceqty.setText(String.format("%d x %s (%d %s)", itemdata.getQty(), itemdata.getFPrice(), itemdata.getDuration(), mData.getDurationLabel()));
				} else {
					tvitempriceqty.setText(String.format("%d x %s", itemdata.getQty(), itemdata.getFPrice()));
				}
			}
			tvitempriceamount.setText(itemdata.getFPriceAmount());
			i++;
		}

		// A positive combined tax-and-service amount shows the subtotal and a breakdown row. Tax 0
		// labels the row as a service fee, service fee 0 labels it as the place category's tax,
		// and otherwise the row shows the combined amount. Each branch overwrites the tax text set
		// just above.
		if (mData.getTaxServiceAmount() > 0) {
        	tvSubtotal.setText(mData.getFPriceAmount());
        	tvTax.setText(mData.getFTaxAmount());

        	if (mData.getTaxAmount() == 0) {
        		labelTax.setText(R.string.service_fee);
        		tvTax.setText(mData.getFServiceFeeAmount());
        	} else if (mData.getServiceFeeAmount() == 0) {
        		labelTax.setText(String.format("%s's Tax", mData.getPlace().getCategoryName()));
        		tvTax.setText(mData.getFTaxAmount());	        		
        	} else {
        		labelTax.setText(String.format("%s's Tax & Service Fees", mData.getPlace().getCategoryName()));
        		tvTax.setText(mData.getFTaxServiceAmount());
        	}
		} else {
			separatorSubtotal.setVisibility(View.GONE);
        	panelSubtotal.setVisibility(View.GONE);
        	panelTax.setVisibility(View.GONE);
		}
        tvGrandTotal.setText(mData.getFTotalAmount());
        // Payment mode and paid amount appear only when the paid flag is exactly 1.
        if (mData.getIsPaid() == 1) {
            tvPaymentMode.setText(mData.getPaymentMode());
            tvPayment.setText(mData.getFPaymentAmount());
        } else {
	    	panelPaymentMode.setVisibility(View.GONE);
	    	panelPayment.setVisibility(View.GONE);        	
        }
        // Status codes are matched ignoring case here. A code other than A, D, X or P leaves the
        // status text as the layout defines it.
        if (mData.getStatus().equalsIgnoreCase("A")) {
        	tvStatus.setText(R.string.confirmed);
        } else if (mData.getStatus().equalsIgnoreCase("D")) {
        	tvStatus.setText(R.string.incomplete);
        } else if (mData.getStatus().equalsIgnoreCase("X")) {
        	tvStatus.setText(R.string.cancelled);
        } else if (mData.getStatus().equalsIgnoreCase("P")) {
        	tvStatus.setText(R.string.waiting_for_confirmation);
        }
        
        // Paxs
        if ((mData.getPaxs() != null) && (mData.getPaxs().length > 0)) {
	        // The header shows the guest count taken from the array length.
	        tvOrderPaxs.setText(String.format(getString(R.string.paxs_, mData.getPaxs().length)));		
	        // y serves as both the child index and the displayed number. As with the items, one
	        // child is expected to already be in the panel, so the first guest becomes "1. name"
	        // at index 1.
	        int y = 1;
	        // Declared final so each row's click listener opens the viewer with its own guest.
	        for (final OrderPaxModel paxdata : mData.getPaxs()) {
				ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.part_order_orderpaxview, panelOrderPaxs);
				TextView tvpax = (TextView) vg.getChildAt(y);
				tvpax.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {
	                	Intent i = new Intent(UserPlaceOrderActivity.this, PaxViewActivity.class);
	                	i.putExtra("data", paxdata);
	                	startActivity(i);
	                }
	            });
				tvpax.setText(String.format("%d. %s", y, paxdata.getName()));
	        	y++;
	        }	        
        } else {
        	headerOrderPaxs.setVisibility(View.GONE);
        	separatorOrderPaxs.setVisibility(View.GONE);
        	panelOrderPaxs.setVisibility(View.GONE);
        }
	}

	private void renderButton() {
		// A cancelled order ("X") never shows the pay panel.
		if (!mData.getStatus().equals("X")) {
			// The current time is passed through Helper's format and parse pair, and the resulting
			// value is what gets compared with the check-in date.
			String strCurrentDate = Helper.getFormattedDateFromDate(new Date(System.currentTimeMillis()));
			final Date currentDate = Helper.getDateFromFormattedDate(strCurrentDate);
			final Date checkinDate = Helper.getDateFromShortDateString(mData.getCheckinDate());
			final String checkinDateStr = Helper.getFormattedDateFromShortDateString(mData.getCheckinDate());
			// Once today is after the check-in date, the pay panel is hidden. Up to and including
			// that date it shows the total, with the check-in date as the due date.
			if (currentDate.after(checkinDate)) {
				bgPay.setVisibility(View.GONE);
    	    	panelPay.setVisibility(View.GONE);			
			} else {
				bgPay.setVisibility(View.VISIBLE);
				panelPay.setVisibility(View.VISIBLE);
				tvPayAmount.setText(mData.getFTotalAmount());
				tvPayDueDate.setText(checkinDateStr);
				// "A" and "P" orders get the cancel button; any other non-cancelled status, such
				// as "D", gets the pay button.
				if (mData.getStatus().equals("A") || (mData.getStatus().equals("P"))) { 
					btnPay.setVisibility(View.GONE);
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					btnPay.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.GONE);
				}
			}
		} else {
			bgPay.setVisibility(View.GONE);
	    	panelPay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Request code that onActivityResult matches to recognise the payment screen's result.
	 */
	private static final int PAYMENT_TAG = 100;
	/**
	 * Placeholders in order: access key, user id, order id, timestamp in milliseconds.
	 */
	private static String API_URL = "https://www.cityguide.example/svc2/user_order_place/YOUR_API_KEY/%s/%d/%d/%d";
	/**
	 * Placeholders in order: access key, user id as a string, order id, timestamp in milliseconds.
	 */
	private static String API_PAYMENT_URL = "https://www.cityguide.example/svc2/order_place_payment/YOUR_API_KEY/%s/%s/%d/%d";
	
	/**
	 * An empty stored user object sends the user to the login screen with a session-expiry toast.
	 * Otherwise the payment web view is opened for a result. A missing id or access_key throws
	 * here; the exception is only logged and nothing opens.
	 */
	private void showPaymentPage() {
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
    		if (juser.length() == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(
    				getApplicationContext(),
    				getString(R.string.error_account_session_expiry),
    				Toast.LENGTH_SHORT).show();
    		} else {
        		// Read as a string here, unlike loadData's getLong, which is why the payment URL
        		// uses %s for the user id.
        		String userid = juser.getString("id");
        		String accesskey = juser.getString("access_key");  
        		
    			Intent i = new Intent(getApplicationContext(), PaymentWebViewActivity.class);
    			Bundle b = new Bundle();
    			b.putString("title", getString(R.string.payment));
    			b.putString("url", String.format(API_PAYMENT_URL, accesskey, userid, mData.getID(), System.currentTimeMillis()));
    			i.putExtras(b);
    			startActivityForResult(i, PAYMENT_TAG);
    		}
    	} catch (JSONException e1) {
    		e1.printStackTrace();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the payment screen does anything; a cancelled or failed payment
		// leaves this screen as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PAYMENT_TAG:
				Toast.makeText(getApplicationContext(),
            			getString(R.string.order_completed_desc),
            			Toast.LENGTH_LONG).show();	    	
				showOrderConfirmation();
				break;
			}
		}
	}

	private void showOrderConfirmation() {
		Intent intent = new Intent(getApplicationContext(), OrderConfirmationActivity.class);
		// CLEAR_TOP: if a confirmation screen is already in the task, the activities above it are
		// removed and that instance is reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			 
		intent.putExtra("orderno", mData.getID());
		intent.putExtra("type", "place");
		startActivity(intent);
	}
	
	/**
	 * Adds the bottom-margin layout as the last child of tbLayout.
	 */
	private void renderBottomMargin() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.part_bottom_margin, tbLayout, true);			
	}
    
    /**
     * Works only because onCreate requested the indeterminate progress feature before setting the
     * content view.
     */
    public void ShowProgressBar() {
    	setSupportProgressBarIndeterminateVisibility(true);	
    }

    public void HideProgressBar() {
    	setSupportProgressBarIndeterminateVisibility(false);	
    }
    
    /**
     * A static nested class, so the fragment manager can recreate it by itself. Its item's title
     * must stay "send" for onOptionsItemSelected to recognise it.
     */
    public static class MenuSendFragment extends SherlockFragment {

    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);

    		// Without this, the menu callback below is never invoked, and no "send" item appears.
    		setHasOptionsMenu(true);
    	}

    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    		menu.add("send")
    			.setIcon(R.drawable.ic_mail)
    			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    }
    
}
