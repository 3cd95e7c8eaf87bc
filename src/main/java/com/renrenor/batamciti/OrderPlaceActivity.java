/*
 * Lets the user pick check-in and check-out dates, a check-in time and guest counts for the place
 * held in MainActivity.ORDER_CURRENT_PLACE, then asks the server for prices and opens
 * OrderPlacePriceActivity. onCreate wires every input to a picker dialog, and the picker results
 * come back through the dialog-handler callbacks at the bottom of the class. loadData first
 * fetches the allowed date range and the blocked dates, then fills the form through
 * renderLayoutData and updateInitDateValue; until that finishes, the date pickers refuse to open.
 * checkPrice reads the form's TextViews back as its input, stores the priced items on the shared
 * place model and passes the chosen values to the price screen as intent extras.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidListener;
import com.caldroid.CalendarHelper;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPlaceActivity extends SherlockFragmentActivity implements TimePickerDialogFragment.TimePickerDialogHandler, NumberPickerDialogFragment.NumberPickerDialogHandler{

    /**
     * Reference ids given to each NumberPickerBuilder so that onDialogNumberSet can tell which
     * quantity field the picked number belongs to.
     */
    static final int ADULT_QTY_ID = 0;
    static final int CHILD_QTY_ID = 1;
    static final int INFANT_QTY_ID = 2;

    private ImageView imgPhoto;
    private TextView tvName;
    private TextView tvCheckinDate;
    private TextView tvCheckinTime;
    private TextView tvCheckoutDate;
    private TextView tvAdultQty;
    private TextView tvChildQty;
    private TextView tvInfantQty;
    private ActionBar mActionBar;

    private TextView tvCheckinDateLabel;
    private TextView tvCheckinTimeLabel;
    private TextView tvCheckoutDateLabel;
    private TextView tvAdultQtyLabel;
    private TextView tvBookingConditions;

    private RelativeLayout panelCheckinTime;
    private RelativeLayout panelCheckoutDate;
    private RelativeLayout panelAdultQty;
    private RelativeLayout panelChildQty;
    private RelativeLayout panelInfantQty;

    private Button btnCheckPrice;

    /**
     * The place being booked, taken from MainActivity.ORDER_CURRENT_PLACE in onCreate and written
     * back there by checkPrice once prices are attached.
     */
    private PlaceModel mData;

    /**
     * Holds whichever calendar dialog was opened last; both date listeners dismiss it through this
     * field, so each click handler replaces it before showing.
     */
    private CaldroidFragment dialogCaldroidFragment;


    /**
     * Bounds of the bookable range from the blocked-dates response; they stay null until loadData
     * succeeds, and the date click handlers check mMaxDate for that.
     */
    private Date mMinDate;
    private Date mMaxDate;
    /**
     * Blocked dates as the raw strings sent by the server; they are passed straight to Caldroid
     * and are converted for comparison in isValidInitDate.
     */
    private ArrayList<String> mBlockedDates = new ArrayList<String>();

    /**
     * Both templates append System.currentTimeMillis() as a last %d, so each request URL differs
     * even when the place and dates repeat.
     */
    private static String API_BLOCKED_DATES_URL = "https://www.service.example/svc2/place_blocked_dates/YOUR_API_KEY/%d/%d";
    private static String API_AVAILABILITY_URL = "https://www.service.example/svc2/place_availability/YOUR_API_KEY/%d/%s/%s/%s/%d";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, and it is what makes ShowProgressBar and HideProgressBar
        // able to show the spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The place must already be stored in this static field before the activity starts; every
        // later step dereferences mData.
        mData = MainActivity.ORDER_CURRENT_PLACE;

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle("Make Order");

        setContentView(R.layout.activity_order_place);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        tvName = (TextView) findViewById(R.id.tvName);
        tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);
        tvCheckinDate =(TextView)findViewById(R.id.tvCheckinDate);
        tvCheckinTime =(TextView)findViewById(R.id.tvCheckinTime);
        tvCheckoutDate = (TextView)findViewById(R.id.tvCheckoutDate);
        tvAdultQty = (TextView)findViewById(R.id.tvAdultQty);
        tvChildQty = (TextView)findViewById(R.id.tvChildQty);
        tvInfantQty = (TextView)findViewById(R.id.tvInfantQty);

        tvCheckinDateLabel = (TextView) findViewById(R.id.tvCheckinDateLabel);
        tvCheckinTimeLabel = (TextView) findViewById(R.id.tvCheckinTimeLabel);
        tvCheckoutDateLabel = (TextView) findViewById(R.id.tvCheckoutDateLabel);
        tvAdultQtyLabel = (TextView) findViewById(R.id.tvAdultQtyLabel);


        panelCheckinTime =  (RelativeLayout)findViewById(R.id.panelCheckinTime);
        panelCheckoutDate =  (RelativeLayout)findViewById(R.id.panelCheckoutDate);
        panelAdultQty =  (RelativeLayout)findViewById(R.id.panelAdultQty);
        panelChildQty =  (RelativeLayout)findViewById(R.id.panelChildQty);
        panelInfantQty =  (RelativeLayout)findViewById(R.id.panelInfantQty);

        btnCheckPrice = (Button) findViewById(R.id.btnCheckPrice);

        final CaldroidListener checkindatelistener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                // Reads the current check-out back from its display text, so that text must
                // already hold a date in the format Helper parses.
                Date checkoutDate = Helper.getDateFromFormattedDate((String) tvCheckoutDate.getText());
                String formattedDate = Helper.getFormattedDateFromDate(date);

                // Keeps check-out strictly after check-in: with check-out on the 10th, picking the
                // 12th as check-in moves check-out to the 13th.
                if (checkoutDate.before(date) || checkoutDate.equals(date) ) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    c.add(Calendar.DATE,1);
                    Date minCheckoutDate = c.getTime();
                    String formattedCheckoutDate = Helper.getFormattedDateFromDate(minCheckoutDate);
                    tvCheckoutDate.setText(formattedCheckoutDate);
                }

                tvCheckinDate.setText(formattedDate);
                // Dismisses only after a valid pick; any check-in date in the allowed range is
                // accepted.
                dialogCaldroidFragment.dismiss();
            }

        };

        final CaldroidListener checkoutdatelistener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                Date checkinDate = Helper.getDateFromFormattedDate((String) tvCheckinDate.getText());
                String formattedDate = Helper.getFormattedDateFromDate(date);

                // A check-out on or before check-in is rejected with a toast, and the dialog stays
                // open so the user can pick again.
                if (checkinDate.after(date) || checkinDate.equals(date)) {
                    Toast.makeText(getApplicationContext(), "Invalid check-out date", Toast.LENGTH_SHORT).show();
                } else {
                    tvCheckoutDate.setText(formattedDate);
                    dialogCaldroidFragment.dismiss();
                }

            }

        };


        // Copied into a final local so the anonymous click listeners below can read the saved
        // state.
        final Bundle state = savedInstanceState;
        //set listener for date picker
        tvCheckinDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The allowed dates come with the blocked dates; until they are loaded no date can
                // be picked.
                if (mMaxDate == null) {
                    return;
                }

                dialogCaldroidFragment = new CaldroidFragment();
                dialogCaldroidFragment.setMinDate(mMinDate);

                // With an open date or no end date, the range is capped at mMaxDate only if
                // mMaxDate is still in the future; otherwise the calendar has no upper bound.
                if (mData.getIsOpenDate() == 1 || mData.getEndDate() == null || mData.getEndDate().length() == 0){
                    if (mMaxDate.after(new Date())){
                        dialogCaldroidFragment.setMaxDate(mMaxDate);
                    }
                } else {
                    Date endDate = new Date();
                    try {
                        // If parsing fails, endDate stays at now, so mMaxDate.before(endDate) is
                        // false for any future mMaxDate and the end-date string is used as the
                        // cap.
                        endDate = CalendarHelper.getDateFromString(mData.getEndDate(),"yyyy-MM-dd");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Uses the earlier of the two limits. For example, with mMaxDate on 31 Dec and
                    // an end date of 30 Jun, the cap is 30 Jun.
                    if ( (mMaxDate.after(new Date())) && (mMaxDate.before(endDate))){
                        dialogCaldroidFragment.setMaxDate(mMaxDate);
                    } else {
                        dialogCaldroidFragment.setMaxDateFromString(mData.getEndDate(),"yyyy-MM-dd");
                    }
                }


                dialogCaldroidFragment.setDisableDatesFromString(mBlockedDates);

                dialogCaldroidFragment.setCaldroidListener(checkindatelistener);


                // If activity is recovered from rotation
                if (state != null) {
                    // Reattaches dialog state saved under these keys. The title is put into the
                    // arguments in both branches, so a restored dialog keeps its title.
                    dialogCaldroidFragment.restoreDialogStatesFromKey(
                            getSupportFragmentManager(), state,
                            "DIALOG_CALDROID_SAVED_STATE", "CALDROID_DIALOG_FRAGMENT");
                    Bundle args = dialogCaldroidFragment.getArguments();
                    if (args == null) {
                        args = new Bundle();
                        dialogCaldroidFragment.setArguments(args);
                    }
                    args.putString("dialogTitle", "Select a date");
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("dialogTitle", "Select a date");
                    dialogCaldroidFragment.setArguments(bundle);
                }

                dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
            }
        });


        tvCheckinTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No reference is set, because only one time field exists; the picked value
                // arrives in onDialogTimeSet.
                TimePickerBuilder tpb = new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light);
                tpb.show();
            }
        });

        tvCheckoutDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // as for check-in, no date can be picked before the allowed dates are loaded
                if (mMaxDate == null) {
                    return;
                }

                // check-out must be at least one day after check-in
                Date checkinDate = Helper.getDateFromFormattedDate((String) tvCheckinDate.getText());
                // Adds one calendar day, so a check-in on 31 Jan gives a minimum check-out of 1
                // Feb.
                Calendar c = Calendar.getInstance();
                c.setTime(checkinDate);
                c.add(Calendar.DATE,1);
                Date minCheckoutDate = c.getTime();

                dialogCaldroidFragment = new CaldroidFragment();
                dialogCaldroidFragment.setMinDate(minCheckoutDate);

                // Applies the same upper-bound rule as the check-in picker, so both pickers share
                // one range; only the lower bound differs.
                if (mData.getIsOpenDate() == 1 || mData.getEndDate() == null || mData.getEndDate().length() == 0){
                    if (mMaxDate.after(new Date())){
                        dialogCaldroidFragment.setMaxDate(mMaxDate);
                    }
                } else {
                    Date endDate = new Date();
                    try {
                        endDate = CalendarHelper.getDateFromString(mData.getEndDate(),"yyyy-MM-dd");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if ( (mMaxDate.after(new Date())) && (mMaxDate.before(endDate))){
                        dialogCaldroidFragment.setMaxDate(mMaxDate);
                    } else {
                        dialogCaldroidFragment.setMaxDateFromString(mData.getEndDate(),"yyyy-MM-dd");
                    }
                }

                dialogCaldroidFragment.setDisableDatesFromString(mBlockedDates);

                dialogCaldroidFragment.setCaldroidListener(checkoutdatelistener);

                // If activity is recovered from rotation
                if (state != null) {
                    dialogCaldroidFragment.restoreDialogStatesFromKey(
                            getSupportFragmentManager(), state,
                            "DIALOG_CALDROID_SAVED_STATE", "CALDROID_DIALOG_FRAGMENT");
                    Bundle args = dialogCaldroidFragment.getArguments();
                    if (args == null) {
                        args = new Bundle();
                        dialogCaldroidFragment.setArguments(args);
                    }
                    args.putString("dialogTitle", "Select a date");
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("dialogTitle", "Select a date");
                    dialogCaldroidFragment.setArguments(bundle);
                }

                dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
            }
        });

        tvAdultQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limits come from the place model. The label repeats tvAdultQtyLabel, which
                // renderLayoutData may have changed to "Guest".
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setReference(ADULT_QTY_ID)
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(mData.getBookingAdultMin())
                        .setMaxNumber(mData.getBookingAdultMax())
                        .setLabelText((String) tvAdultQtyLabel.getText());
                npb.show();
            }
        });

        tvChildQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setReference(CHILD_QTY_ID)
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(mData.getBookingChildMin())
                        .setMaxNumber(mData.getBookingChildMax())
                        .setLabelText("CHILD");
                npb.show();
            }
        });

        tvInfantQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setReference(INFANT_QTY_ID)
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(mData.getBookingInfantMin())
                        .setMaxNumber(mData.getBookingInfantMax())
                        .setLabelText("INFANT");
                npb.show();
            }
        });

        btnCheckPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPrice();
            }
        });

        loadData();

    }

    @Override
    public void onStart() {

        super.onStart();

        // Tracking with google analytics
        EasyTracker.getInstance().activityStart(this);

    }

    @Override
    public void onStop() {

        super.onStop();

        // Tracking with google analytics
        EasyTracker.getInstance().activityStop(this);

    }


    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before finishing, so it closes only one instance of this screen each
        // time it is set.
        if (MainActivity.ORDER_COMPLETED == true) {
            MainActivity.ORDER_COMPLETED = false;
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the action bar shows only the home-up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selection finishes the activity; in practice that is the home-up arrow enabled in
        // onCreate.
        finish();
        return true;
    }


    private void loadData(){

        ShowProgressBar();

        // The place ID and the current time in milliseconds both fill %d slots, which accept an
        // int and a long.
        String url = String.format(
                API_BLOCKED_DATES_URL,
                mData.getID(),
                System.currentTimeMillis()
        );

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                if (response == null) {
                    Toast.makeText(getBaseContext(),R.string.error_network_problem,Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject result = new JSONObject(response);
                        try {
                            // A ParseException here leaves mMinDate and mMaxDate unchanged and
                            // skips straight to reading the blocked dates.
                            mMinDate = CalendarHelper.getDateFromString(result.getString("min_date"),"yyyy-MM-dd");

                            mMaxDate = CalendarHelper.getDateFromString(result.getString("max_date"),"yyyy-MM-dd");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // Each entry is expected to be an object with a "date" string; a missing
                        // or null array leaves the list empty.
                        if (!result.isNull("blocked_dates")) {
                            JSONArray jblockeddates = result.getJSONArray("blocked_dates");
                            for (int i = 0; i < jblockeddates.length(); i++) {
                                JSONObject jblockeddate = jblockeddates.getJSONObject(i);
                                mBlockedDates.add(jblockeddate.getString("date"));
                            }
                        }

                        //display the data
                        renderLayoutData();
                        // Runs after renderLayoutData because it overwrites the check-in and
                        // check-out text that renderLayoutData set.
                        updateInitDateValue();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(Throwable e,String response) {
                Toast.makeText(getApplicationContext(),R.string.error_network_problem,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the spinner from ShowProgressBar is
                // always cleared.
                HideProgressBar();
            }
        });

    }

    private void checkPrice() {

        // The check-in text stays empty until loadData has filled the form, so a press before that
        // does nothing.
        if (tvCheckinDate.getText().length() == 0) {
            return;
        }

        if (mData.getBookingAdultMax() > 0) {
            // Hidden adult panels hold "0" from renderLayoutData, so this parse only runs when the
            // field shows a picker result or the minimum.
            int adultQty = Integer.valueOf((String) tvAdultQty.getText());
            if (adultQty == 0) {
                Toast.makeText(getApplicationContext(),R.string.error_incorrect_qty,Toast.LENGTH_SHORT).show();
                return;
            }
        }

        JSONObject jcurrency;

        try {
            jcurrency = JSONSharedPreferences.loadJSONObject(
                    getBaseContext(),
                    MainActivity.PREF_NAME,
                    MainActivity.PREF_KEY_CURRENCY
            );
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Blocks repeated presses while the request is in flight; onFinish re-enables the button.
        btnCheckPrice.setEnabled(false);

        ShowProgressBar();

        //format date data for posting
        String startDate = Helper.getFormattedPostDateFromddMMMyyyy((String)tvCheckinDate.getText());
        String endDate = Helper.getFormattedPostDateFromddMMMyyyy((String)tvCheckoutDate.getText());
        String checkinTime = (String)tvCheckinTime.getText();
        if (checkinTime != null && checkinTime.length() > 0) {
            // The picked "14:00" is sent as "1400" in the URL path.
            checkinTime = checkinTime.replace(":", "");
        }

        String url = String.format(
                API_AVAILABILITY_URL,
                mData.getID(),
                startDate,
                endDate,
                checkinTime,
                System.currentTimeMillis()
        );

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                if (response == null) {
                    Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A non-null "error" field is shown to the user as is, and the price
                        // screen is not opened.
                        if (!result.isNull("error")) {
                            Toast.makeText(getApplicationContext(),result.getString("error"),Toast.LENGTH_SHORT).show();

                        } else {
                            //save data to object
                            mData.setBlockedItemIDs(result.getJSONArray("blocked_items"));

                            // The rate arrives as a string and is parsed before being passed with
                            // the stored currency_id, so setItems receives the rate as a float.
                            float xrate = Float.valueOf(result.getString("rate"));
                            mData.setItems(result.getJSONArray("items"),jcurrency.getString("currency_id"),xrate);

                            //start activity

                            MainActivity.ORDER_CURRENT_PLACE = mData;

                            Intent intent = new Intent(OrderPlaceActivity.this, OrderPlacePriceActivity.class);


                            intent.putExtra("formattedCheckinDate",(String)tvCheckinDate.getText());

                            // When no check-out is required, the check-in date is sent as the
                            // check-out instead of the hidden field's value.
                            if (mData.getBookingCheckoutDateRequired() == 0) {
                                intent.putExtra("formattedCheckoutDate",(String)tvCheckinDate.getText());
                            } else {
                                intent.putExtra("formattedCheckoutDate",(String)tvCheckoutDate.getText());
                            }

                            intent.putExtra("formattedCheckinTime",(String)tvCheckinTime.getText());

                            // Quantities are passed as the displayed strings, not parsed ints.
                            intent.putExtra("adultQty",(String)tvAdultQty.getText());
                            intent.putExtra("childQty",(String)tvChildQty.getText());
                            intent.putExtra("infantQty",(String)tvInfantQty.getText());

                            startActivity(intent);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Throwable e,String response) {
                Toast.makeText(getApplicationContext(),R.string.error_network_problem,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                HideProgressBar();
                btnCheckPrice.setEnabled(true);
            }
        });

    }

    /**
     * Returns false when the date, shown in display format, matches any blocked date converted to
     * that same format. The check is a linear scan over mBlockedDates.
     */
    private boolean isValidInitDate(Date initDate) {

        String initDateString = Helper.getFormattedDateFromDate(initDate);
        for (String tempDateString : mBlockedDates) {
            String blockedDateString = Helper.getFormattedDateFromShortDateString(tempDateString);
            if (blockedDateString.equals(initDateString)){
                return false;
            }
        }

        return true;

    }

    /**
     * Sets the first selectable check-in date only when the server returned blocked dates;
     * otherwise the dates from renderLayoutData stay. The search starts from the latest of now,
     * MainActivity.SALE_DATE and mMinDate, and steps one day at a time until a date is not in
     * mBlockedDates. For example, if today is the 5th and the 5th and 6th are blocked, check-in
     * becomes the 7th.
     */
    private void updateInitDateValue() {

        // An empty list means nothing is blocked, so renderLayoutData's dates stand.
        if (mBlockedDates.size() == 0) {
            return;
        }

        Date currentDate = new Date(System.currentTimeMillis());
        if (currentDate.before(MainActivity.SALE_DATE)) {
            currentDate = MainActivity.SALE_DATE;
        }
        if (currentDate.before(mMinDate)) {
            currentDate = mMinDate;
        }

        // advance to the first date that is not blocked
        boolean isValid = false;
        // The loop ends because the blocked list is finite, so some later day is always unblocked.
        while (!isValid) {
            if (isValidInitDate(currentDate)){
                isValid = true;
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                c.add(Calendar.DATE,1);
                currentDate = c.getTime();
            }
        }

        tvCheckinDate.setText(Helper.getFormattedDateFromDate(currentDate));
        // When check-out is required, it is moved to the day after the new check-in, keeping the
        // one-night minimum.
        if (mData.getBookingCheckoutDateRequired() == 1) {
            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);
            c.add(Calendar.DATE,1);
            tvCheckoutDate.setText(Helper.getFormattedDateFromDate(c.getTime()));
        }

    }



    /**
     * Fills the header and sets each optional panel's visibility and default value from the place
     * model. It must run after mMinDate is loaded, since the default check-in is the later of
     * mMinDate and MainActivity.SALE_DATE.
     */
    private void renderLayoutData() {

        AQuery aq = new AQuery(this);
        // Loads the thumbnail with memory and file caching, no target width, and no_photo as the
        // fallback image.
        aq.id(imgPhoto).image(mData.getPhotoT(),true,true,0,R.drawable.no_photo);
        tvName.setText(mData.getName());
        tvBookingConditions.setText(mData.getBookingTerms());
        if (mMinDate.before(MainActivity.SALE_DATE)) {
            tvCheckinDate.setText(Helper.getFormattedDateFromDate(MainActivity.SALE_DATE));
        } else {
            tvCheckinDate.setText(Helper.getFormattedDateFromDate(mMinDate));
        }


        // process the panel for checkin date

        if (mData.getBookingCheckinDateLabel() != null && mData.getBookingCheckinDateLabel().length() > 0) {
            tvCheckinDateLabel.setText(mData.getBookingCheckinDateLabel());
        }

        // process the panel for checkin time
        if (mData.getBookingCheckinTimeRequired() == 1) {
            if (mData.getBookingCheckinTimeLabel() != null && mData.getBookingCheckinTimeLabel().length() > 0)
                tvCheckinTimeLabel.setText(mData.getBookingCheckinTimeLabel());
            // Gives a default check-in time; checkPrice sends whatever this field holds.
            tvCheckinTime.setText("14:00");
            panelCheckinTime.setVisibility(View.VISIBLE);
        }
        else {
            panelCheckinTime.setVisibility(View.GONE);
        }

        // process the panel for checkout date
        if (mData.getBookingCheckoutDateRequired() == 1) {
            if (mData.getBookingCheckoutDateLabel() != null && mData.getBookingCheckoutDateLabel().length() > 0) tvCheckoutDateLabel.setText(mData.getBookingCheckoutDateLabel());

            Calendar c = Calendar.getInstance();

            // Uses the same base date as the check-in default, so the default check-out falls one
            // day after the default check-in.
            if (mMinDate.before(MainActivity.SALE_DATE)){
                c.setTime(MainActivity.SALE_DATE);
            } else {
                c.setTime(mMinDate);
            }
            c.add(Calendar.DATE,1);

            tvCheckoutDate.setText(Helper.getFormattedDateFromDate(c.getTime()));
            panelCheckoutDate.setVisibility(View.VISIBLE);
        }
        else {
            Date date = new Date();
            // The hidden check-out still gets today's date so checkPrice can format it for the
            // URL; the intent extra replaces it with the check-in date.
            tvCheckoutDate.setText(Helper.getFormattedDateFromDate(date));
            panelCheckoutDate.setVisibility(View.GONE);
        }

        //process the panel for adult qty
        if (mData.getBookingAdultMax() > 0){
            // With no children allowed, the adult count is labelled "Guest" instead.
            if (mData.getBookingChildMax() == 0) {
                tvAdultQtyLabel.setText("Guest");
            }

            // Each visible quantity starts at the model's minimum; a hidden one is set to "0" so
            // it still parses as an int.
            tvAdultQty.setText(String.valueOf(mData.getBookingAdultMin()));
            panelAdultQty.setVisibility(View.VISIBLE);
        }
        else {
            tvAdultQty.setText("0");
            panelAdultQty.setVisibility(View.GONE);
        }

        //process the panel for child qty
        if (mData.getBookingChildMax() > 0) {
            tvChildQty.setText(String.valueOf(mData.getBookingChildMin()));
            panelChildQty.setVisibility(View.VISIBLE);
        }
        else {
            tvChildQty.setText("0");
            panelChildQty.setVisibility(View.GONE);
        }

        //process the panel for infant qty
        if (mData.getBookingInfantMax() > 0) {
            tvInfantQty.setText(String.valueOf(mData.getBookingInfantMin()));
            panelInfantQty.setVisibility(View.VISIBLE);
        }
        else {
            tvInfantQty.setText("0");
            panelInfantQty.setVisibility(View.GONE);
        }


    }


    public void ShowProgressBar() {
        // Shows the action bar spinner enabled by the window feature requested in onCreate.
        setSupportProgressBarIndeterminateVisibility(true);
    }



    public void HideProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }


    @Override
    public void onDialogNumberSet(int reference, int number, double decimal,
                                  boolean isNegative, double fullNumber) {

        // Only the whole number is used, because the decimal and sign controls are hidden in every
        // builder; unknown references are ignored.
        switch (reference) {
            case ADULT_QTY_ID:
                tvAdultQty.setText(String.valueOf(number));
                break;

            case CHILD_QTY_ID:
                tvChildQty.setText(String.valueOf(number));
                break;

            case INFANT_QTY_ID:
                tvInfantQty.setText(String.valueOf(number));
                break;

            default:
                break;
        }

    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
        // Pads each part to two digits, so 9 and 5 become "09:05", which checkPrice sends as
        // "0905".
        tvCheckinTime.setText(String.format("%02d:%02d", hourOfDay, minute));
    }
}
