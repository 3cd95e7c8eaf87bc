/*
 * Shows a travel package order for review, then submits it and hands off to payment. The order
 * comes from static fields on MainActivity. onCreate binds the views and calls renderLayoutData,
 * which inflates one row per item, additional service and passenger and works out the subtotal,
 * tax, service fee and grand total. Tapping a passenger row opens PaxEditActivity, and a
 * successful return redraws the rows through refreshPaxsView, which finds them by the numeric ids
 * set during rendering. confirm checks the saved session and passport numbers, posts the order
 * once and keeps the returned id in mOrderID. It then opens the payment page, and a successful
 * payment result leads to OrderConfirmationActivity.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputTravelPackageAdditionalServiceModel;
import com.renrenor.batamciti.model.InputTravelPackageItemModel;
import com.renrenor.batamciti.model.InputTravelPackageModel;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Review screen for one order; it also takes number picker callbacks, which write the chosen value
 * into a view found by id.
 */
public class OrderTravelPackagePaxActivity extends
		SherlockFragmentActivity implements NumberPickerDialogFragment.NumberPickerDialogHandler {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: 99 marks a
	 * passenger edit, 100 the payment page.
	 */
	private static final int EDIT_PAX_TAG = 99;
	private static final int PAYMENT_TAG = 100;
	
	private ActionBar mActionBar;
	/**
	 * The single %d receives System.currentTimeMillis() at post time, so each order request goes
	 * to a different URL.
	 */
	private static String API_ORDER_URL = "https://www.travelbooking.example/svc2/order_travel_package/%d";
	/**
	 * Filled in showPaymentPage in this order: access key, user id, order id, then the current
	 * time in milliseconds.
	 */
	private static String API_PAYMENT_URL =  "https://www.travelbooking.example/svc2/order_travel_package_payment/YOUR_PAYMENT_KEY/%s/%s/%d/%d";
	private TravelPackageModel mData;
	private InputTravelPackageModel mInputData;
	/**
	 * Zero means no order has been created on the server yet; after a successful order post it
	 * holds the returned id, and confirm then goes straight to payment instead of posting again.
	 */
	private long mOrderID = 0;
	/**
	 * Sent as order_mode; stays A unless onCreate finds the display wider than 600 pixels, in
	 * which case it becomes B.
	 */
	private String mOrderMode = "A";
	
	private ImageView imgPhoto;
	private TextView tvName;
	private TextView tvCheckinDate;
	private TextView tvExtNights;
	private TextView tvBuyerName;
	private TextView tvBuyerEmail;
	private TextView tvBuyerMobile;
	private TextView tvSpecialRequest;
	private TextView tvBookingConditions;
	private TextView tvSubtotal;
	private TextView labelTax;
	private TextView tvTax;
	private TextView tvGrandTotal;
	private TextView tvOrderPaxs;
	private TableRow headerOrderPaxs;
	private View separatorOrderPaxs;
	private RelativeLayout panelExtNights;
	private LinearLayout panelOrderItems;
	private LinearLayout panelOrderAdditionalServices;
	private LinearLayout panelOrderPaxs;
	private RelativeLayout panelTax;
	private RelativeLayout panelSubtotal;
	private Button btnConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Enable the indeterminate progress bar
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Both fields are dereferenced during rendering, so MainActivity must set them before this
		// screen starts; these are references to the shared objects, not copies.
		mData = MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE;
		mInputData = MainActivity.ORDER_INPUT_TRAVEL_PACKAGE;
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.review_order);
		
		// Content is set only after requestWindowFeature, since window features must be requested
		// before content is added, otherwise the request throws.
		setContentView(R.layout.activity_order_travel_package_pax);
		
		imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		tvName = (TextView)findViewById(R.id.tvName);
		tvCheckinDate = (TextView)findViewById(R.id.tvCheckinDate);
		tvExtNights = (TextView)findViewById(R.id.tvExtNights);
		tvBuyerName = (TextView)findViewById(R.id.tvBuyerName);
		tvBuyerEmail = (TextView)findViewById(R.id.tvBuyerEmail);
		tvBuyerMobile = (TextView)findViewById(R.id.tvBuyerMobile);
		tvSpecialRequest = (TextView)findViewById(R.id.tvSpecialRequest);
		tvBookingConditions = (TextView)findViewById(R.id.tvBookingConditions);
		tvSubtotal = (TextView)findViewById(R.id.tvSubtotal);
		labelTax = (TextView)findViewById(R.id.labelTax);
		tvTax = (TextView)findViewById(R.id.tvTax);
		tvGrandTotal = (TextView)findViewById(R.id.tvGrandTotal);
		tvOrderPaxs = (TextView)findViewById(R.id.tvOrderPaxs);
		headerOrderPaxs = (TableRow)findViewById(R.id.headerOrderPaxs);
		separatorOrderPaxs = findViewById(R.id.separatorOrderPaxs);
		panelExtNights = (RelativeLayout)findViewById(R.id.panelExtNights);
		panelOrderItems = (LinearLayout)findViewById(R.id.panelOrderItems);
		panelOrderAdditionalServices = (LinearLayout)findViewById(R.id.panelOrderAdditionalServices);
		panelOrderPaxs = (LinearLayout)findViewById(R.id.panelOrderPaxs);
		panelTax = (RelativeLayout)findViewById(R.id.panelTax);
		panelSubtotal = (RelativeLayout)findViewById(R.id.panelSubtotal);
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		
		btnConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				confirm();
			} });
		
		//Wide screens use order mode B
		if (getDisplayWidth() > 600) {
			mOrderMode = "B";
		}
		
		// Runs after all views are bound and the mode is chosen, because renderLayoutData writes
		// into the fields found above.
		renderLayoutData();
		
		//Hide the progress bar
		HideProgressBar();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop, so analytics tracks the span in which the activity
		// is started.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// ORDER_COMPLETED is a flag shared through MainActivity; when it is set, this review
		// screen closes itself as soon as it returns to the foreground.
		if (MainActivity.ORDER_COMPLETED) {
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item closes the screen; no menu items are added, so in practice this is the
		// Up button enabled in onCreate.
		finish();
		return true;
	}
	
	/**
	 * Fills the review from mData and mInputData. If the saved user JSON is empty, it opens
	 * LoginActivity and returns before filling any view; a JSONException while loading is only
	 * printed, and rendering continues.
	 */
	private void renderLayoutData() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		JSONObject juser;
		
		try {
			juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			
			//Check account session
			if (juser.length() == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		AQuery aq = new AQuery(this);
		aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
		tvName.setText(mData.getTitle());
		tvCheckinDate.setText(mInputData.getCheckinDate());
		
		// Zero extra nights hides the panel; 1 reads +1 Night, and 3 reads +3 Nights.
		if (mInputData.getExtNights() == 0) {
			panelExtNights.setVisibility(View.GONE);
		} else {
			if (mInputData.getExtNights() > 1)
				tvExtNights.setText(String.format("+%d Nights", mInputData.getExtNights()));
			else
				tvExtNights.setText(String.format("+%d Night", mInputData.getExtNights()));
		}
		tvBuyerName.setText(mInputData.getBuyerName());
		tvBuyerEmail.setText(String.format("E. %s", mInputData.getBuyerEmail()));
		tvBuyerMobile.setText(String.format("P. %s", mInputData.getBuyerMobile()));
		
		// A null or empty request shows the none string instead of a blank line.
		if (mInputData.getSpecialRequest() == null || mInputData.getSpecialRequest().length() == 0) {
			tvSpecialRequest.setText(R.string.none);
		} else {
			tvSpecialRequest.setText(mInputData.getSpecialRequest());
		}
		
		tvBookingConditions.setText(mData.getBookingTerms());
		
		// Float running total of every item and additional service amount; the tax and service fee
		// below are derived from it.
		float subTotal = 0;
        int i = 1;
        int j;
        for (final InputTravelPackageItemModel itemdata : mInputData.getItems()) {
        	// inflate with a root attaches the new row to panelOrderItems and returns the panel,
        	// not the row, so the row has to be picked out with getChildAt.
        	ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.part_order_orderitemview, panelOrderItems);
        	// i starts at 1 and grows by one per item, so the first row is expected at child index
        	// 1, after one child the panel already holds. In each row, child 0 is the name text
        	// and child 1 holds the quantity and amount texts.
        	LinearLayout layoutitem1 = (LinearLayout)vg.getChildAt(i);
    		TextView tvitemname = (TextView)layoutitem1.getChildAt(0);
    		tvitemname.setText(itemdata.getItemName());
    		
    		RelativeLayout layoutitem2 = (RelativeLayout)layoutitem1.getChildAt(1);
    		TextView tvitempriceqty = (TextView)layoutitem2.getChildAt(0);
    		TextView tvitempriceamount = (TextView)layoutitem2.getChildAt(1);
    		tvitempriceqty.setText(String.format("%d x %s", itemdata.getQty(), itemdata.getFPrice()));
    		tvitempriceamount.setText(itemdata.getFPriceAmount());
    		// Adds the numeric amount, not the formatted text shown beside it.
    		subTotal = subTotal + itemdata.getPriceAmount();
    		
    		i++;
		}
        
        if (mInputData.getAdditionalServices().size() > 0) {
        	// Counting starts at 2 here, so the first service row is read from child index 2 of
        	// panelOrderAdditionalServices, after two existing children.
        	j = 2;
        	for (final InputTravelPackageAdditionalServiceModel additionalservicedata : mInputData.getAdditionalServices()) {
        		ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.part_order_orderitemview, panelOrderAdditionalServices);
            	LinearLayout layoutitem1 = (LinearLayout)vg.getChildAt(j);
        		TextView tvitemname = (TextView)layoutitem1.getChildAt(0);
        		tvitemname.setText(additionalservicedata.getAdditionalServiceName());
        		
        		RelativeLayout layoutitem2 = (RelativeLayout)layoutitem1.getChildAt(1);
        		TextView tvitempriceqty = (TextView)layoutitem2.getChildAt(0);
        		TextView tvitempriceamount = (TextView)layoutitem2.getChildAt(1);
        		tvitempriceqty.setText(String.format("%d x %s", additionalservicedata.getQty(), additionalservicedata.getFPrice()));
        		tvitempriceamount.setText(additionalservicedata.getFPriceAmount());
        		subTotal = subTotal + additionalservicedata.getPriceAmount();
        		
        		j++;
    		}
        } else {
        	// With no services, the whole section is hidden and the subtotal covers items only.
        	panelOrderAdditionalServices.setVisibility(View.GONE);
        }
        
        // Both rates apply to the same subtotal. Example: subtotal 250, tax rate 0.1 and fee rate
        // 0.05 give tax 25, fee 12.5 and grand total 287.5.
        float tax = subTotal * mData.getTaxRate();
        float serviceFee = subTotal * mData.getServiceFeeRate();
        float grandTotal = subTotal + tax + serviceFee;
        
        // Groups thousands and shows at most two decimals, with no forced zeros: 287.5 prints as
        // 287.5, and 1234567.891 as 1,234,567.89.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        
        // Subtotal and one charge line appear only when some charge is added. The label says which
        // charge it is: service fee alone, tax alone, or both summed (25 + 12.5 shows 37.5). With
        // no charges, both panels are hidden and the grand total equals the subtotal.
        if (tax + serviceFee > 0) {
        	tvSubtotal.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(subTotal)));
        	if (tax == 0) {
        		labelTax.setText(R.string.service_fee);
        		tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(serviceFee)));
        	} else if (serviceFee == 0) {
        		labelTax.setText(R.string.tax);
        		tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(tax)));
        	} else {
        		labelTax.setText(R.string.tax_service_fee);
        		tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(tax + serviceFee)));
        	}
        } else {
        	panelTax.setVisibility(View.GONE);
        	panelSubtotal.setVisibility(View.GONE);
        }
        tvGrandTotal.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(grandTotal)));
        
        // A null or empty passenger list hides the header, separator and panel together.
        if (mInputData.getPaxs() != null && mInputData.getPaxs().size() > 0) {
        	tvOrderPaxs.setText(String.format(getString(R.string.paxs_, mInputData.getPaxs().size())));
 
        	j = 1;
            for (final InputPaxModel paxdata : mInputData.getPaxs()) {
            	// Final copy of the 1-based position for the click listener; the editor receives
            	// it as the 0-based index paxNo - 1.
            	final int paxNo = j;
            	
            	// As with items, inflate returns panelOrderPaxs, and with j starting at 1, the
            	// first passenger row is child 1.
            	ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.part_order_orderpaxview, panelOrderPaxs);
            	TextView tvpax = (TextView)vg.getChildAt(j);
            	//The position is used as id so refreshPaxsView can find the row again
            	tvpax.setId(j);
            	
            	tvpax.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			Intent i = new Intent(OrderTravelPackagePaxActivity.this, PaxEditActivity.class);
                        i.putExtra("ref", paxNo - 1);
                        i.putExtra("data", paxdata);
                        startActivityForResult(i, EDIT_PAX_TAG);
            		} });
            	
            	// A passenger without a name shows a prompt with the age group; once named, the
            	// row shows the name with the passport number in brackets.
            	if (paxdata.getName() == null || paxdata.getName().length() == 0) {
            		tvpax.setText(String.format("%d. Enter passport detail...  (%s)", j, paxdata.getAgeGroupDesc()));
            	} else {
            		tvpax.setText(String.format("%d. %s (%s)", j, paxdata.getName(), paxdata.getPassportNo()));
            	}
            	
            	j++;
    		}
        } else {
        	headerOrderPaxs.setVisibility(View.GONE);
        	separatorOrderPaxs.setVisibility(View.GONE);
        	panelOrderPaxs.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Validates and submits the order. It checks the session first, then the passport numbers,
	 * then whether an order already exists; a new order is posted only when all of these pass.
	 */
	private void confirm() {
		String userid = null;
		String accesskey = null;
		
		JSONObject juser;
		try {
			juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			
			//Check account session
			if (juser.length() == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			}
			
			userid = juser.getString("id");
			accesskey = juser.getString("access_key");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Any passenger with a null or empty passport number stops the confirm with a message, and
		// nothing is posted.
		for (InputPaxModel paxdata : mInputData.getPaxs()) {
			if (paxdata.getPassportNo() == null || paxdata.getPassportNo().length() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_incomplete_passport_details), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// An id from an earlier successful post means the server already holds this order, so a
		// repeat confirm goes straight to payment instead of creating a second order.
		if (mOrderID > 0) {
			showPaymentPage();
			return;
		}
		
		// The button is disabled and progress shown while the request runs; onFinish restores both
		// whether the post succeeds or fails.
		setSupportProgressBarIndeterminateVisibility(true);
		btnConfirm.setText(R.string.please_wait);
		btnConfirm.setEnabled(false);
		
		// Items, services and passengers are sent as parallel pipe-joined strings, where position
		// k in every field of a group belongs to the same entry. Example: items with ids 5 and 7
		// and quantities 2 and 1 give 5|7 and 2|1. An empty list joins to an empty string.
		ArrayList<String> arritemid = new ArrayList<String>();
	    ArrayList<String> arritemqty = new ArrayList<String>();
	    ArrayList<String> arritemprice = new ArrayList<String>();
	    for (final InputTravelPackageItemModel item : mInputData.getItems()) {
			arritemid.add(String.valueOf(item.getItemID()));
			arritemqty.add(String.valueOf(item.getQty()));
			arritemprice.add(String.valueOf(item.getPrice()));
		}
		final String stritemids = TextUtils.join("|", arritemid);
		final String stritemqtys = TextUtils.join("|", arritemqty);
		final String stritemprices = TextUtils.join("|", arritemprice);
	    
	    ArrayList<String> arradditionalserviceid = new ArrayList<String>();
	    ArrayList<String> arradditionalserviceqty = new ArrayList<String>();
	    ArrayList<String> arradditionalserviceprice = new ArrayList<String>();
	    for (final InputTravelPackageAdditionalServiceModel additionalservice : mInputData.getAdditionalServices()) {
			arradditionalserviceid.add(String.valueOf(additionalservice.getAdditionalServiceID()));
			arradditionalserviceqty.add(String.valueOf(additionalservice.getQty()));
			arradditionalserviceprice.add(String.valueOf(additionalservice.getPrice()));
		}
		final String stradditionalserviceids = TextUtils.join("|", arradditionalserviceid);
		final String stradditionalserviceqtys = TextUtils.join("|", arradditionalserviceqty);
		final String stradditionalserviceprices = TextUtils.join("|", arradditionalserviceprice);
	    
	    ArrayList<String> arrpaxname = new ArrayList<String>();
	    ArrayList<String> arrpaxpassportno = new ArrayList<String>();
	    ArrayList<String> arrpaxdob = new ArrayList<String>();
	    ArrayList<String> arrpaxgender = new ArrayList<String>();
	    ArrayList<String> arrpaxnationalityid = new ArrayList<String>();
	    ArrayList<String> arrpaxcountryissueid = new ArrayList<String>();
	    ArrayList<String> arrpaxpassportexpiry = new ArrayList<String>();
	    ArrayList<String> arrpaxitemid = new ArrayList<String>();
	    for (final InputPaxModel pax : mInputData.getPaxs()) {
			arrpaxname.add(pax.getName());
			arrpaxpassportno.add(pax.getPassportNo());
			// Date of birth and passport expiry pass through
			// Helper.getFormattedPostDate2FromddMMMyyyy before joining, as the check-in date does
			// below.
			arrpaxdob.add(String.valueOf(Helper.getFormattedPostDate2FromddMMMyyyy(pax.getDOB()))); 
			arrpaxgender.add(String.valueOf(pax.getGender()));
			arrpaxnationalityid.add(pax.getNationalityID());
			arrpaxcountryissueid.add(pax.getIssueCountryID());
			arrpaxpassportexpiry.add(String.valueOf(Helper.getFormattedPostDate2FromddMMMyyyy(pax.getPassportExpiry())));
			arrpaxitemid.add(String.valueOf(pax.getItemID()));
		}
		final String strpaxnames = TextUtils.join("|", arrpaxname);
		final String strpaxpassportnos = TextUtils.join("|", arrpaxpassportno);
		final String strpaxdobs = TextUtils.join("|", arrpaxdob);
		final String strpaxgenders = TextUtils.join("|", arrpaxgender);
		final String strpaxnationalityids = TextUtils.join("|", arrpaxnationalityid);
		final String strpaxcountryissueids = TextUtils.join("|", arrpaxcountryissueid);
		final String strpaxpassportexpirys = TextUtils.join("|", arrpaxpassportexpiry);
		final String strpaxitemids = TextUtils.join("|", arrpaxitemid);
		
		// userid and accesskey come from the saved user JSON read above; no order id is sent,
		// because this post creates it.
		RequestParams params = new RequestParams();
        params.put("userid", userid);
        params.put("token", MainActivity.API_TOKEN);
        params.put("accesskey", accesskey);
        params.put("travel_package_id", String.valueOf(mData.getID()));
        params.put("currency_id", String.valueOf(mData.getCurrencyID()));
        params.put("order_mode", mOrderMode);
        params.put("checkin_date", Helper.getFormattedPostDate2FromddMMMyyyy(mInputData.getCheckinDate()));
        params.put("ext_nights", String.valueOf(mInputData.getExtNights()));
        params.put("buyer_name", mInputData.getBuyerName());
        params.put("buyer_email", mInputData.getBuyerEmail());
        params.put("buyer_mobile", mInputData.getBuyerMobile());
        params.put("special_request", mInputData.getSpecialRequest());
        params.put("travel_package_item_id", stritemids);
        params.put("travel_package_item_qty", stritemqtys);
        params.put("travel_package_item_price", stritemprices);
        params.put("travel_package_additional_service_id", stradditionalserviceids);
        params.put("travel_package_additional_service_qty", stradditionalserviceqtys);
        params.put("travel_package_additional_service_price", stradditionalserviceprices);
        params.put("pax_name", strpaxnames);
        params.put("pax_passport_no", strpaxpassportnos);
        params.put("pax_dob", strpaxdobs);
        params.put("pax_gender", strpaxgenders);
        params.put("pax_nationality_id", strpaxnationalityids);
        params.put("pax_country_issue_id", strpaxcountryissueids);
        params.put("pax_expiry", strpaxpassportexpirys);
        params.put("pax_travel_package_item_id", strpaxitemids);
        
		AsyncHttpClient client = new AsyncHttpClient();
		// The response is expected to be JSON with a success flag, plus orderid on success or
		// message on failure.
		client.post(String.format(API_ORDER_URL, System.currentTimeMillis()), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A null body is reported as a network problem.
				if(response == null) {
    				Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
    			} else {
    				try {
    					JSONObject result = new JSONObject(response);
    					if (result.getBoolean("success")) {
    						// Stored before opening payment, so a later confirm reuses this id and
    						// the payment result can hand it to the confirmation screen.
    						mOrderID = result.getLong("orderid");
    						showPaymentPage();
    					} else {
    						Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					Toast.makeText(getApplicationContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
    				}
    			}
			}
		
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				// Runs after onSuccess or onFailure, so the button becomes usable again for
				// another try.
				setSupportProgressBarIndeterminateVisibility(false);
				btnConfirm.setEnabled(true);
				btnConfirm.setText(R.string.confirm_order);
			}
		});
	}
	
	/**
	 * Reloads the session on every call, so the payment URL uses the current id and access key. An
	 * empty session sends the user to login instead, and no payment page opens.
	 */
	private void showPaymentPage() {
		JSONObject juser;
		String userid = null;
		String accesskey = null;
		
		try {
			juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			
			//Check account session
			if (juser.length() == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
			} else {
				userid = juser.getString("id");
				accesskey = juser.getString("access_key");
				
				Intent i = new Intent(getApplicationContext(), PaymentWebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("title", getString(R.string.payment));
				b.putString("url", String.format(API_PAYMENT_URL, accesskey, userid, mOrderID, System.currentTimeMillis()));
				i.putExtras(b); 
				// Started for a result, so onActivityResult can tell a completed payment
				// (RESULT_OK with PAYMENT_TAG) from one left unfinished.
				startActivityForResult(i, PAYMENT_TAG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the confirmation for the created order. FLAG_ACTIVITY_CLEAR_TOP clears any activities
	 * stacked above an existing OrderConfirmationActivity in the task instead of adding another
	 * one.
	 */
	private void showOrderConfirmation() {
		Intent intent = new Intent(getApplicationContext(), OrderConfirmationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("orderno", mOrderID);
		intent.putExtra("type", "package");
		startActivity(intent);
	}
	
	/**
	 * Redraws the passenger rows after an edit. It reads the current entries of
	 * mInputData.getPaxs(), not the result Intent, so edits appear only if they are already in
	 * that list. Rows are found by the id j set in renderLayoutData, so the list must have the
	 * length it had when the rows were built.
	 */
	private void refreshPaxsView() {
		int j = 1;
        for (final InputPaxModel paxdata : mInputData.getPaxs()) {
        	final int paxNo = j;
        	
        	TextView tvpax = (TextView)findViewById(j);
        	// The listener is bound again so the row captures the current list entry.
        	tvpax.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent i = new Intent(OrderTravelPackagePaxActivity.this, PaxEditActivity.class);
                    i.putExtra("ref", paxNo - 1);
                    i.putExtra("data", paxdata);
                    startActivityForResult(i, EDIT_PAX_TAG);
        		} });
        	
        	if (paxdata.getName() == null || paxdata.getName().length() == 0) {
        		tvpax.setText(String.format("%d. Enter passport detail...  (%s)", j, paxdata.getAgeGroupDesc()));
        	} else {
        		tvpax.setText(String.format("%d. %s (%s)", j, paxdata.getName(), paxdata.getPassportNo()));
        	}
        	
        	j++;
		}
	}
	
	//Get the screen display width
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getDisplayWidth() { 
		// Both branches return the width in pixels: getSize exists from API 13 (HONEYCOMB_MR2) on,
		// and older releases fall back to the deprecated Display.getWidth.
		Point size = new Point();
        WindowManager w = getWindowManager();
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			
			return size.x;
        } else {
        	Display d = w.getDefaultDisplay();
        	
        	return d.getWidth();
        }
	}
	
	/*
	 * Show the progress bar
	 */
	public void ShowProgressBar() {
		// Works only because onCreate requested the indeterminate progress feature before setting
		// content.
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	/*
	 * Hide the progress bar
	 */
	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; a cancelled edit or unfinished payment leaves the review as
        // it is and keeps mOrderID.
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
        		case EDIT_PAX_TAG:
        			refreshPaxsView();
        			break;
        		// A completed payment shows a long toast, then the confirmation screen for
        		// mOrderID.
        		case PAYMENT_TAG:
        			Toast.makeText(getApplicationContext(), getString(R.string.order_completed_desc), Toast.LENGTH_LONG).show();
        			showOrderConfirmation();
        			break;
        	}
        }
    }

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal,
			boolean isNegative, double fullNumber) {
		// reference is used as a view id; the view's text becomes the integer part only, so the
		// decimal part and the sign are dropped.
		TextView tv = (TextView)findViewById(reference);
		tv.setText(String.valueOf(number));
	}
}
