/*
 * Shows the booking summary for the place held in MainActivity.ORDER_CURRENT_PLACE, one editable
 * quantity row per item, and the signed-in buyer's details, then turns the quantities into an
 * order. onCreate reads the dates and guest counts from the intent, and renderLayoutData builds
 * the rows. The button calls proceed(), which checks the buyer fields, the phone prefix and
 * whether the chosen items cover the requested guests. It then stores an InputPlaceModel in
 * MainActivity.ORDER_INPUT_PLACE and opens the pax screen. Quantity fields get view ids 1..n in
 * item order, and both proceed() and the number picker callback find them by those ids.
 */
package com.renrenor.batamciti;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.andreabaccega.widget.FormEditText;
import com.androidquery.AQuery;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.renrenor.batamciti.model.CountryModel;
import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputPlaceItemModel;
import com.renrenor.batamciti.model.InputPlaceModel;
import com.renrenor.batamciti.model.PlaceItemShortModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the picker handler so the chosen quantity comes back through onDialogNumberSet, with
 * the picker reference equal to the view id of the quantity field.
 */
public class OrderPlacePriceActivity extends SherlockFragmentActivity implements  NumberPickerDialogFragment.NumberPickerDialogHandler {

	private ActionBar mActionBar;
	private ArrayAdapter<String> mCountryAdapter;

	/**
	 * Read from the shared static in onCreate, so the caller must set
	 * MainActivity.ORDER_CURRENT_PLACE before starting this activity.
	 */
	private PlaceModel mData;
	
	private ImageView imgPhoto;
	private TextView tvName, tvCheckinDate, tvCheckinTime, tvCheckoutDate, tvGuestQty, tvPassportCountryLabel;
	private RelativeLayout panelCheckinTime, panelCheckoutDate, panelGuestQty;

	private Button btnInputPaxDetails;
	private LinearLayout panelOrderItems;

	private FormEditText txtBuyerName, txtBuyerEmail, txtBuyerMobile, txtSpecialRequest;
	private Spinner spnPassportCountry;
	
