/*
 * Edits one passenger of an order: the passenger model and its list index arrive as extras, and
 * the form is filled from that model. Countries load once from a bundled JSON asset into the
 * shared MainActivity.COUNTRIES list, and both country spinners are built from it in the same
 * order. On save, the fields are validated, including the age against the passenger's age group,
 * and copied into the model. The model then replaces its slot in either the travel-package order
 * or the place order, unless another passenger in that list has the same name and passport.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.andreabaccega.widget.FormEditText;
import com.doomonafireball.betterpickers.datepicker.DatePickerBuilder;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.renrenor.batamciti.model.CountryModel;
import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.utility.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class PaxEditActivity extends SherlockFragmentActivity implements
		DatePickerDialogFragment.DatePickerDialogHandler {

	/**
	 * Each field here is filled in onCreate before loadCountries runs, because renderLayout writes
	 * into all of them.
	 */
	private FormEditText txtName;
	private FormEditText txtPassportNo;
	private Spinner spnGender;
	private Spinner spnNationality;
	private Spinner spnCountryIssue;
	private TextView tvDOB;
	private TextView tvPassportExpiry;
	private Button btnSave;

	/**
	 * The passenger being edited. save() writes the form into this same object and then stores it
	 * back into the order list.
	 */
	private InputPaxModel mData;
	private ActionBar mActionBar;
	/**
	 * Index of this passenger in the order's passenger list. save() replaces that slot, and
	 * isPaxExist skips it so the passenger is not counted as a duplicate of itself.
	 */
	private int mRef;
	// position of the nationality last shown; the spinner starts at 0
	private int mNationalityPosition;
	/**
	 * Reference codes given to the date picker and handed back in onDialogDateSet. They tell the
	 * two date fields apart; any reference other than DOB_ID is treated as the passport expiry.
	 */
	private int DOB_ID = 11;
	private int PASSPORT_EXPIRY_ID = 12;
	private ArrayAdapter<String> mCountryAdapter;
	private ArrayAdapter<String> mNationalityAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_paxedit);

		// get extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mData = extras.getParcelable("data");
			mRef = extras.getInt("ref");

			mActionBar.setTitle(mData.getAgeGroupDesc());
		}

		txtName = (FormEditText) findViewById(R.id.txtName);
		txtPassportNo = (FormEditText) findViewById(R.id.txtPassportNo);
		spnGender = (Spinner) findViewById(R.id.spnGender);
		spnNationality = (Spinner) findViewById(R.id.spnNationality);
		spnCountryIssue = (Spinner) findViewById(R.id.spnCountryIssue);
		tvDOB = (TextView) findViewById(R.id.tvDOB);
		tvPassportExpiry = (TextView) findViewById(R.id.tvPassportExpiry);
		btnSave = (Button) findViewById(R.id.btnSave);

		// selecting another nationality also selects the same issuing country; the passenger's
		// own nationality, reported once the spinner is laid out, keeps the saved issuing country
		spnNationality
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Spinner positions index MainActivity.COUNTRIES for both spinners, so the
						// same position gives the same country in each list.
						if (position != mNationalityPosition) {
							mNationalityPosition = position;
							spnCountryIssue.setSelection(position);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		tvDOB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerBuilder dpb = new DatePickerBuilder()
						.setFragmentManager(getSupportFragmentManager())
						.setReference(DOB_ID)
						.setStyleResId(R.style.BetterPickersDialogFragment_Light);
				dpb.show();
			}
		});

		tvPassportExpiry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerBuilder dpb = new DatePickerBuilder()
						.setFragmentManager(getSupportFragmentManager())
						.setReference(PASSPORT_EXPIRY_ID)
						.setStyleResId(R.style.BetterPickersDialogFragment_Light);
				dpb.show();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});

		loadCountries();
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

	/**
	 * Every menu item closes the screen without saving, including the home-as-up arrow enabled in
	 * onCreate.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	private void save() {
		// Both text validators run before anything is read. If either fails, the model and the
		// order stay untouched.
		if (!txtName.testValidity()
				|| !txtPassportNo.testValidity()) {
			return;
		}

		String name = txtName.getText().toString().trim();
		String passport_no = txtPassportNo.getText().toString().trim();

		// Each value starts as the model's stored value, and a form value only replaces it when
		// that field is non-empty or has a selection.
		String dob = mData.getDOB();
		String passport_expiry = mData.getPassportExpiry();
		String gender = spnGender.getSelectedItem().toString();
		String issueCountryID = mData.getIssueCountryID();
		String issueCountryName = mData.getIssueCountryName();
		String nationalityID = mData.getNationalityID();
		String nationalityName = mData.getNationalityName();

		// get from calendar
		if (tvDOB.getText().length() > 0) {
			// check the age again
			Date date = Helper.getDateFromFormattedDate((String) tvDOB
					.getText());
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			if (!isValidAge(mData.getAgeGroup(), cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))) {
				return;
			}

			dob = (String) tvDOB.getText();
		}

		if (tvPassportExpiry.getText().length() > 0) {
			passport_expiry = (String) tvPassportExpiry.getText();
		}

		// get combo ID
		if (spnCountryIssue.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
			// The spinner position maps straight to a MainActivity.COUNTRIES index. This holds
			// only because setupCountryAndNationalityAdapter builds both adapters from that list
			// in the same order.
			CountryModel selCountry = MainActivity.COUNTRIES
					.get(spnCountryIssue.getSelectedItemPosition());
			issueCountryID = selCountry.getID();
			issueCountryName = selCountry.getName();
		}
		if (spnNationality.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
			CountryModel selNationality = MainActivity.COUNTRIES
					.get(spnNationality.getSelectedItemPosition());
			nationalityID = selNationality.getID();
			nationalityName = selNationality.getName();
		}

		// set to property
		mData.setName(name);
		mData.setPassportNo(passport_no);
		mData.setDOB(dob);
		mData.setPassportExpiry(passport_expiry);
		mData.setGender(gender);
		mData.setIssueCountryID(issueCountryID);
		mData.setIssueCountryName(issueCountryName);
		mData.setNationalityID(nationalityID);
		mData.setNationalityName(nationalityName);

		// replace value in edited position
		boolean isExist = false;
		// An item ID above zero sends the passenger to the travel-package order. Any other value
		// sends it to the place order, and the same duplicate check runs against whichever list is
		// chosen.
		if (mData.getItemID() > 0) {
			isExist = isPaxExist(
					MainActivity.ORDER_INPUT_TRAVEL_PACKAGE.getPaxs(),
					passport_no, name);
			// The model has already been changed at this point, so a duplicate warning still
			// leaves the new values in mData. The order list itself is not touched.
			if (isExist) {
				Toast.makeText(this,
						String.format("Passport %s (%s) already exist", name,
								passport_no), Toast.LENGTH_SHORT).show();
			} else {
				MainActivity.ORDER_INPUT_TRAVEL_PACKAGE.getPaxs().set(mRef,
						mData);

				// back to previous activity
				setResult(RESULT_OK);
				finish();
			}
		} else {
			isExist = isPaxExist(MainActivity.ORDER_INPUT_PLACE.getPaxs(),
					passport_no, name);
			if (isExist) {
				Toast.makeText(this,
						String.format("Passport %s (%s) already exist", name,
								passport_no), Toast.LENGTH_SHORT).show();
			} else {
				MainActivity.ORDER_INPUT_PLACE.getPaxs().set(mRef, mData);

				// back to previous activity
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Returns true if any other passenger has the same passport number and the same name, both
	 * compared without regard to case. For example, "ab123" with "Ann" matches an entry "AB123"
	 * with "ANN", but "AB123" with "Bob" does not match. Index mRef is skipped.
	 */
	private boolean isPaxExist(ArrayList<InputPaxModel> paxs,
			String passportNo, String name) {
		// make sure this passport no is unique
		int i;
		for (i = 0; i < paxs.size(); i++) {
			if (i == mRef) {
				continue;
			}

			InputPaxModel pax = paxs.get(i);

			if (pax.getPassportNo().equalsIgnoreCase(passportNo)
					&& pax.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;
	}

	private void loadCountries() {
		// Loading the asset blocks the UI thread, so the spinner indicator is simply kept off.
		setSupportProgressBarIndeterminateVisibility(false);

		// The parsed list is kept in a static field, so the asset is read only once, and later
		// opens of this screen reuse it.
		if (MainActivity.COUNTRIES == null) {
			try {
				InputStream inputStream = getAssets().open("country.json");

				// available() is used as the whole asset length, and a single read() is expected
				// to fill the buffer.
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);

				inputStream.close();
				String json = new String(buffer, "UTF-8");

				try {
					JSONObject object = new JSONObject(json);
					JSONArray arrItem = object.getJSONArray("data");
					// An empty data array returns before renderLayout, so in that case no field is
					// filled from the model.
					if (arrItem.length() == 0) {
						// no data, exit here
						return;
					}

					// populate list items first
					ArrayList<CountryModel> listItems = new ArrayList<CountryModel>();
					for (int i = 0; i < arrItem.length(); i++) {
						JSONObject jItem = arrItem.getJSONObject(i);

						CountryModel item = new CountryModel(jItem);
						listItems.add(item);
					}

					MainActivity.COUNTRIES = listItems;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		renderLayout();
	}

	/**
	 * Both lists come from one pass over MainActivity.COUNTRIES: country names for the issuing
	 * spinner and nationality labels for the nationality spinner. This keeps positions aligned
	 * between the spinners and the shared list.
	 */
	private void setupCountryAndNationalityAdapter() {
		// populate adapter
		ArrayList<String> listCountry = new ArrayList<String>();
		ArrayList<String> listNationality = new ArrayList<String>();

		// load countries
		for (CountryModel country : MainActivity.COUNTRIES) {
			listCountry.add(country.getName());
			listNationality.add(country.getNationality());
		}

		mCountryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listCountry);
		mCountryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnCountryIssue.setAdapter(mCountryAdapter);

		mNationalityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listNationality);
		mNationalityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnNationality.setAdapter(mNationalityAdapter);
	}

	/**
	 * The adapters must be set before any setSelection call, because selecting a position needs
	 * the items to exist.
	 */
	private void renderLayout() {
		setupCountryAndNationalityAdapter();

		txtName.setText(mData.getName());
		txtPassportNo.setText(mData.getPassportNo());

		// select appropriate item
		String[] genders = getResources().getStringArray(R.array.gender_arrays);
		for (int i = 0; i < genders.length; i++) {
			if (genders[i].equalsIgnoreCase(mData.getGender())) {
				spnGender.setSelection(i);
				break;
			}
		}
		for (int i = 0; i < MainActivity.COUNTRIES.size(); i++) {
			if (MainActivity.COUNTRIES.get(i).getID()
					.equals(mData.getNationalityID())) {
				spnNationality.setSelection(i);
				break;
			}
		}
		// The stored position equals the passenger's own nationality. When the listener reports
		// that position after layout, it does not overwrite the saved issuing country that is
		// selected next.
		mNationalityPosition = spnNationality.getSelectedItemPosition();
		for (int i = 0; i < MainActivity.COUNTRIES.size(); i++) {
			if (MainActivity.COUNTRIES.get(i).getID()
					.equals(mData.getIssueCountryID())) {
				spnCountryIssue.setSelection(i);
				break;
			}
		}
		tvDOB.setText(mData.getDOB());
		tvPassportExpiry.setText(mData.getPassportExpiry());
	}

	/**
	 * Rejects a negative age from Helper.getAge and shows a toast for each failure. Group "A"
	 * needs an age of at least 1, and group "C" needs an age from 1 to 11. Any other group is
	 * treated as an infant and accepts only age 0. For example, age 5 passes for "C", fails for
	 * "A", and fails for infants.
	 */
	private boolean isValidAge(String ageGroup, int year, int monthOfYear,
			int dayOfMonth) {
		boolean isValid = true;

		// make sure the age is valid based on selected group
		int age = Helper.getAge(year, monthOfYear, dayOfMonth);
		if (age < 0) {
			isValid = false;
			Toast.makeText(this, R.string.error_invalid_dob,
					Toast.LENGTH_SHORT).show();
		} else {
			if (ageGroup.equals("A")) {
				if (age < 1) {
					isValid = false;
					Toast.makeText(this, R.string.error_not_adult,
							Toast.LENGTH_SHORT).show();
				}
			} else if (ageGroup.equals("C")) {
				if (age < 1 || age > 11) {
					isValid = false;
					Toast.makeText(this, R.string.error_not_child,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (age > 0) {
					isValid = false;
					Toast.makeText(this, R.string.error_not_infant,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		return isValid;
	}

	@Override
	public void onDialogDateSet(int reference, int year, int monthOfYear,
			int dayOfMonth) {
		// One Calendar built from the picked values serves both branches. Its time of day stays at
		// the current time, and only the formatted date is used.
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth);

		if (reference == DOB_ID) {
			// An invalid birth date is not shown, so tvDOB keeps its previous text.
			if (isValidAge(mData.getAgeGroup(), year, monthOfYear, dayOfMonth)) {
				tvDOB.setText(Helper.getFormattedDateFromDate(cal.getTime()));
			}
		} else {
			tvPassportExpiry.setText(Helper.getFormattedDateFromDate(cal
					.getTime()));
		}
	}
}
