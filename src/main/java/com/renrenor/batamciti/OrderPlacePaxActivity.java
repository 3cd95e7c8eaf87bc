/*
 * Shows a review screen for a place booking built from order data held in MainActivity's static
 * fields, then submits the order and hands off to payment. onCreate binds the views, picks an
 * order mode from the screen width and calls renderLayoutData. That method fills in the buyer
 * details, one inflated row per item with a running subtotal, the tax and service fee totals, and
 * one clickable row per passenger. Tapping a passenger row opens PaxEditActivity, and an OK result
 * makes refreshPaxsView redraw those rows by the numeric ids given earlier. confirm checks the
 * stored user session and passport numbers, posts the order once, keeps the returned id in
 * mOrderID and opens the payment web view, whose OK result leads to the confirmation screen.
 */
package com.renrenor.batamciti;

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
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputPlaceItemModel;
import com.renrenor.batamciti.model.InputPlaceModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the number picker's handler: onDialogNumberSet treats the picker reference as a
 * view id and writes the picked whole number into that TextView.
 */
public class OrderPlacePaxActivity extends SherlockFragmentActivity implements
		NumberPickerDialogFragment.NumberPickerDialogHandler {

	private ActionBar mActionBar;
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int EDIT_PAX_TAG = 99;
	private static final int PAYMENT_TAG = 100;

	/**
	 * Both are taken from MainActivity's static fields in onCreate, before renderLayoutData runs,
	 * and are then read by rendering, confirm and refreshPaxsView.
	 */
	private PlaceModel mData;
	private InputPlaceModel mInputData;

	/**
	 * Zero means no order has been created yet. Once the server returns an id, confirm skips the
	 * post and goes straight to payment, and the id is used in the payment URL and the
	 * confirmation extras.
	 */
	private long mOrderID = 0;

	private ImageView imgPhoto;
	private TextView tvName;
	private TextView tvCheckinDate, tvCheckinTime, tvCheckoutDate, tvGuestQty;
	private TextView tvSubtotal, tvTax, tvGrandTotal;
	private TextView labelTax;
	private Button btnConfirm;
	private LinearLayout panelOrderItems, panelOrderPaxs;
	private RelativeLayout panelCheckinTime, panelCheckoutDate, panelGuestQty,
			panelSubtotal, panelTax;
	private TextView tvOrderPaxs;
	private TableRow headerOrderPaxs;
	private View separatorOrderPaxs;

	private TextView tvBuyerName, tvBuyerEmail, tvBuyerMobile, tvBuyerPassportCountry,
			tvSpecialRequest;
	private TextView tvBookingConditions;

	/**
	 * Sent as order_mode; stays "A" unless onCreate finds the display wider than 600 pixels.
	 */
	private String mOrderMode = "A";

	/**
	 * The %d is filled with System.currentTimeMillis(), so each request goes to a distinct URL.
	 */
	private static String API_ORDER_URL = "https://www.ordersite.example/svc2/order_place/%d";
	/**
	 * Filled in showPaymentPage with access key, user id, order id and current time, in that
	 * order.
	 */
	private static String API_PAYMENT_URL = "https://www.ordersite.example/svc2/order_place_payment/YOUR_PAYMENT_KEY/%s/%s/%d/%d";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this enables the title-bar
		// spinner that confirm shows while posting.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// These must be set before renderLayoutData below, which reads them throughout.
		mData = MainActivity.ORDER_CURRENT_PLACE;
		mInputData = MainActivity.ORDER_INPUT_PLACE;

		// Setup actionbar
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.review_order);

		// Set layout
		setContentView(R.layout.activity_order_place_pax);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		tvName = (TextView) findViewById(R.id.tvName);

		tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
		tvCheckinTime = (TextView) findViewById(R.id.tvCheckinTime);
		tvCheckoutDate = (TextView) findViewById(R.id.tvCheckoutDate);
		tvGuestQty = (TextView) findViewById(R.id.tvGuestQty);

		tvBuyerName = (TextView) findViewById(R.id.tvBuyerName);
		tvBuyerEmail = (TextView) findViewById(R.id.tvBuyerEmail);
		tvBuyerMobile = (TextView) findViewById(R.id.tvBuyerMobile);
		tvBuyerPassportCountry = (TextView) findViewById(R.id.tvBuyerPassportCountry);
		tvSpecialRequest = (TextView) findViewById(R.id.tvSpecialRequest);

		tvSubtotal = (TextView) findViewById(R.id.tvSubtotal);
		tvTax = (TextView) findViewById(R.id.tvTax);
		labelTax = (TextView) findViewById(R.id.labelTax);
		tvGrandTotal = (TextView) findViewById(R.id.tvGrandTotal);

		tvOrderPaxs = (TextView) findViewById(R.id.tvOrderPaxs);
		headerOrderPaxs = (TableRow) findViewById(R.id.headerOrderPaxs);
		separatorOrderPaxs = findViewById(R.id.separatorOrderPaxs);
		
		panelCheckinTime = (RelativeLayout) findViewById(R.id.panelCheckinTime);
		panelCheckoutDate = (RelativeLayout) findViewById(R.id.panelCheckoutDate);
		panelGuestQty = (RelativeLayout) findViewById(R.id.panelGuestQty);
		panelOrderItems = (LinearLayout) findViewById(R.id.panelOrderItems);
		panelOrderPaxs = (LinearLayout) findViewById(R.id.panelOrderPaxs);
		panelTax = (RelativeLayout) findViewById(R.id.panelTax);
		panelSubtotal = (RelativeLayout) findViewById(R.id.panelSubtotal);

		tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		
		// Width is in pixels from getDisplayWidth: a 720-pixel-wide display selects "B", a
		// 480-pixel one keeps "A". The mode is only read later, when confirm builds the request.
		if (getDisplayWidth() > 600) {
			mOrderMode = "B";
		}		

		// Set data
		renderLayoutData();

		// The spinner feature is enabled above, and it is hidden here until an order post starts.
		HideProgressBar();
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
	public void onResume() {
		super.onResume();
		// When MainActivity.ORDER_COMPLETED is true, this screen closes on any return to the
		// foreground.
		if ( MainActivity.ORDER_COMPLETED ) {
			finish();
		}
	}
	
	/**
	 * Returns true without adding items, so the action bar keeps only the home-as-up button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	
	/**
	 * Every item, including the home-as-up button, just closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
	

	/**
	 * Fills every view from mData and mInputData, and inflates one row per item and one per
	 * passenger. It returns early, leaving the layout unfilled, when the stored user object is
	 * empty.
	 */
	private void renderLayoutData() {
		// Inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
					MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);

			// An empty stored user means no session: the login screen opens and nothing below
			// runs. A JSONException is only printed, and rendering continues.
			if ( juser.length() == 0 ) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			} 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AQuery aq = new AQuery(this);
		// AQuery loads the photo with memory and file caching on, no target width, and no_photo as
		// the fallback drawable.
		aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0,
				R.drawable.no_photo);
		tvName.setText(mData.getName());
		
		tvBookingConditions.setText(mData.getBookingTerms());

		tvCheckinDate.setText(mInputData.getCheckinDate());

		// The booking flags are compared with 0 and 1; a value of 0 hides the matching panel.
		if ( mData.getBookingCheckinTimeRequired() == 0 ) {
			panelCheckinTime.setVisibility(View.GONE);
		} else {
			panelCheckinTime.setVisibility(View.VISIBLE);
			tvCheckinTime.setText(mInputData.getCheckinTime());
		}
		
		if (mData.getBookingCheckoutDateRequired() == 0) {
			panelCheckoutDate.setVisibility(View.GONE);
		} else {
			panelCheckoutDate.setVisibility(View.VISIBLE);			
			tvCheckoutDate.setText(mInputData.getCheckoutDate());
		}

		// The guest panel is hidden when all three counts add up to zero. For example, 2 adults, 0
		// children and 1 infant give "2 Adult, 1 Infant".
		if (mInputData.getAdultQty() + mInputData.getChildQty()
				+ mInputData.getInfantQty() == 0) {
			panelGuestQty.setVisibility(View.GONE);
		} else {
			panelGuestQty.setVisibility(View.VISIBLE);
			
			StringBuilder strGuest = new StringBuilder();
			
			if (mInputData.getAdultQty() > 0) {
				strGuest.append(String.format("%d Adult", mInputData.getAdultQty()));
			}
			if (mInputData.getChildQty() > 0) {
				strGuest.append(String.format(", %d Child", mInputData.getChildQty()));
			}	
			if (mInputData.getInfantQty() > 0) {
				strGuest.append(String.format(", %d Infant", mInputData.getInfantQty()));
			}	
			
			tvGuestQty.setText(strGuest);
		}
		
		tvBuyerName.setText(mInputData.getBuyerName());
		tvBuyerEmail.setText(String.format("E. %s", mInputData.getBuyerEmail()));
		tvBuyerMobile.setText(String.format("P. %s", mInputData.getBuyerMobile()));
		// The passport country line is set only for a non-empty name; otherwise the layout's own
		// text stays.
		if ( mInputData.getBuyerPassportCountryName() != null && mInputData.getBuyerPassportCountryName().length() > 0) { 
			tvBuyerPassportCountry.setText(String.format("P. Country : %s", mInputData.getBuyerPassportCountryName()));
		}
		
		if (mInputData.getSpecialRequest() == null || mInputData.getSpecialRequest().length() == 0) {
			tvSpecialRequest.setText(R.string.none);
		} else {
			tvSpecialRequest.setText(mInputData.getSpecialRequest());
		}

		// i indexes children of panelOrderItems. inflate with a root attaches the row and returns
		// that root, so getChildAt(i) reaches the row just added. Starting at 1 means the first
		// child of the panel is not an item row.
		float subtotal = 0;
		int i = 1;
		long duration = mInputData.getDuration();
		for (InputPlaceItemModel itemdata : mInputData.getItems()) {
			// Create new row
			ViewGroup vg = (ViewGroup) inflater.inflate(
					R.layout.part_order_orderitemview, panelOrderItems);
			LinearLayout layoutitem1 = (LinearLayout) vg.getChildAt(i);

			TextView tvitemname = (TextView) layoutitem1.getChildAt(0);
			tvitemname.setText(itemdata.getItemName());

			RelativeLayout layoutitem2 = (RelativeLayout) layoutitem1
					.getChildAt(1);
			TextView tvitempriceqty = (TextView) layoutitem2.getChildAt(0);
			TextView tvitempriceamount = (TextView) layoutitem2.getChildAt(1);

			// The quantity text depends on the checkout flag, the duration label and the duration.
			// With qty 2, price "50.00", duration 3 and label "night", it shows "2 x 50.00 (x3
			// night)"; with duration 1 it shows "2 x 50.00 (1 night)". Without a label it shows "2
			// x 50.00 (x3)" or plain "2 x 50.00". String.format ignores the extra arguments.
			if ( mData.getBookingCheckoutDateRequired() == 1 ) {
				if ( mData.getDurationLabel() != null && mData.getDurationLabel().length() > 0 ) {
					if ( duration > 1 ) {
						tvitempriceqty.setText(String.format("%d x %s (x%d %s)",
								itemdata.getQty(), itemdata.getFPrice(), duration, mData.getDurationLabel()));						
					} else {
						tvitempriceqty.setText(String.format("%d x %s (%d %s)",
								itemdata.getQty(), itemdata.getFPrice(), duration, mData.getDurationLabel()));												
					}
				} else {
					if ( duration > 1 ) {
						tvitempriceqty.setText(String.format("%d x %s (x%d)",
								itemdata.getQty(), itemdata.getFPrice(), duration, mData.getDurationLabel()));						
					} else {
						tvitempriceqty.setText(String.format("%d x %s",
								itemdata.getQty(), itemdata.getFPrice(), duration));												
					}
				} 
			} else {
				tvitempriceqty.setText(String.format("%d x %s",
						itemdata.getQty(), itemdata.getFPrice()));
			}
			tvitempriceamount.setText(itemdata.getFPriceAmount());
			// The subtotal adds each item's numeric amount, while the row shows its preformatted
			// text.
			subtotal += itemdata.getPriceAmount();
			
			i++;
		}

		// Both rates are multiplied by the subtotal. A subtotal of 200 with rates 0.1 and 0.05
		// gives tax 20, fee 10 and a total of 230.
		float fprice_tax = subtotal * mData.getTaxRate();
		float fprice_servicefee = subtotal * mData.getServiceFeeRate();
		float fprice_totalamount = subtotal + fprice_tax + fprice_servicefee;

		// The pattern groups thousands and keeps at most two decimals with no trailing zeros, so
		// 1234.5 shows as "1,234.5" and 230 as "230".
		DecimalFormat formatter = new DecimalFormat("###,###,###.##");
		
		// The label names only the fee, only the tax, or both, and the amount shown matches the
		// label. When both are zero, the subtotal and tax panels are hidden and the grand total
		// equals the subtotal.
		if ( fprice_tax + fprice_servicefee  > 0 ) {
			tvSubtotal.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(subtotal)));
			if ( fprice_tax == 0 ) { 
				labelTax.setText(R.string.service_fee);
				tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(fprice_servicefee)));
			} else if ( fprice_servicefee == 0 ) {
				labelTax.setText(String.format("%s's Tax", mData.getCategoryName()));
				tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(fprice_tax)));
			} else {
				labelTax.setText(String.format("%s's Tax & Service Fees", mData.getCategoryName()));
				tvTax.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(fprice_tax + fprice_servicefee)));
			}

		} else {
			panelTax.setVisibility(View.GONE); 
			panelSubtotal.setVisibility(View.GONE);
		}
				
		tvGrandTotal.setText(String.format("%s %s", mData.getCurrencyID(), formatter.format(fprice_totalamount)));

		if ( mInputData.getPaxs() != null && mInputData.getPaxs().size() > 0 ) {
			tvOrderPaxs.setText(String.format(getString(R.string.paxs_), mInputData.getPaxs().size()));

			// The same child indexing as the item rows. setId(i) numbers the passenger rows 1..n,
			// so refreshPaxsView can find them again with findViewById.
			i = 1;
			for (final InputPaxModel paxdata : mInputData.getPaxs()) {
				ViewGroup vg = (ViewGroup) inflater.inflate(
						R.layout.part_order_orderpaxview, panelOrderPaxs);
				// paxNo is a final copy for the listener. It is passed to PaxEditActivity as a
				// zero-based "ref".
				final int paxNo = i;
				TextView tvpax = (TextView) vg.getChildAt(i);
				
				tvpax.setId(i);
				tvpax.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open pax detail
						Intent i = new Intent(OrderPlacePaxActivity.this,
								PaxEditActivity.class);
						i.putExtra("ref", paxNo - 1);
						i.putExtra("data", paxdata);
						startActivityForResult(i, EDIT_PAX_TAG);
					}
				});
				// A passenger without a name shows a prompt with its age group; otherwise the row
				// shows the name and passport number.
				if ( paxdata.getName() == null || paxdata.getName().length() == 0 ) { 
					tvpax.setText(String.format("%d. Enter passport detail...  (%s)", i,
							paxdata.getAgeGroupDesc()));
				} else {					
					tvpax.setText(String.format("%d. %s (%s)", i, paxdata.getName(),
							paxdata.getPassportNo()));
				}

				i++;
			}
		} else {
			headerOrderPaxs.setVisibility(View.GONE);
			separatorOrderPaxs.setVisibility(View.GONE);
			panelOrderPaxs.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Checks the session and the passenger passports, then either reopens payment for an existing
	 * order or posts a new order. The post succeeds only through the async callback, which sets
	 * mOrderID and calls showPaymentPage.
	 */
	private void confirm() {
		
		String userid = null, accesskey = null;
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
					MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);

			// An empty stored user stops the confirm and opens login. If a JSONException is caught
			// instead, userid and accesskey stay null and the post goes ahead without them.
			if ( juser.length() == 0 ) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			} else {
				userid = juser.getString("id");
				accesskey = juser.getString("access_key");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
		
		// Checking pax details if has any
		for (InputPaxModel paxdata : mInputData.getPaxs()) {
			// Any passenger with an empty passport number stops the confirm before the network
			// call. Because this check comes before the mOrderID test, it also guards reopening
			// payment for an existing order.
			if ( paxdata.getPassportNo() == null || paxdata.getPassportNo().length() == 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_incomplete_passport_details), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// An order already created by an earlier successful post is not sent again; only payment
		// reopens.
		if ( mOrderID > 0 ) {
			showPaymentPage();
			return;
		}
		
		// The button stays disabled while the request is in flight, so a second tap cannot send a
		// duplicate post. onFinish below restores it.
		setSupportProgressBarIndeterminateVisibility(true);
		btnConfirm.setText(R.string.please_wait);
		btnConfirm.setEnabled(false);

		// Parallel lists are joined with "|", so position k in each field describes the same item.
		// Items with ids 5 and 7 and quantities 1 and 2 give "5|7" and "1|2". The passenger fields
		// below follow the same rule.
		ArrayList<String> arritemid = new ArrayList<String>();
		ArrayList<String> arritemqty = new ArrayList<String>();
		ArrayList<String> arritemprice = new ArrayList<String>();
		for (InputPlaceItemModel item : mInputData.getItems()) {
			arritemid.add(String.valueOf(item.getItemID()));
			arritemqty.add(String.valueOf(item.getQty()));
			arritemprice.add(String.valueOf(item.getPrice()));
		}
		String stritemids = TextUtils.join("|", arritemid);
		String stritemqtys = TextUtils.join("|", arritemqty);
		String stritemprices = TextUtils.join("|", arritemprice);

		ArrayList<String> arrpaxname = new ArrayList<String>();
		ArrayList<String> arrpaxpassportno = new ArrayList<String>();
		ArrayList<String> arrpaxdob = new ArrayList<String>();
		ArrayList<String> arrpaxgender = new ArrayList<String>();
		ArrayList<String> arrpaxnationalityid = new ArrayList<String>();
		ArrayList<String> arrpaxcountryissueid = new ArrayList<String>();
		ArrayList<String> arrpaxpassportexpiry = new ArrayList<String>();
		ArrayList<String> arrpaxitemid = new ArrayList<String>();
		for (InputPaxModel pax : mInputData.getPaxs()) {
			arrpaxname.add(pax.getName());
			arrpaxpassportno.add(pax.getPassportNo());
			arrpaxdob.add(String.valueOf(Helper.getFormattedPostDate2FromddMMMyyyy(pax.getDOB())));
			arrpaxgender.add(String.valueOf(pax.getGender()));
			arrpaxpassportexpiry.add(String.valueOf(Helper.getFormattedPostDate2FromddMMMyyyy(pax.getPassportExpiry())));
			arrpaxnationalityid.add(pax.getNationalityID());
			arrpaxcountryissueid.add(pax.getIssueCountryID());
			arrpaxitemid.add(String.valueOf(pax.getItemID()));
		}
		String strpaxnames = TextUtils.join("|", arrpaxname);
		String strpaxpassportnos = TextUtils.join("|", arrpaxpassportno);
		String strpaxdobs = TextUtils.join("|", arrpaxdob);
		String strpaxgenders = TextUtils.join("|", arrpaxgender);
		String strpaxnationalityids = TextUtils.join("|", arrpaxnationalityid);
		String strpaxcountryissueids = TextUtils.join("|", arrpaxcountryissueid);
		String strpaxpassportexpirys = TextUtils.join("|", arrpaxpassportexpiry);

		RequestParams params = new RequestParams();
		params.put("userid", userid);
		params.put("token", MainActivity.API_TOKEN);
		params.put("accesskey", accesskey);
		params.put("place_id", String.valueOf(mData.getID()));
		params.put("currency_id", String.valueOf(mData.getCurrencyID()));
		params.put("order_mode", mOrderMode);
		params.put("checkin_date", Helper.getFormattedPostDate2FromddMMMyyyy(mInputData.getCheckinDate()));
		if ( mData.getBookingCheckinTimeRequired() == 1 ) {
			// The stored check-in time gets ":00" seconds after the converted check-in date, so a
			// time of 14:30 becomes "<date> 14:30:00".
			params.put("checkin_time", String.format("%s %s:00", Helper.getFormattedPostDate2FromddMMMyyyy(mInputData.getCheckinDate()), mInputData.getCheckinTime()));		
		}
		if ( mData.getBookingCheckoutDateRequired() == 1 ) {
			params.put("checkout_date", Helper.getFormattedPostDate2FromddMMMyyyy(mInputData.getCheckoutDate()));		
		}
		params.put("buyer_name", mInputData.getBuyerName());
		params.put("buyer_email", mInputData.getBuyerEmail());
		params.put("buyer_mobile", mInputData.getBuyerMobile());
		// The buyer's passport country is sent only when an id was chosen.
		if ( mInputData.getBuyerPassportCountryID() != null && mInputData.getBuyerPassportCountryID().length() > 0) {
			params.put("buyer_passport_country_id", mInputData.getBuyerPassportCountryID());
		}
		params.put("special_request", mInputData.getSpecialRequest());
		params.put("with_pax", String.valueOf(mData.getBookingWithPax()));
		params.put("place_item_id", stritemids);
		params.put("place_item_qty", stritemqtys);
		params.put("place_item_price", stritemprices);
		params.put("pax_name", strpaxnames);
		params.put("pax_passport_no", strpaxpassportnos);
		params.put("pax_dob", strpaxdobs);
		params.put("pax_gender", strpaxgenders);
		params.put("pax_nationality_id", strpaxnationalityids);
		params.put("pax_country_issue_id", strpaxcountryissueids);
		params.put("pax_expiry", strpaxpassportexpirys);

		
		AsyncHttpClient client = new AsyncHttpClient();
		// onSuccess treats a null body as a network problem. A JSON "success" of true stores the
		// order id and opens payment; otherwise the server's "message" is shown. onFinish runs
		// after either success or failure and resets the button and spinner.
		client.post(String.format(API_ORDER_URL, System.currentTimeMillis()), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if ( response == null ) {
					Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject result = new JSONObject(response);

						if (result.getBoolean("success")) {
							
							// Stored before showPaymentPage, which builds its URL from it, and
							// kept so later confirms skip the post.
							mOrderID = result.getLong("orderid");
														
							// Update user mobile and passport country
							if ( mInputData.getBuyerPassportCountryID() != null && mInputData.getBuyerPassportCountryID().length() > 0 )	{
								try {
									JSONObject juser = JSONSharedPreferences.loadJSONObject(getBaseContext(),
											MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);							
									juser.put("mobile", mInputData.getBuyerMobile());							
									juser.put("passport_country_id", mInputData.getBuyerPassportCountryID());
									juser.put("passport_country_name", mInputData.getBuyerPassportCountryName());
									JSONSharedPreferences.saveJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, juser);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							showPaymentPage();
						} else {
							Toast.makeText(getApplicationContext(),
									result.getString("message"), Toast.LENGTH_SHORT).show();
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
				setSupportProgressBarIndeterminateVisibility(false);
				btnConfirm.setEnabled(true);
				btnConfirm.setText(R.string.confirm_order);				
			}
		});

	}

	
	/**
	 * Re-reads the session and opens PaymentWebViewActivity for PAYMENT_TAG with a title and a URL
	 * built from the session, mOrderID and the current time. The URL needs mOrderID already set by
	 * a successful post.
	 */
	private void showPaymentPage() {
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
					MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);

			if ( juser.length() == 0 ) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				return;
			} else {
				String userid = juser.getString("id");
				String accesskey = juser.getString("access_key");			
				
				Intent i = new Intent(getApplicationContext(),
						PaymentWebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("title", getString(R.string.payment));
				b.putString("url", String.format(API_PAYMENT_URL, accesskey, userid, mOrderID, System.currentTimeMillis()));
				i.putExtras(b);
				startActivityForResult(i, PAYMENT_TAG);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	private void showOrderConfirmation() {
		Intent intent = new Intent(getApplicationContext(), OrderConfirmationActivity.class);
		// With CLEAR_TOP, if the confirmation activity is already in the back stack, the
		// activities above it are cleared instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("orderno", mOrderID);
		intent.putExtra("type", "place");
		startActivity(intent);
	}
	

	/**
	 * Does not inflate anything: it finds the rows by the ids 1..n set in renderLayoutData, then
	 * resets their text and listeners from the current passenger objects. The count of rows must
	 * match the passenger list.
	 */
	private void refreshPaxsView() {
		int i = 1;
		for (final InputPaxModel paxdata : mInputData.getPaxs()) {
			final int paxNo = i;
			TextView tvpax = (TextView) findViewById(i);
			
			tvpax.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Open pax detail
					Intent i = new Intent(OrderPlacePaxActivity.this,
							PaxEditActivity.class);
					i.putExtra("ref", paxNo - 1);
					i.putExtra("data", paxdata);
					startActivityForResult(i, EDIT_PAX_TAG);
				}
			});
			if ( paxdata.getName() == null || paxdata.getName().length() == 0 ) { 
				tvpax.setText(String.format("%d. Enter passport detail...  (%s)", i,
						paxdata.getAgeGroupDesc()));
			} else {					
				tvpax.setText(String.format("%d. %s (%s)", i, paxdata.getName(),
						paxdata.getPassportNo()));
			}
			i++;
		}
	}
	
	
	/**
	 * Returns the width in pixels, using Display.getSize from API 13 (HONEYCOMB_MR2) on and the
	 * older getWidth before that.
	 */
	private int getDisplayWidth() {
		int x;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			WindowManager w = getWindowManager();
			w.getDefaultDisplay().getSize(size);
			x = size.x;
		} else {
			Display d = getWindowManager().getDefaultDisplay();
			x = d.getWidth();
		}
		return x;
	}
	

	/**
	 * Public switches for the title-bar spinner requested in onCreate.
	 */
	public void ShowProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; cancelled results leave the screen as it is. The returned
		// data intent is not read, so a passenger refresh shows whatever the objects in mInputData
		// now hold.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case EDIT_PAX_TAG:
					refreshPaxsView();
					break;
					
				case PAYMENT_TAG:
					Toast.makeText(getApplicationContext(), getString(R.string.order_completed_desc), Toast.LENGTH_LONG).show();			
					// A completed payment leads to the confirmation screen with the same mOrderID.
					showOrderConfirmation();
					break;
			}
		}
	}

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal,
			boolean isNegative, double fullNumber) {
		// The reference must be the id of a TextView in this layout. Only the integer part is
		// shown, and the decimal and sign are ignored.
		TextView tv = (TextView) findViewById(reference);
		tv.setText(String.valueOf(number));
	}
}
