/*
 * Lets the user choose a check-in date and room, guest, child, infant and extra-night counts for
 * the package held in MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE, asks a server whether it is
 * available, and then opens the price screen. onCreate wires the views and click handlers and then
 * calls loadData. loadData fetches the allowed date range and the blocked dates, and its success
 * handler fills the layout and picks the first free check-in date. The date dialog opens only
 * after that fetch has set mMaxDate, and the number pickers report back through onDialogNumberSet
 * by reference 1 to 5. checkPrice reads the text views, calls the availability service, stores
 * priced items in the shared package and starts OrderTravelPackagePriceActivity, while onResume
 * closes this screen once MainActivity.ORDER_COMPLETED is set.
 */
package com.renrenor.batamciti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidListener;
import com.caldroid.CalendarHelper;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTravelPackageActivity extends SherlockFragmentActivity implements
        NumberPickerDialogFragment.NumberPickerDialogHandler{
    /**
     * Formatted with the package ID and the current time in milliseconds, so each request URL
     * differs from the last.
     */
    private static String API_BLOCKED_DATES_URL = "http://api.travel-booking.example/svc2/travel_package_blocked_dates/YOUR_API_KEY/%d/%d";
    /**
     * The placeholders take, in order, the package ID, the start date string, then the rooms,
     * guests, children, infants and extra nights counts.
     */
    private static String API_AVAILABILITY_URL = "http://api.travel-booking.example/svc2/travel_package_availability2/YOUR_API_KEY/%d/%s/%d/%d/%d/%d/%d";
    /**
     * Rebuilt on every tap of the check-in field and dismissed by the date listener once a date is
     * picked.
     */
    private CaldroidFragment dialogCaldroidFragment;

    /**
     * Shared package object taken from MainActivity; its flags and limits drive the layout and
     * pickers, and checkPrice fills it with items and services before handing it back.
     */
    private TravelPackageModel mData;
    private ActionBar mActionBar;

    private ImageView imgPhoto;
    private TextView tvName;
    private TextView tvBookingConditions;
    private TextView tvCheckinDate;
    private TextView tvRooms;
    private TextView tvGuests;
    private TextView tvChilds;
    private TextView tvInfants;
    private TextView tvExtNights;
    private Button btnCheckPrice;
    private RelativeLayout panelRooms;
    private RelativeLayout panelGuests;
    private RelativeLayout panelChilds;
    private RelativeLayout panelInfants;
    private RelativeLayout panelExtNights;

    /**
     * Raw date strings from the blocked_dates response; each successful load appends to the list,
     * which is passed to the calendar as disabled dates and compared in isValidInitDate.
     */
    private ArrayList<String> mBlockedDates = new ArrayList<String>();
    /**
     * Null until loadData succeeds; mMaxDate still being null is what keeps the date dialog from
     * opening.
     */
    private Date mMinDate;
    private Date mMaxDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or the window rejects the feature; it enables the
        // spinner toggled by ShowProgressBar and HideProgressBar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Read before any view wiring, because hasRoom, the limits and the allow flags below
        // decide which panels stay visible.
        mData = MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE;

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle("Make Order");

        setContentView(R.layout.activity_order_travel_package);

        panelRooms = (RelativeLayout) findViewById(R.id.panelRooms);
        panelGuests = (RelativeLayout) findViewById(R.id.panelGuests);
        panelChilds = (RelativeLayout) findViewById(R.id.panelChilds);
        panelInfants = (RelativeLayout) findViewById(R.id.panelInfants);
        panelExtNights = (RelativeLayout) findViewById(R.id.panelExtNights);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        tvName = (TextView) findViewById(R.id.tvName);
        tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);
        tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
        tvRooms = (TextView) findViewById(R.id.tvRooms);
        tvGuests = (TextView) findViewById(R.id.tvGuests);
        tvChilds = (TextView) findViewById(R.id.tvChilds);
        tvInfants = (TextView) findViewById(R.id.tvInfants);
        tvExtNights = (TextView) findViewById(R.id.tvExtNights);
        btnCheckPrice = (Button) findViewById(R.id.btnCheckPrice);

        // construct CaldroidListener
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Written as display text; checkPrice later converts it back with
                // getFormattedPostDateFromddMMMyyyy, so the two helpers must agree on one format.
                tvCheckinDate.setText(Helper.getFormattedDateFromDate(date));
                dialogCaldroidFragment.dismiss();
            }
        };

        // show caldroid dialog
        final Bundle state = savedInstanceState;
        tvCheckinDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the allowed dates come with the blocked dates; until they are loaded no date can be picked
                if (mMaxDate == null) {
                    return;
                }
                // A new fragment on each tap, so the min, max and disabled dates always reflect
                // the latest successful load.
                dialogCaldroidFragment = new CaldroidFragment();
                dialogCaldroidFragment.setMinDate(mMinDate);

                // use maxDate from the API only if it is after the current date and before mData.getEndDate()
                Date endDate = new Date();
                try {
                     endDate = CalendarHelper.getDateFromString(mData.getEndDate(), "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (mMaxDate.after(new Date()) && mMaxDate.before(endDate)) {
                    dialogCaldroidFragment.setMaxDate(mMaxDate);
                }
                else {
                    dialogCaldroidFragment.setMaxDateFromString(mData.getEndDate(), "yyyy-MM-dd");
                }
                // The strings are passed exactly as received from the server, and the calendar
                // parses them itself.
                dialogCaldroidFragment.setDisableDatesFromString(mBlockedDates);
                dialogCaldroidFragment.setCaldroidListener(listener);

                // Dialog has been created before -> use old one
                if (state != null) {
                    dialogCaldroidFragment.restoreDialogStatesFromKey(getSupportFragmentManager(), state, "DIALOG_CALDROID_SAVED_STATE", "CALDROID_DIALOG_FRAGMENT");
                    Bundle args = dialogCaldroidFragment.getArguments();
                    if (args == null) {
                        args = new Bundle();
                        dialogCaldroidFragment.setArguments(args);
                    }
                    args.putString("dialogTitle", "Select a date");
                } else {
                    Bundle bundle = new Bundle();

                    bundle.putString("dialogTitle", "Select a date");

                    dialogCaldroidFragment.setArguments(bundle);
                }

                // The tag matches the fragment key used in the restore call above, so a later
                // recreation finds this dialog.
                dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
            }
        });

        // click event
        if (mData.getHasRoom() == 1){
            tvRooms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reference 1 routes the chosen number to tvRooms in onDialogNumberSet; the
                    // range is the package's booking quantity limits.
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setReference(1)
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setPlusMinusVisibility(View.INVISIBLE)
                            .setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(mData.getBookingQtyMin())
                            .setMaxNumber(mData.getBookingQtyMax());
                    npb.show();
                }
            });

            tvGuests.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The guest range is three times the room limits; with bookingQtyMin 1 and
                    // bookingQtyMax 4, the picker allows 1 to 12.
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setReference(2)
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setPlusMinusVisibility(View.INVISIBLE)
                            .setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(mData.getBookingQtyMin() * 3)
                            .setMaxNumber(mData.getBookingQtyMax() * 3);
                    npb.show();
                }
            });

            tvChilds.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Children may be zero, up to bookingQtyMax; reference 3 sends the result to
                    // tvChilds.
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setReference(3)
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setPlusMinusVisibility(View.INVISIBLE)
                            .setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(0)
                            .setMaxNumber(mData.getBookingQtyMax());
                    npb.show();
                }
            });

            tvInfants.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Infants follow the same 0 to bookingQtyMax range as children; reference 4
                    // sends the result to tvInfants.
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setReference(4)
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setPlusMinusVisibility(View.INVISIBLE)
                            .setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(0)
                            .setMaxNumber(mData.getBookingQtyMax());
                    npb.show();
                }
            });

            tvExtNights.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Extra nights range from 0 to maxNightExt; the panel is hidden below when
                    // that limit is 0.
                    NumberPickerBuilder npb = new NumberPickerBuilder()
                            .setFragmentManager(getSupportFragmentManager())
                            .setReference(5)
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setPlusMinusVisibility(View.INVISIBLE)
                            .setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(0)
                            .setMaxNumber(mData.getMaxNightExt());
                    npb.show();
                }
            });
        }
        // room is not available
        else{
            panelRooms.setVisibility(View.GONE);
            panelGuests.setVisibility(View.GONE);
            panelChilds.setVisibility(View.GONE);
            panelInfants.setVisibility(View.GONE);
            panelExtNights.setVisibility(View.GONE);
        }

        // These checks run after the hasRoom branch, so they can hide further panels but never
        // show again one already hidden there.
        if (mData.getAllowCNB() != 1){
            panelChilds.setVisibility(View.GONE);
        }

        if (mData.getAllowInfant() != 1){
            panelInfants.setVisibility(View.GONE);
        }

        if (mData.getMaxNightExt() == 0){
            panelExtNights.setVisibility(View.GONE);
        }

        btnCheckPrice.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                checkPrice();
            }
        });

        // Only starts the asynchronous fetch; the views are filled later, when the response
        // arrives.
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
    public void onResume(){
        super.onResume();
        // The flag is cleared before finishing so it acts only once, closing this screen when the
        // user comes back to it after an order.
        if(MainActivity.ORDER_COMPLETED) {
            MainActivity.ORDER_COMPLETED = false;
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, but returning true keeps the menu, and with it the action bar's
        // up arrow, active.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Any selected item, including the home/up arrow, simply closes the screen.
        finish();
        return true;
    }

    private void loadData() {
        // Hidden again in onFinish, which the handler runs after either success or failure.
        ShowProgressBar();

        final String url = String.format(API_BLOCKED_DATES_URL, mData.getID(), System.currentTimeMillis());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                // A null body is reported like a network error and leaves the dates unset, so the
                // date dialog stays closed.
                if (content == null) {
                    Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    try {
                        JSONObject result = new JSONObject(content);

                        // get min date allowed for checkin
                        try {
                            // Both dates use the yyyy-MM-dd pattern; a parse failure is only
                            // printed, and the code carries on to the blocked dates.
                            mMinDate  = CalendarHelper.getDateFromString(result.getString("min_date"), "yyyy-MM-dd");
                            mMaxDate = CalendarHelper.getDateFromString(result.getString("max_date"), "yyyy-MM-dd");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // get disabled dates
                        if(! result.isNull("blocked_dates")){
                            JSONArray jblockeddates = result.getJSONArray("blocked_dates");
                            for (int i = 0; i<jblockeddates.length(); i++) {
                                JSONObject jblockeddate = jblockeddates.getJSONObject(i);
                                mBlockedDates.add(jblockeddate.getString("date"));
                            }
                        }

                        // update package data to layout
                        renderLayoutData();

                        // update init checkin date
                        updateInitDateValue();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Any failed request shows the same network error; the dates stay unset, so the
                // date dialog cannot open.
                Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish(){
                HideProgressBar();
            }
        });
    }

    private void checkPrice(){
         // An empty check-in field makes the button do nothing, with no message to the user.
         if (tvCheckinDate.getText().length() != 0){
             final JSONObject jcurrency;
             try {
                 // The currency is loaded before the button is disabled, so a failure here returns
                 // without leaving the button stuck disabled.
                 jcurrency = JSONSharedPreferences.loadJSONObject(getBaseContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY);
             } catch (JSONException e) {
                 e.printStackTrace();
                 return;
             }

             btnCheckPrice.setEnabled(false);
             ShowProgressBar();

             // Converts the displayed date into the form the availability service expects in its
             // URL.
             String startDate = Helper.getFormattedPostDateFromddMMMyyyy((String) tvCheckinDate.getText());
             int rooms  = 0;
             int guests  = 0;
             int childs = 0;
             int infants  = 0;
             int extNights = 0;
             // The counts are parsed from text set by renderLayoutData or onDialogNumberSet;
             // without rooms, all five stay 0.
             if (mData.getHasRoom() == 1) {
                 rooms = Integer.valueOf((String) tvRooms.getText());
                 guests = Integer.valueOf((String) tvGuests.getText());
                 childs = Integer.valueOf((String) tvChilds.getText());
                 infants = Integer.valueOf((String) tvInfants.getText());
                 extNights = Integer.valueOf((String) tvExtNights.getText());
             }
             // check package availability
             final String url = String.format(API_AVAILABILITY_URL,
                     mData.getID(), startDate, rooms, guests, childs, infants, extNights, System.currentTimeMillis());

             AsyncHttpClient client = new AsyncHttpClient();
             client.get(url, new AsyncHttpResponseHandler(){

                 @Override
                 public void onSuccess(String content) {
                     if (content == null) {
                         Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT)
                                 .show();
                     } else {
                         try {
                             JSONObject result = new JSONObject(content);

                             // package is not available
                             if(! result.isNull("message") && result.getString("message").length() > 0){
                                Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_SHORT).show();
                             }
                             // package is available
                             else {
                                // The rate arrives as a string and is parsed to a float, then
                                // applied with the stored currency_id when items and services are
                                // set.
                                float xrate = Float.valueOf(result.getString("rate"));
                                int iisweekend = result.getInt("is_weekend");
                                boolean isweekend = false;
                                if (iisweekend == 1)
                                    isweekend = true;

                                // update the variable
                                mData.setItems(result.getJSONArray("items"), jcurrency.getString("currency_id"), xrate);
                                mData.setAdditionalServices(result.getJSONArray("additional_services"),
                                        jcurrency.getString("currency_id"), xrate);

                                // Publishes the filled package back to the shared field, from
                                // which the price screen reads it.
                                MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE = mData;

                                Intent intent = new Intent(OrderTravelPackageActivity.this, OrderTravelPackagePriceActivity.class);
                                intent.putExtra("formattedCheckinDate", (String) tvCheckinDate.getText());
                                intent.putExtra("isWeekend", isweekend);
                                String strExtNights = (String) tvExtNights.getText();
                                // Empty text sends 0 instead of failing the integer parse; a
                                // non-empty value is parsed the same way as above.
                                if (strExtNights.length() == 0){
                                    intent.putExtra("extNights", 0);
                                }
                                else {
                                    intent.putExtra("extNights", ((int)Integer.valueOf((String) tvExtNights.getText())));
                                }
                                startActivity(intent);
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }
                 }

                 @Override
                 public void onFailure(Throwable error, String content) {
                     Toast.makeText(getApplicationContext(), "Check price failed, " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                 }

                 @Override
                 public void onFinish(){
                     // Runs after success or failure, hiding the spinner and re-enabling the
                     // button that was disabled before the request.
                     HideProgressBar();
                     btnCheckPrice.setEnabled(true);

                 }
             });
         }
    }

    private boolean isValidInitDate(Date initDate){
        // Works in display format: each blocked string is reformatted with
        // getFormattedDateFromShortDateString and compared with initDate's display string, so the
        // time of day never affects the match.
        String initDateString = Helper.getFormattedDateFromDate(initDate);

        for (String tempDateString: mBlockedDates){
            String blockedDateString = Helper.getFormattedDateFromShortDateString(tempDateString);
            if (blockedDateString.equals(initDateString)){
                return false;
            }
        }

        return true;
    }

    private void updateInitDateValue(){
        // Adjusts only when there are blocked dates; otherwise the default set by renderLayoutData
        // stands.
        if (mBlockedDates.size() > 0){
            Date currentDate = new Date(System.currentTimeMillis());
            // The start date is the latest of now, SALE_DATE and mMinDate. For example, if now is
            // before SALE_DATE and SALE_DATE is before mMinDate, the search starts at mMinDate.
            if ((currentDate).before(MainActivity.SALE_DATE)) {
                currentDate = new Date(MainActivity.SALE_DATE.getTime());
            }
            // never before the first date the server allows
            if (currentDate.before(mMinDate)) {
                currentDate = new Date(mMinDate.getTime());
            }

            boolean isValid = false;
            // Steps forward one day at a time until a day is not in the list. If the start day and
            // the next two days are blocked, the third day after the start is chosen. The blocked
            // list is finite, so the loop always ends.
            while (! isValid){
                // valid date found
                if (isValidInitDate(currentDate)){
                    isValid = true;
                }
                // check again next day
                else {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(currentDate);
                    c1.add(Calendar.DATE, 1);
                    currentDate = c1.getTime();
                }
            }

            tvCheckinDate.setText(Helper.getFormattedDateFromDate(currentDate));
        }
    }

    private void renderLayoutData(){
        // render package photo
        AQuery aq = new AQuery(this);
        // Loads the thumbnail URL, caching it both in memory and on file, with no target width and
        // no_photo as the fallback image.
        aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);

        tvName.setText(mData.getTitle());
        tvBookingConditions.setText(mData.getBookingTerms());

        // init checkin date
        if (mMinDate.before(MainActivity.SALE_DATE)) {
            tvCheckinDate.setText(Helper.getFormattedDateFromDate(MainActivity.SALE_DATE));
        }
        else {
            tvCheckinDate.setText(Helper.getFormattedDateFromDate(mMinDate));
        }

        // Defaults of one room, one guest and no children, infants or extra nights give checkPrice
        // parseable numbers before any picker is used.
        if (mData.getHasRoom() == 1){
           tvRooms.setText("1");
           tvGuests.setText("1");
           tvChilds.setText("0");
           tvInfants.setText("0");
           tvExtNights.setText("0");
        }

    }

    /**
     * Public so either request handler can turn on the spinner feature requested in onCreate.
     */
    public void ShowProgressBar (){
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void HideProgressBar(){
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
        switch (reference) {
            case 1:
                tvRooms.setText(String.valueOf(number));
                break;
            case 2:
                tvGuests.setText(String.valueOf(number));
                break;
            case 3:
                tvChilds.setText(String.valueOf(number));
                break;
            case 4:
                tvInfants.setText(String.valueOf(number));
                break;
            case 5:
                tvExtNights.setText(String.valueOf(number));
        }
    }
}
