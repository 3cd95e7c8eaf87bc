/*
 * Builds the screen where a buyer picks quantities for a travel package's items and extra
 * services, then turns the picks into an order for the next screen. The package is read from
 * MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE, and check-in date, weekend flag and extra nights come
 * from the intent extras. renderLayoutData adds one row per item and then one per service, and
 * gives each quantity TextView an id counting up from 1. That id is also the number-picker
 * reference, so onDialogNumberSet writes the chosen quantity back by id and proceed reads every
 * quantity back by id in the same order. proceed builds an InputTravelPackageModel, stores it in
 * MainActivity.ORDER_INPUT_TRAVEL_PACKAGE and opens the pax screen.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.androidquery.AQuery;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputTravelPackageAdditionalServiceModel;
import com.renrenor.batamciti.model.InputTravelPackageItemModel;
import com.renrenor.batamciti.model.InputTravelPackageModel;
import com.renrenor.batamciti.model.TravelPackageAdditionalServiceModel;
import com.renrenor.batamciti.model.TravelPackageItemModel;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the picker handler so each quantity chosen in a NumberPickerDialogFragment comes back
 * to onDialogNumberSet with the reference of the row that opened it.
 */
public class OrderTravelPackagePriceActivity extends SherlockFragmentActivity implements NumberPickerDialogFragment.NumberPickerDialogHandler {
	private ActionBar mActionBar;
	/**
	 * Set once in onCreate from the static MainActivity field, so that field must hold a package
	 * before this activity starts; renderLayoutData and proceed both dereference it.
	 */
	private TravelPackageModel mData;
	private String mFormattedCheckinDate;
	/**
	 * Chooses weekend over weekday prices, both for the shown price text and for the prices copied
	 * into the order.
	 */
	private boolean mIsWeekend;
	/**
	 * 0 hides the extra-nights panel; it stays 0 when the intent has no extras.
	 */
	private int mExtNights;
    
	// Layout Views
	private ImageView imgPhoto;
    private TextView tvName;
    private TextView tvCheckinDate;
    private TextView tvExtNights;
    private RelativeLayout panelExtNights;
    private LinearLayout panelOrderItems;
    private LinearLayout panelOrderAdditionalServices;
    private FormEditText txtBuyerName;
    private FormEditText txtBuyerEmail;
    private FormEditText txtBuyerMobile;
    private FormEditText txtSpecialRequest;
    private Button btnInputPaxDetails;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView on the following lines, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mData = MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE;
		