	/**
	 * Kept as the formatted strings passed in, shown unchanged and sent as they are in the order;
	 * the checkout date stays null when absent, which proceed() reads as "no stay length".
	 */
	private String mFormattedCheckinDate;
	private String mFormattedCheckinTime;
	private String mFormattedCheckoutDate;
	/**
	 * Requested guest counts; they stay 0 when the intent has no extras, which hides the guest
	 * panel and makes the coverage check in proceed() always pass.
	 */
	private int mAdultQty, mChildQty, mInfantQty;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mData = MainActivity.ORDER_CURRENT_PLACE;

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			mFormattedCheckinDate = extras.getString("formattedCheckinDate");
			mFormattedCheckinTime = extras.getString("formattedCheckinTime");
			mFormattedCheckoutDate = extras.getString("formattedCheckoutDate");
			// Each count is passed as a decimal string, so a missing or non-numeric extra makes
			// Integer.valueOf throw here.
			mAdultQty = Integer.valueOf(extras.getString("adultQty"));
			mChildQty = Integer.valueOf(extras.getString("childQty"));
			mInfantQty = Integer.valueOf(extras.getString("infantQty"));
		}

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("Select Items");

		setContentView(R.layout.activity_order_place_price);
		
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		tvName = (TextView) findViewById(R.id.tvName);
		tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
		tvCheckinTime = (TextView) findViewById(R.id.tvCheckinTime);
		tvCheckoutDate = (TextView) findViewById(R.id.tvCheckoutDate);
		tvGuestQty = (TextView) findViewById(R.id.tvGuestQty);
		tvPassportCountryLabel = (TextView) findViewById(R.id.tvPassportCountryLabel);
		panelCheckinTime = (RelativeLayout) findViewById(R.id.panelCheckinTime);
		panelCheckoutDate = (RelativeLayout) findViewById(R.id.panelCheckoutDate);
		panelGuestQty = (RelativeLayout) findViewById(R.id.panelGuestQty);
		panelOrderItems = (LinearLayout) findViewById(R.id.panelOrderItems);
		txtBuyerName = (FormEditText) findViewById(R.id.txtBuyerName);
		txtBuyerEmail = (FormEditText) findViewById(R.id.txtBuyerEmail);
		txtBuyerMobile = (FormEditText) findViewById(R.id.txtBuyerMobile);
		txtSpecialRequest = (FormEditText) findViewById(R.id.txtSpecialRequest);
		spnPassportCountry = (Spinner) findViewById(R.id.spnPassportCountry);
		
		btnInputPaxDetails = (Button) findViewById(R.id.btnInputPaxDetails);
		btnInputPaxDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				proceed();

			}
		});
		
		// Rendering needs every view looked up above, so it must run after the findViewById calls.
		renderLayoutData();
		HideProgressBar();
		

	}
	
	@Override  
	public void onResume(){
		super.onResume();
		
		// Once a later screen marks the order completed, coming back here closes this screen too
		// instead of showing a finished order.
		if (MainActivity.ORDER_COMPLETED == true){
			finish();
		}
		
	}


	/**
	 * No items are added, so the only selectable item is the home/up button enabled in onCreate.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Any selected item, in practice the up button, closes the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
	
	/**
	 * Fills the MainActivity.COUNTRIES cache once from the bundled asset; later calls find the
	 * list set and do nothing.
	 */
	private void loadCountries(){
		setSupportProgressBarIndeterminateVisibility(false);
		
		ArrayList<CountryModel> list = MainActivity.COUNTRIES;
		
		if (list == null){

			try {
			    InputStream is = getAssets().open("country.json");
		
			    // available() is used as the whole asset's size, and a single read fills the
			    // buffer from it.
			    int size = is.available();
			    byte[] buffer = new byte[size];
			    is.read(buffer);
			    is.close();

			    String strjson = new String(buffer, "UTF-8");
				  
			    try {
			        JSONObject json = new JSONObject(strjson);
			        JSONArray arrItem = json.getJSONArray("data");
				
					// An empty "data" array returns without setting the cache, so
					// MainActivity.COUNTRIES stays null.
					if (arrItem.length() == 0){
						return;
					}
						
					ArrayList<CountryModel> listItems = new ArrayList<CountryModel>();
					int i;
					for(i=0;i<arrItem.length();i++){ 
						JSONObject jItem = arrItem.getJSONObject(i);
						listItems.add(new CountryModel(jItem));
					}
						
					// Written only after every entry has parsed, so a JSON error part way leaves
					// the cache unset rather than partly filled.
					MainActivity.COUNTRIES = listItems;
						
			    } 
			    catch (JSONException e) {
					e.printStackTrace();
				}
			    
		    } 
		    catch (IOException ex) {
		        ex.printStackTrace();
		    }
		    
		}
	}
	
	/**
	 * Adds the names in the same order as MainActivity.COUNTRIES, so a spinner position is also an
	 * index into that list; proceed() and renderLayoutData rely on this.
	 */
	private void setupCountryAdapter(){
		
        ArrayList<String> listCountry = new ArrayList<String>();
        
        for (CountryModel country : MainActivity.COUNTRIES){
        	listCountry.add(country.getName());
        }

		mCountryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listCountry );
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
		spnPassportCountry.setAdapter(mCountryAdapter);
		
	}

	
	/**
	 * Fills every section from mData, the intent values and the stored user. It then appends a
	 * header row per item group and one row per item into panelOrderItems, giving each quantity
	 * field a sequential id.
	 */
	private void renderLayoutData()
	{
		
		// The country list is loaded and bound only when the place asks for a passport country;
		// otherwise both the label and the spinner are removed from the layout.
		if (mData.getBookingPassportCountryRequired() == 1){

			loadCountries();
			
			setupCountryAdapter();
			
			tvPassportCountryLabel.setVisibility(View.VISIBLE);
			spnPassportCountry.setVisibility(View.VISIBLE);
			
		}
		else {
			tvPassportCountryLabel.setVisibility(View.GONE);
			spnPassportCountry.setVisibility(View.GONE);
		}

		LayoutInflater inflater = 
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try
		{
			
			// get user if available
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
			
			// if no user
			if (juser.length() == 0){

				// redirect to login/register activity
				Intent intent = new Intent(this, LoginActivity.class);
				// The photo, dates and item rows below are still built, so the screen is complete
				// when the user comes back from the login; only the buyer fields stay empty.
				startActivity(intent);
				
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
				
			} else {
			
				// The stored user must have "name" and "email"; if either is missing a
				// JSONException jumps to the catch and the remaining buyer fields are skipped.
				txtBuyerName.setText(juser.getString("name"));
				txtBuyerEmail.setText(juser.getString("email"));
				if (juser.isNull("mobile") == false){
					txtBuyerMobile.setText(juser.getString("mobile"));				
				}
				if (mData.getBookingPassportCountryRequired() == 1){
					// Selects the spinner entry whose country id matches the stored one; with no
					// match the spinner keeps its first entry.
					if (juser.isNull("passport_country_id") == false){
						for (int i = 0; i < MainActivity.COUNTRIES.size(); i++) {
							if (MainActivity.COUNTRIES.get(i).getID().equals( juser.getString("passport_country_id") ))
							{
								spnPassportCountry.setSelection(i);
								break;
							}
						}	
					}
				}			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// photo
		AQuery aq = new AQuery(this);
		aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo); 
		
		// name
		tvName.setText(mData.getName());

		// checkin date
		tvCheckinDate.setText(mFormattedCheckinDate);
		
		// checkin time
		if (mData.getBookingCheckinTimeRequired() == 0){
			panelCheckinTime.setVisibility(View.GONE);
		}
		else{
			panelCheckinTime.setVisibility(View.VISIBLE);
			tvCheckinTime.setText(mFormattedCheckinTime);
		}
		
		// checkout date
		if (mData.getBookingCheckoutDateRequired() == 0){
			panelCheckoutDate.setVisibility(View.GONE);
		}
		else{
			panelCheckoutDate.setVisibility(View.VISIBLE);
			tvCheckoutDate.setText(mFormattedCheckoutDate);
		}		
		
		// guest(paxes)
		if (mAdultQty + mChildQty + mInfantQty == 0){
			panelGuestQty.setVisibility(View.GONE);
		}
		else {
			panelGuestQty.setVisibility(View.VISIBLE);
			
			StringBuilder strGuest = new StringBuilder();
			if (mAdultQty > 0) strGuest.append(String.format("%d Adult", mAdultQty));
			if (mChildQty > 0) strGuest.append(String.format(", %d Child", mChildQty));
			if (mInfantQty > 0) strGuest.append(String.format(", %d Infant", mInfantQty));
			
			tvGuestQty.setText(strGuest);
		}
		
		// items
		
		// child position inside panelOrderItems (headers and items), the first child is not a row
		int row = 1;
		// view id of the qty field, one per item, read back in proceed()
		int id = 1;
		// Items are expected in group order: a header is added whenever the group id differs from
		// the previous header's id.
		int currentGroupID = -1;
		// Trace for groups A, A, B: header A is child 1, its items are children 2 and 3, header B
		// is child 4 and its item is child 5, while the quantity ids are 1, 2 and 3.
		for (final PlaceItemShortModel itemdata : mData.getItems()){
			
			// group item header
			if (currentGroupID != itemdata.getGroupItemID()){
				
				// group
				if (itemdata.getGroupItemName() != null) {
				
					// inflate with a root attaches the new layout to panelOrderItems and returns
					// panelOrderItems itself, so the new header is reached through
					// getChildAt(row).
					ViewGroup headerGroup = (ViewGroup) inflater.inflate(R.layout.gridheader_placeitem, panelOrderItems);
					
					LinearLayout headerRow = (LinearLayout) headerGroup.getChildAt(row);
					
					TextView tvheader = (TextView) headerRow.getChildAt(0);
					tvheader.setText(itemdata.getGroupItemName());
					
					// Updated only when the group has a name, so items of an unnamed group never
					// change the tracked id and get no header.
					currentGroupID = itemdata.getGroupItemID();
					
					row++;
				}
			
			}
			
			// items
			ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderitemedit, panelOrderItems);
			
			// data row
			LinearLayout itemRow = (LinearLayout) vg.getChildAt(row);
			
			// name row
			LinearLayout itemInfo = (LinearLayout) itemRow.getChildAt(0);
			ImageView itemPhoto = (ImageView) itemInfo.getChildAt(0);
			TextView tvitemname = (TextView) itemInfo.getChildAt(1);
			// photo
			AQuery aqPhoto = new AQuery(this);
			aqPhoto.id(itemPhoto).image(itemdata.getPhotoT(), true, true, 0, R.drawable.no_photo);
			// name			
			if (itemdata.getCapacityAdult() + itemdata.getCapacityChild() + itemdata.getCapacityInfant() > 0){
				
				StringBuilder gueststr = new StringBuilder();
				
				// Adults are always listed once any capacity is set, so an item for 0 adults and 2
				// children reads "Name (for 0 Adult, 2 Child)".
				gueststr.append( String.format("%d Adult", itemdata.getCapacityAdult() ) );
				
				if (itemdata.getCapacityChild() > 0) {
					gueststr.append( String.format(", %d Child", itemdata.getCapacityChild()) );
				}
				
				if (itemdata.getCapacityInfant() > 0) {
					gueststr.append( String.format(", %d Infant", itemdata.getCapacityInfant()) );
				}

				tvitemname.setText(String.format("%s (for %s)", itemdata.getName(), gueststr.toString()));
			}
			else{
				tvitemname.setText(String.format("%s", itemdata.getName()));				
			}
			// on click listener
			tvitemname.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the item details with booking hidden, so the item can be viewed
					// without leaving this order flow.
					Intent i = new Intent(OrderPlacePriceActivity.this, PlaceItemActivity.class);
					i.putExtra("shortdata", itemdata);
					i.putExtra("hidebooking", true);
					startActivity(i);
				}
			});
			
			 //pricing
			RelativeLayout pricingRow = (RelativeLayout) itemRow.getChildAt(1);
			TextView tvpricing = (TextView) pricingRow.getChildAt(0);
			// qty
			TextView tvqty = (TextView) pricingRow.getChildAt(1);
			// The id links the field to its item: proceed() reads item i from view id i+1, and the
			// picker writes back to this id.
			tvqty.setId(id);
			// Copied into a final local so the click listener can capture the current id, which
			// keeps changing in the loop.
			final int pickerRef = id;
			tvqty.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The picker is limited to the item's booking minimum and maximum, with sign
					// and decimal hidden, so it returns a non-negative whole quantity.
					NumberPickerBuilder npb = new NumberPickerBuilder()
							.setFragmentManager(getSupportFragmentManager())
							.setReference(pickerRef)
							.setStyleResId(R.style.BetterPickersDialogFragment_Light)
							.setPlusMinusVisibility(View.INVISIBLE)
							.setDecimalVisibility(View.INVISIBLE)
							.setMinNumber(itemdata.getBookingQtyMin())
							.setMaxNumber(itemdata.getBookingQtyMax());
					npb.show();
				}
			});
			// price text
			tvpricing.setText(itemdata.getFSalePrice());

			boolean isblocked = false;

			// Linear search of the place's blocked item ids; a match marks this item sold out.
			if (mData.getBlockedItemIDs() != null){
				for (int i = 0; i < mData.getBlockedItemIDs().length; i++){
					long blockedid  = mData.getBlockedItemIDs()[i];
					if (itemdata.getID() == blockedid){
						isblocked = true;
						break;
					}
				}
			}

			if (isblocked){

				// A sold-out item gets quantity 0 and a disabled field, so proceed() skips it and
				// the picker cannot change it.
				tvpricing.setText( String.format("%s [SOLD OUT]", tvpricing.getText()) );
				
				tvqty.setText("0");
				
				tvqty.setEnabled(false);
				tvqty.setClickable(false);
				
			}
			else{
				// Other items start at their minimum booking quantity, so an item with a minimum
				// above 0 is ordered unless the user lowers it.
				tvqty.setText( String.valueOf(itemdata.getBookingQtyMin()) );
			}
			
			// increase row
			row++;
			// Advanced only per item, not per header, so the ids stay 1..n in item order.
			id++;			

		}

	}
	
	private void proceed(){

		 // && stops at the first invalid field, so the fields after it are not checked or marked
		 // on that tap.
		 if (txtBuyerName.testValidity() && txtBuyerEmail.testValidity() && txtBuyerMobile.testValidity()) { 

			 String checkin_date = mFormattedCheckinDate;
			 String checkin_time = mFormattedCheckinTime;
			 String checkout_date = mFormattedCheckoutDate;
			 int adult_qty = mAdultQty;
			 int child_qty = mChildQty;
			 int infant_qty = mInfantQty;
			 String buyer_name = txtBuyerName.getText().toString();
			 String buyer_email = txtBuyerEmail.getText().toString();
			 String buyer_mobile = txtBuyerMobile.getText().toString();
			 String buyer_passport_country_id = null;
			 String buyer_passport_country_name = null;
			 String special_request = txtSpecialRequest.getText().toString();

			 // The mobile number must start with "+"; otherwise nothing is built and a toast asks
			 // for the country code.
			 if (buyer_mobile.substring(0, 1).equals("+") == true) {

				if (mData.getBookingPassportCountryRequired() == 1){
					// The selected position is used as an index into MainActivity.COUNTRIES, which
					// works because the adapter lists countries in that order.
					if (spnPassportCountry.getSelectedItemId() != Spinner.INVALID_ROW_ID){
						CountryModel selCountry = MainActivity.COUNTRIES.get( spnPassportCountry.getSelectedItemPosition() );
						buyer_passport_country_id = selCountry.getID();
						buyer_passport_country_name = selCountry.getName();
					}
				}
				 
				InputPlaceModel inputModel = new InputPlaceModel(checkin_date, checkin_time, checkout_date, adult_qty, child_qty, infant_qty, buyer_name, buyer_email, buyer_mobile, buyer_passport_country_id, buyer_passport_country_name, special_request);

				int totalAdult = 0, totalChild = 0, totalInfant = 0;
				// Stay length given to every item: the days between check-in and checkout when a
				// checkout date exists, raised to 1 if the difference is 0 or negative, and 1 when
				// there is no checkout date.
				long duration = 1;

				if (checkout_date != null){
					Date checkinDate = Helper.getDateFromFormattedDate(checkin_date);
					Date checkoutDate = Helper.getDateFromFormattedDate(checkout_date);
					duration = Helper.getDaysBetween(checkinDate, checkoutDate);
					if (duration < 1) duration = 1;
				}
				 
				for (int i = 0; i < mData.getItems().length; i++){ // loop for every item
					 
					 PlaceItemShortModel item = mData.getItems()[i];
					 
					 // Finds the quantity field by the id set in renderLayoutData (item index +
					 // 1), so the ids and the item order must match.
					 TextView tv = (TextView) findViewById(i+1);
					 
					 // The field always holds digits, written either by renderLayoutData or by the
					 // picker callback.
					 int qty = Integer.valueOf((String) tv.getText());

					 // input only if qty is not zero
					 if (qty > 0){

						 long item_id = item.getID();
						 String item_name = item.getName();
						 String age_group = "";
						 String currency_id = item.getCurrencyID();
						 String fprice = item.getFSalePrice();
						 float price = item.getSalePrice();									
	
						 // create new item
						 InputPlaceItemModel inputItemModel = new InputPlaceItemModel(item_id, item_name, qty, duration, age_group, currency_id, fprice, price);
								 
						 // add to ordered items
						 inputModel.AddItem(inputItemModel);
	 
						 // Capacity is multiplied by quantity. For example, 2 of an item for 2
						 // adults covers 4 adults, which satisfies a request for 3.
						 totalAdult += item.getCapacityAdult() * qty;
						 totalChild += item.getCapacityChild() * qty;
						 totalInfant += item.getCapacityInfant() * qty;
						
					}

				}

				// Fails when every quantity is 0; otherwise the chosen items must cover each
				// requested age group on its own.
				if ((inputModel.getItems() == null) || (inputModel.getItems().size() == 0)){

					 // toast - error message
					Toast.makeText(getApplicationContext(), R.string.error_incomplete_items, Toast.LENGTH_SHORT).show();

				}
				else if (totalAdult < mAdultQty || totalChild < mChildQty || totalInfant < mInfantQty){

					 // toast - error message
					Toast.makeText(getApplicationContext(), R.string.error_order_not_sufficient_for_guests, Toast.LENGTH_SHORT).show();
						
				}
				else{

					// Places that book per passenger get one placeholder pax per requested guest,
					// added in adult, child, infant order, each with the same default details and
					// only the age group changed.
					if (mData.getBookingWithPax() == 1){

						// Default birth date set 50 years before today.
						Calendar c1 = Calendar.getInstance();
					    c1.add(Calendar.YEAR, -50);
						
					    // Default passport expiry set 5 years after today.
					    Calendar c2 = Calendar.getInstance();
					    c2.add(Calendar.YEAR, +5);

						 // placeholder pax values
						 String passport_no = "";
						 String name = "";
						 String gender = "MALE";
						 String dob = Helper.getFormattedDateFromDate(c1.getTime());
						 String age_group = "";
						 String passport_expiry =  Helper.getFormattedDateFromDate(c2.getTime());
						 String nationality_id = "SG";
						 String nationality_name = "SINGAPOREAN";
						 String issue_country_id = "SG";
						 String issue_country_name = "SINGAPORE";
						 long item_id = 0;
						 String item_name = "";
						 
						 String age_date_comparer = inputModel.getCheckinDate();

						 for (int i = 0; i < inputModel.getAdultQty(); i++){
	
							 // age adult
							 age_group = "A";
							 
							 // create prospective pax
							 InputPaxModel inputPaxModel = new InputPaxModel(passport_no, name, gender, dob, age_group, passport_expiry, nationality_id, nationality_name, issue_country_id, issue_country_name, item_id, item_name, age_date_comparer);
								 
							 // add to pax list
							 inputModel.AddPax(inputPaxModel);
	
						 }
	
						 for (int i = 0; i < inputModel.getChildQty(); i++){
	
							 // age child
							 age_group = "C";
							 
							 // create prospective pax
							 InputPaxModel inputPaxModel = new InputPaxModel(passport_no, name, gender, dob, age_group, passport_expiry, nationality_id, nationality_name, issue_country_id, issue_country_name, item_id, item_name, age_date_comparer);
								 
							 // add to pax list
							 inputModel.AddPax(inputPaxModel);
	
						 }
	
						 for (int i = 0; i < inputModel.getInfantQty(); i++){
	
							 // age infant
							 age_group = "I";
							 
							 // create prospective pax
							 InputPaxModel inputPaxModel = new InputPaxModel(passport_no, name, gender, dob, age_group, passport_expiry, nationality_id, nationality_name, issue_country_id, issue_country_name, item_id, item_name, age_date_comparer);
								 
							 // add to pax list
							 inputModel.AddPax(inputPaxModel);
	
						 }
						
					}

					// save as current order
					MainActivity.ORDER_INPUT_PLACE = inputModel;

					 // navigate to pax activity
					Intent intent = new Intent(this, OrderPlacePaxActivity.class);
					// The order is passed through MainActivity.ORDER_INPUT_PLACE, set just above;
					// this intent carries no extras.
					startActivity(intent);
					
					
				}
								 
			 }
			 else{
				 Toast.makeText(getApplicationContext(), R.string.error_mobile_without_country_code, Toast.LENGTH_SHORT).show();
			 }
			 
		 }
			 
	}

	

	/**
	 * Toggles the window's indeterminate progress indicator, requested in onCreate.
	 */
	public void ShowProgressBar(){
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	public void HideProgressBar(){
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal,
			boolean isNegative, double fullNumber) {
		// The reference is the view id given in renderLayoutData, so the picked quantity goes back
		// into the field that opened the picker.
		TextView tv = (TextView) findViewById(reference);
		tv.setText( String.valueOf(number) );		
	}

}