		// Without extras the date stays null, the weekend flag false and extra nights 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFormattedCheckinDate = extras.getString("formattedCheckinDate");
			mIsWeekend = extras.getBoolean("isWeekend");
			mExtNights = extras.getInt("extNights");
		}
		
		// Layout Setup
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("Select Items");
		
		setContentView(R.layout.activity_order_travel_package_price);
		
		// Get UI Resource
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		tvName = (TextView) findViewById(R.id.tvName);
		tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
		tvExtNights = (TextView) findViewById(R.id.tvExtNights);
		panelExtNights = (RelativeLayout) findViewById(R.id.panelExtNights);
		panelOrderItems = (LinearLayout) findViewById(R.id.panelOrderItems);
		panelOrderAdditionalServices = (LinearLayout) findViewById(R.id.panelOrderAdditionalServices);
		txtBuyerName = (FormEditText) findViewById(R.id.txtBuyerName);
	    txtBuyerEmail = (FormEditText) findViewById(R.id.txtBuyerEmail);
		txtBuyerMobile = (FormEditText) findViewById(R.id.txtBuyerMobile);
		txtSpecialRequest = (FormEditText) findViewById(R.id.txtSpecialRequest);
		btnInputPaxDetails = (Button) findViewById(R.id.btnInputPaxDetails);
		
		// Button Listener Setup
		btnInputPaxDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceed();
			}
		});
		
		// Render Layout Data
	    renderLayoutData();
		
		// The indeterminate spinner enabled by the window feature is switched off once the layout
		// is filled.
		HideProgressBar();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees this screen's visible span.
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
		
		// Once an order has been completed further along the flow, returning here closes this
		// screen instead of showing a stale form.
		if (MainActivity.ORDER_COMPLETED) {
			finish();
			return;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added; the true return keeps the action bar menu active so the
		// home-as-up button reaches onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected item, including home-as-up, just closes this screen.
		finish();
		return true;
	}
	
	private void renderLayoutData() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Prefill buyer details from the stored user, or send the user to login
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			// A non-empty stored object is taken as a logged-in user; a missing name or email
			// throws JSONException, which is only logged, so the prefill stops but the rows are
			// still built.
			if (juser.length() != 0) {
				txtBuyerName.setText(juser.getString("name"));
				txtBuyerEmail.setText(juser.getString("email"));
				// isNull is true for a missing key as well as for JSON null, so the mobile field
				// stays empty in both cases.
				if (!juser.isNull("mobile")) {
					txtBuyerMobile.setText(juser.getString("mobile"));
				}
			} else {
				// Without a stored user, login is opened; the item rows are still built below, so
				// the screen is complete when the user comes back.
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
        }
		
		AQuery aq = new AQuery(this);
        aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
		
		tvName.setText(mData.getTitle());
		tvCheckinDate.setText(mFormattedCheckinDate);
		
		// Picks the plural: 2 gives "+2 Nights", 1 gives "+1 Night".
		if (mExtNights == 0) {
			panelExtNights.setVisibility(View.GONE);
		} else {
			if (mExtNights > 1) {
				tvExtNights.setText(String.format("+%d Nights", mExtNights));
			} else {
				tvExtNights.setText(String.format("+%d Night", mExtNights));
			}
		}
		
		// Render Panel Order Items
		ViewGroup vg;
		LinearLayout layoutitem1;
		RelativeLayout layoutitem2;
		TextView tvitemname;
		TextView tvpricing;
		TextView tvqty;
		
		// Each quantity view gets a sequential id, used later as the picker reference
		int ref = 1;
		for (final TravelPackageItemModel itemdata : mData.getItems()) {
			final int reference = ref;
			// Inflating with a root attaches the row and returns the panel itself, so the new row
			// is read by index: the row for ref n is taken at index n, which matches the appended
			// row when one child sits ahead of the item rows.
			vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderitemeditpackage, panelOrderItems);
			layoutitem1 = (LinearLayout) vg.getChildAt(ref);
			tvitemname = (TextView) layoutitem1.getChildAt(0);
			
			// The room number is the running ref, so with a non-"A" row first the next "A" row is
			// labelled "Room 2".
			if (itemdata.getAgeGroup().equals("A")) {
				tvitemname.setText(String.format("Room %d - %s", reference, itemdata.getName()));
			} else {
				tvitemname.setText(String.format("%s", itemdata.getName()));
			}
			
			layoutitem2 = (RelativeLayout) layoutitem1.getChildAt(1);
			tvpricing = (TextView) layoutitem2.getChildAt(0);
			tvqty = (TextView) layoutitem2.getChildAt(1);
			// This small integer id is how proceed and onDialogNumberSet find this quantity view
			// again.
			tvqty.setId(ref);
			tvqty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker is bounded by the item's min and max and carries this row's
					// reference back to onDialogNumberSet.
					NumberPickerBuilder npb = new NumberPickerBuilder()
						.setFragmentManager(getSupportFragmentManager())
						.setReference(reference)
						.setStyleResId(R.style.BetterPickersDialogFragment_Light)
						.setPlusMinusVisibility(View.INVISIBLE)
						.setDecimalVisibility(View.INVISIBLE)
						.setMinNumber(itemdata.getQtyMin())
						.setMaxNumber(itemdata.getQtyMax());
					
					// The hint only appears for grouped rooms, e.g. increment 2 shows "2 guests
					// per-Room".
					if (itemdata.getQtyIncrement() > 1) {
						npb.setLabelText(String.format("%d guests per-Room", itemdata.getQtyIncrement()));
					}
					
					npb.show();
				}
            });
			
			if (!mIsWeekend) {
				tvpricing.setText(itemdata.getFPriceWeekday());
			} else {
				tvpricing.setText(itemdata.getFPriceWeekend());
			}
			
			// Starts at the item's minimum, so an item with a minimum above 0 is ordered even if
			// the buyer never opens the picker.
			tvqty.setText(String.valueOf(itemdata.getQtyMin()));
			
			ref++;
		}
		
		// Render Panel Additional Services
		if (mData.getAdditionalServices().length > 0) {
			// Service rows are read from index 2 onward, so the first appended row lands at index
			// 2 when the panel holds two children before it.
			int childIndex = 2;
			for (final TravelPackageAdditionalServiceModel additionalservicedata : mData.getAdditionalServices()) {
				final int reference = ref;
				vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderitemeditpackage, panelOrderAdditionalServices);
				layoutitem1 = (LinearLayout) vg.getChildAt(childIndex);
				tvitemname = (TextView) layoutitem1.getChildAt(0);
				tvitemname.setText(additionalservicedata.getName());
				layoutitem2 = (RelativeLayout) layoutitem1.getChildAt(1);
				tvpricing = (TextView) layoutitem2.getChildAt(0);
				tvqty = (TextView) layoutitem2.getChildAt(1);
				tvqty.setId(ref);
				tvqty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NumberPickerBuilder npb = new NumberPickerBuilder()
							.setFragmentManager(getSupportFragmentManager())
							.setReference(reference)
							.setStyleResId(R.style.BetterPickersDialogFragment_Light)
							.setPlusMinusVisibility(View.INVISIBLE)
							.setDecimalVisibility(View.INVISIBLE)
							.setMinNumber(0)
							.setMaxNumber(additionalservicedata.getMaxQty());
						npb.show();
					}
	            });
				
				if (!mIsWeekend) {
					tvpricing.setText(additionalservicedata.getFPriceWeekday());
				} else {
					tvpricing.setText(additionalservicedata.getFPriceWeekend());
				}
				
				tvqty.setText("0");
				
				ref++;
				childIndex++;
			}
		} else {
			panelOrderAdditionalServices.setVisibility(View.GONE);
		}
	}
	
	private void proceed() {
		// Only name, email and mobile are validated; the special request may be anything.
		if (!txtBuyerName.testValidity() || !txtBuyerEmail.testValidity() || !txtBuyerMobile.testValidity()) {
			return;
		}
		
		int idx;
		
		String checkin_date = mFormattedCheckinDate;
		String buyer_name = txtBuyerName.getText().toString();
		String buyer_email = txtBuyerEmail.getText().toString();
		String buyer_mobile = txtBuyerMobile.getText().toString();
		String special_request = txtSpecialRequest.getText().toString();
		
		// Mobile must start with the country code
		if (!buyer_mobile.substring(0, 1).equals("+")) {
			Toast.makeText(getApplicationContext(), R.string.error_mobile_without_country_code, Toast.LENGTH_SHORT).show();
			return;
		}
		
		InputTravelPackageModel inputModel = new InputTravelPackageModel(checkin_date, mExtNights, buyer_name, buyer_email, buyer_mobile, special_request);
		
		TextView tv;
		int qty;
		
		// Restarts at 1 and walks items, then services, in the same order renderLayoutData used,
		// so each id maps back to the right model.
		int ref = 1;
		for (idx=0; idx<mData.getItems().length; idx++) {
			TravelPackageItemModel item = mData.getItems()[idx];
			tv = (TextView) findViewById(ref);
			// The text is always a plain integer, set either by renderLayoutData or by
			// onDialogNumberSet.
			qty = Integer.valueOf((String) tv.getText());
			if (qty > 0) {
				long item_id = item.getID();
				String item_name = item.getName();
				String age_group = item.getAgeGroup();
				String currency_id = item.getCurrencyID();
				// Weekday values are the default and are replaced below on weekends, keeping the
				// price text and the number consistent.
				String fprice = item.getFPriceWeekday();
				float price = item.getPriceWeekday();
				
				if (mIsWeekend) {
					fprice = item.getFPriceWeekend();
					price = item.getPriceWeekend();
				}
				
				InputTravelPackageItemModel inputItemModel = new InputTravelPackageItemModel(item_id, item_name, qty, age_group, currency_id, fprice, price);
				inputModel.AddItem(inputItemModel);
			}
			ref++;
		}
		
		for (idx=0; idx<mData.getAdditionalServices().length; idx++) {
			TravelPackageAdditionalServiceModel additionalService = mData.getAdditionalServices()[idx];
			tv = (TextView) findViewById(ref);
			qty = Integer.valueOf((String) tv.getText());
			if (qty > 0) {
				long id = additionalService.getID();
				String name = additionalService.getName();
				String currency_id = additionalService.getCurrencyID();
				String fprice = additionalService.getFPriceWeekday();
				float price = additionalService.getPriceWeekday();
				
				if (mIsWeekend) {
					fprice = additionalService.getFPriceWeekend();
					price = additionalService.getPriceWeekend();
				}
				
				InputTravelPackageAdditionalServiceModel inputAdditionalServiceModel = new InputTravelPackageAdditionalServiceModel(id, name, qty, currency_id, fprice, price);
				inputModel.AddAdditionalService(inputAdditionalServiceModel);
			}
			ref++;
		}
		
		// Services alone are not enough; at least one package item needs a quantity above 0.
		if (inputModel.getItems() == null || inputModel.getItems().size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.error_incomplete_items, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 50 years ago
		Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.YEAR, -50);
		
		// 5 years from today
		Calendar c2 = Calendar.getInstance();
		c2.add(Calendar.YEAR, 5);
		
		// Default pax details, one pax per ordered quantity
		String passport_no = "";
		String name = "";
		String gender = "MALE";
		String dob = Helper.getFormattedDateFromDate(c1.getTime());
		String passport_expiry = Helper.getFormattedDateFromDate(c2.getTime());
		String nationality_id = "SG";
		String nationality_name = "SINGAPOREAN";
		String issue_country_id = "SG";
		String issue_country_name = "SINGAPORE";
		String age_date_comparer = inputModel.getCheckinDate();
		
		// One pax per ordered unit of each item: quantities 2 and 1 give 3 pax. Services add none.
		for (InputTravelPackageItemModel inputItemModel : inputModel.getItems()) {
			for (idx=0; idx<inputItemModel.getQty(); idx++) {
				long item_id = inputItemModel.getItemID();
				String item_name = inputItemModel.getItemName();
				String age_group = inputItemModel.getAgeGroup();
				
				InputPaxModel inputPaxModel = new InputPaxModel(passport_no, name, gender, dob, age_group, passport_expiry, nationality_id, nationality_name, issue_country_id, issue_country_name, item_id, item_name, age_date_comparer); 
				inputModel.AddPax(inputPaxModel);
			}
		}
		
		// Handed over through a static field rather than the intent; the pax activity started next
		// reads it from there.
		MainActivity.ORDER_INPUT_TRAVEL_PACKAGE = inputModel;
		
		// Start Activity
		Intent intent = new Intent(this, OrderTravelPackagePaxActivity.class);
		startActivity(intent);
	}
	
	public void ShowProgressBar() {
		// Works only because the indeterminate-progress feature was requested in onCreate.
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	public void HideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
		// References 1..n belong to items, so only those are checked against the room increment;
		// service references are larger and skip the check.
		if (mData.getItems().length >= reference) {
			TravelPackageItemModel itemModel = mData.getItems()[reference-1];
			if (itemModel.getQtyIncrement() > 1) {
				// With increment 2, picking 3 leaves 1 over, so a toast is shown and the old
				// quantity stays; picking 4 is accepted.
				if (number%itemModel.getQtyIncrement() != 0) {
					Toast.makeText(getApplicationContext(), String.format("Invalid, required to have %d guests per room", itemModel.getQtyIncrement()), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		// The reference equals the id given to the quantity view in renderLayoutData, so this
		// finds the row that opened the picker.
		TextView tv = (TextView) findViewById(reference);
		tv.setText(String.valueOf(number));
	}
}
