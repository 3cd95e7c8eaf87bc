/*
 * Shows one travel package order for the signed-in user and lets them pay for it, ask to cancel it
 * or send its details. onCreate reads the order summary from the intent, adds a hidden menu
 * fragment and starts loadData, which fetches the full order with the stored user id and access
 * key. When the reply is parsed into mData, renderLayout shows or hides the send action, fills the
 * detail panels and chooses which payment buttons appear. Paying opens a web view for a result,
 * and a successful result opens the confirmation screen.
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
import com.renrenor.batamciti.model.OrderAdditionalServiceShortModel;
import com.renrenor.batamciti.model.OrderItemShortModel;
import com.renrenor.batamciti.model.OrderPaxModel;
import com.renrenor.batamciti.model.OrderShortModel;
import com.renrenor.batamciti.model.OrderTravelPackageModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every render step reads mData, which is null until the order request succeeds, so the button and
 * menu handlers that use it only make sense after a load.
 */
public class UserTravelPackageOrderActivity extends SherlockFragmentActivity {

    /**
     * Order summary passed in by the caller under "shortdata"; its ID selects the order to fetch
     * and its name becomes the title.
     */
    private OrderShortModel mShortData;
    /**
     * Full order parsed from the server reply in loadData.
     */
    private OrderTravelPackageModel mData;
    private ActionBar mActionBar;
    private FragmentManager fmanager;
    /**
     * Headless fragment whose only job is to add the "send" menu item; showing or hiding it shows
     * or hides that item.
     */
    private Fragment mFragmentSend;

    private TableLayout tbLayout;
    private ImageView imgPhoto;
    private TextView tvOrderNo;
    private TextView tvOrderName;
    private TextView tvCheckinDate;
    private TextView tvCheckoutDate;
    private TextView tvBuyerName;
    private TextView tvBuyerEmail;
    private TextView tvBuyerMobile;
    private TextView tvSpecialRequest;
    private TextView tvBookingConditions;
    private View separatorSubtotal;
    private RelativeLayout panelSubtotal;
    private TextView tvSubtotal;
    private RelativeLayout panelTax;
    private TextView labelTax;
    private TextView tvTax;
    private TextView tvGrandTotal;
    private RelativeLayout panelPayment;
    private RelativeLayout panelPaymentMode;
    private TextView tvPayment;
    private TextView tvPaymentMode;
    private TextView tvStatus;
    private TextView tvOrderPaxs;
    private TableRow headerOrderPaxs;
    private View separatorOrderPaxs;
    private LinearLayout panelOrderItems;
    private LinearLayout panelOrderAdditionalServices;
    private LinearLayout panelOrderPaxs;
    private RelativeLayout panelPay;
    private LinearLayout bgPay;
    private TextView tvPayAmount;
    private TextView tvPayDueDate;
    private Button btnPay;
    private Button btnCancel;

    /**
     * Request code that pairs the payment web view with its result in onActivityResult.
     */
    private final static int PAYMENT_TAG = 100;
    /**
     * Filled with the access key, user id, order id and the current time in milliseconds.
     */
    private static String API_URL = "https://www.travelshop.example/svc2/user_order_travel_package/YOUR_API_KEY/%s/%d/%d/%d";
    /**
     * Filled with the access key, user id as a string, order id and the current time in
     * milliseconds.
     */
    private static String API_PAYMENT_URL = "https://www.travelshop.example/svc2/order_travel_package_payment/YOUR_API_KEY/%s/%s/%d/%d";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the progress indicator used by ShowProgressBar is
        // not set up.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_travelpackageorderdetail);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Without extras mShortData stays null, while loadData still reads its ID.
            mShortData = b.getParcelable("shortdata");
            mActionBar.setTitle(mShortData.getName());
        }

        fmanager = getSupportFragmentManager();
        // The fragment is looked up by tag first, so a restored activity reuses the one the
        // fragment manager kept instead of adding a second.
        FragmentTransaction ft = fmanager.beginTransaction();
        mFragmentSend = fmanager.findFragmentByTag("fsend");
        if (mFragmentSend == null) {
            mFragmentSend = new MenuSendFragment();
            ft.add(mFragmentSend, "fsend");
        }
        // Hidden from the start, so "send" stays off the action bar until a loaded order's status
        // allows it.
        ft.hide(mFragmentSend);
        ft.commit();

        tbLayout = (TableLayout) findViewById(R.id.tbLayout);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
        tvOrderName = (TextView) findViewById(R.id.tvOrderName);
        tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
        tvCheckoutDate = (TextView) findViewById(R.id.tvCheckoutDate);
        tvBuyerName = (TextView) findViewById(R.id.tvBuyerName);
        tvBuyerEmail = (TextView) findViewById(R.id.tvBuyerEmail);
        tvBuyerMobile = (TextView) findViewById(R.id.tvBuyerMobile);
        tvSpecialRequest = (TextView) findViewById(R.id.tvSpecialRequest);
        tvBookingConditions = (TextView) findViewById(R.id.tvBookingConditions);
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
        panelOrderAdditionalServices = (LinearLayout) findViewById(R.id.panelOrderAdditionalServices);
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

        // Called only here, so each activity instance fetches and renders the order once; the
        // render steps append views and would add duplicate rows if they ran twice.
        this.loadData();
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
        // back from a payment made here (and its confirmation): no booking screen waits for the flag
        MainActivity.ORDER_COMPLETED = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item added by MenuSendFragment is titled "send"; any other item, such as the
        // home/up button, closes the screen.
        if (item.getTitle() == "send") {
            send();
        } else {
            finish();
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private int getDisplayWidth() {
        Point size = new Point();
        WindowManager w = getWindowManager();
        int x = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            x = size.x;
        } else {
            Display d = w.getDefaultDisplay();
            x = d.getWidth();
        }

        return x;
    }

    @SuppressWarnings("deprecation")
    private void updateFragmentVisibility() {
        // A reply that comes after the user left finds the fragment gone with the destroyed screen;
        // one that comes while the screen is stopped (its state saved) still sets the action.
        if (!mFragmentSend.isAdded()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The send action is offered only for status "A" or "P"; every other status, including "D"
        // and "X", keeps it hidden.
        if (!mData.getStatus().equals("A") && !mData.getStatus().equals("P")) {
            ft.hide(mFragmentSend);
        } else {
            ft.show(mFragmentSend);
        }
        // Allowing state loss lets a reply that lands after onSaveInstanceState still commit
        // instead of throwing.
        ft.commitAllowingStateLoss();
    }

    private void requestCancel() {
        // Passes the order id and the type "package" so the cancel screen knows which order it is
        // acting on.
        Intent i = new Intent(this, RequestCancelActivity.class);
        i.putExtra("orderid", mData.getID());
        i.putExtra("ordertype", "package");
        startActivity(i);
    }

    private void send() {
        // Guards against the menu item being used before the order has loaded.
        if (mData != null) {
            Intent i = new Intent(this, SendOrderDetailActivity.class);
            i.putExtra("orderid", mData.getID());
            i.putExtra("ordertype", "package");
            startActivity(i);
        }
    }

    private void loadData() {
        long userid = 0;
        String accesskey = null;
        // If the stored user cannot be read, userid stays 0 and accesskey stays null, which
        // String.format writes as "null" in the URL.
        try {
            JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
            userid = juser.getLong("id");
            accesskey = juser.getString("access_key");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ShowProgressBar();

        // The current time makes each request URL different. The order id fills a %d, so getID
        // must return an integer type.
        String url = String.format(API_URL, accesskey, userid, mShortData.getID(), System.currentTimeMillis());

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // A null body is treated like a network error: a toast appears and nothing is
                // rendered.
                if (response == null)
                    Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT).show();
                else {
                    try {
                        JSONObject result = new JSONObject(response);
                        mData = new OrderTravelPackageModel(result);
                        // Runs only after a reply parses into mData; on a JSONException the stack
                        // trace is printed and the screen stays empty.
                        renderLayout();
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
                // Called after both success and failure, so the indicator started in loadData is
                // always turned off.
                HideProgressBar();
            }

        });
    }

    private void renderLayout() {
        // The menu fragment's visibility is set first; the three render steps then fill views from
        // mData, and the bottom margin is appended last so it sits below the other content.
        this.updateFragmentVisibility();
        this.renderGeneral();
        this.renderButton();
        this.renderBottomMargin();
    }

    private void renderGeneral() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AQuery aq = new AQuery(this);
        // At 600 pixels or more, for example a 720-pixel-wide screen, the photo comes from
        // getPhotoS; narrower screens, such as 480 pixels, use getPhotoT. In both cases no_photo
        // is the fallback image.
        if (getDisplayWidth() >= 600) {
            aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);
        } else {
            aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
        }

        imgPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserTravelPackageOrderActivity.this, TravelPackageActivity.class);
                // Tapping the photo opens the package itself, reusing the travel package summary
                // held by the order.
                i.putExtra("shortdata", mData.getTravelPackage());
                startActivity(i);
            }
        });

        tvOrderNo.setText(String.format(getString(R.string.order_no_), mData.getID()));
        tvOrderName.setText(mData.getName());
        tvCheckinDate.setText(Helper.getFormattedDateFromShortDateString(mData.getCheckinDate()));
        tvCheckoutDate.setText(Helper.getFormattedDateFromShortDateString(mData.getCheckoutDate()));
        tvBuyerName.setText(mData.getBuyerName());
        tvBuyerEmail.setText(String.format("E. %s", mData.getBuyerEmail()));
        tvBuyerMobile.setText(String.format("P. %s", mData.getBuyerMobile()));
        // A null or empty special request shows the "none" string instead of a blank line.
        if (mData.getSpecialRequest() != null && !(mData.getSpecialRequest().length() == 0))
            tvSpecialRequest.setText(mData.getSpecialRequest());
        else
            tvSpecialRequest.setText(R.string.none);
        tvBookingConditions.setText(mData.getBookingTerms());
        // Inflating with the panel as root attaches the row and returns the panel itself, so i
        // must track the new row's index. Starting at 1 means the panel is expected to hold one
        // child before the first row; the third item, for example, is read at index 3.
        int i = 1;
        for (OrderItemShortModel itemdata : mData.getItems()) {
            // each inflated row is appended to the panel and read back by its child index
            ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderitemview, panelOrderItems);

            // Each row is a LinearLayout: child 0 is the item name, and child 1 is a
            // RelativeLayout holding the "qty x price" text and the line amount.
            LinearLayout layoutitem1 = (LinearLayout) vg.getChildAt(i);
            TextView tvitemname = (TextView) layoutitem1.getChildAt(0);
            tvitemname.setText(itemdata.getItemName());
            RelativeLayout layoutitem2 = (RelativeLayout) layoutitem1.getChildAt(1);
            TextView tvitempriceqty = (TextView) layoutitem2.getChildAt(0);
            TextView tvitempriceamount = (TextView) layoutitem2.getChildAt(1);

            // With qty 2 and a formatted price "50", the text reads "2 x 50".
            tvitempriceqty.setText(String.format("%d x %s", itemdata.getQty(), itemdata.getFPrice()));
            tvitempriceamount.setText(itemdata.getFPriceAmount());

            i++;
        }

        if (mData.getAdditionalServices().length > 0) {
            // The services panel is expected to hold two children before the first row, so the
            // first service is read at index 2.
            i = 2;
            for (OrderAdditionalServiceShortModel itemdata : mData.getAdditionalServices()) {
                ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderitemview, panelOrderAdditionalServices);

                LinearLayout layoutitem1 = (LinearLayout) vg.getChildAt(i);
                TextView tvitemname = (TextView) layoutitem1.getChildAt(0);
                tvitemname.setText(itemdata.getAdditionalServiceName());
                RelativeLayout layoutitem2 = (RelativeLayout) layoutitem1.getChildAt(1);
                TextView tvitempriceqty = (TextView) layoutitem2.getChildAt(0);
                TextView tvitempriceamount = (TextView) layoutitem2.getChildAt(1);

                tvitempriceqty.setText(String.format("%d x %s", itemdata.getQty(), itemdata.getFPrice()));
                tvitempriceamount.setText(itemdata.getFPriceAmount());

                i++;
            }
        } else
            panelOrderAdditionalServices.setVisibility(View.GONE);

        // Subtotal and tax rows appear only when the combined tax and service amount is positive.
        // The label then names whichever part is non-zero: a tax of 0 shows the service fee, a
        // service fee of 0 shows the tax, and both non-zero show the combined amount.
        if (mData.getTaxServiceAmount() > 0) {
            tvSubtotal.setText(mData.getFPriceAmount());
            tvTax.setText(mData.getFTaxAmount());
            if (mData.getTaxAmount() == 0) {
                labelTax.setText(R.string.service_fee);
                tvTax.setText(mData.getFServiceFeeAmount());
            } else if (mData.getServiceFeeAmount() == 0) {
                labelTax.setText(R.string.tax);
                tvTax.setText(mData.getFTaxAmount());
            } else {
                labelTax.setText(R.string.tax_service_fee);
                tvTax.setText(mData.getFTaxServiceAmount());
            }
        } else {
            separatorSubtotal.setVisibility(View.GONE);
            panelSubtotal.setVisibility(View.GONE);
            panelTax.setVisibility(View.GONE);
        }
        tvGrandTotal.setText(mData.getFTotalAmount());
        // Payment mode and paid amount appear only when getIsPaid is 1; any other value hides both
        // panels.
        if (mData.getIsPaid() == 1) {
            tvPaymentMode.setText(mData.getPaymentMode());
            tvPayment.setText(mData.getFPaymentAmount());
        } else {
            panelPaymentMode.setVisibility(View.GONE);
            panelPayment.setVisibility(View.GONE);
        }
        // Status letters map to "A" confirmed, "D" incomplete, "X" cancelled and "P" waiting for
        // confirmation; any other letter leaves tvStatus as the layout set it.
        if (mData.getStatus().equalsIgnoreCase("A")) {
            tvStatus.setText(R.string.confirmed);
        } else if (mData.getStatus().equalsIgnoreCase("D")) {
            tvStatus.setText(R.string.incomplete);
        } else if (mData.getStatus().equalsIgnoreCase("X")) {
            tvStatus.setText(R.string.cancelled);
        } else if (mData.getStatus().equalsIgnoreCase("P")) {
            tvStatus.setText(R.string.waiting_for_confirmation);
        }
        if (mData.getPaxs() != null && mData.getPaxs().length > 0) {
            // The header shows the traveller count through the paxs_ format string.
            tvOrderPaxs.setText(String.format(getString(R.string.paxs_, mData.getPaxs().length)));
            // y is both the child index of the new row and its display number, so the panel is
            // expected to hold one child first; the second traveller appears as "2. name" at index
            // 2.
            int y = 1;
            // paxdata is final so each row's click listener opens PaxViewActivity with that row's
            // traveller.
            for (final OrderPaxModel paxdata : mData.getPaxs()) {
                ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.part_order_orderpaxview, panelOrderPaxs);
                TextView tvpax = (TextView) vg.getChildAt(y);
                tvpax.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(UserTravelPackageOrderActivity.this, PaxViewActivity.class);
                        i.putExtra("data", paxdata);
                        startActivity(i);
                    }
                });
                tvpax.setText(String.format("%d. %s", y, paxdata.getName()));
                y++;
            }
        } else {
            // With no travellers, whether the array is null or empty, the header, separator and
            // panel are all hidden.
            headerOrderPaxs.setVisibility(View.GONE);
            separatorOrderPaxs.setVisibility(View.GONE);
            panelOrderPaxs.setVisibility(View.GONE);
        }

    }

    private void renderButton() {
        // Cancelled orders ("X") never show the pay panel.
        if (!mData.getStatus().equals("X")) {
            // Today's date is formatted and parsed again so it can be compared with the check-in
            // date parsed from its short string.
            String strCurrentDate = Helper.getFormattedDateFromDate(new Date(System.currentTimeMillis()));
            Date currentDate = Helper.getDateFromFormattedDate(strCurrentDate);
            Date checkinDate = Helper.getDateFromShortDateString(mData.getCheckinDate());
            String checkinDateStr = Helper.getFormattedDateFromShortDateString(mData.getCheckinDate());

            // The panel stays visible while today is not after check-in, so it still shows when
            // the two dates are equal. The due date shown is the check-in date.
            if (!currentDate.after(checkinDate)) {
                bgPay.setVisibility(View.VISIBLE);
                panelPay.setVisibility(View.VISIBLE);
                tvPayAmount.setText(mData.getFTotalAmount());
                tvPayDueDate.setText(checkinDateStr);
                // For "A" or "P" the only action offered is cancelling. Any other status that is
                // not "X", such as "D", offers paying instead.
                if (mData.getStatus().equals("A") || mData.getStatus().equals("P")) {
                    btnPay.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.VISIBLE);
                } else {
                    btnPay.setVisibility(View.VISIBLE);
                    btnCancel.setVisibility(View.GONE);
                }
            } else {
                bgPay.setVisibility(View.GONE);
                panelPay.setVisibility(View.GONE);
            }
        } else {
            bgPay.setVisibility(View.GONE);
            panelPay.setVisibility(View.GONE);
        }
    }

    private void showPaymentPage() {
        try {
            JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(), MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
            // An empty stored user means there is no session. In that case the login screen opens
            // with an expiry toast instead of the payment page.
            if (juser.length() == 0) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
            } else {
                // Here the id is read as a string to fill the %s slot of the payment URL, while
                // loadData reads it as a long.
                String userid = juser.getString("id");
                String accesskey = juser.getString("access_key");

                Intent i = new Intent(getApplicationContext(), PaymentWebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("title", getString(R.string.payment));
                b.putString("url", String.format(API_PAYMENT_URL, accesskey, userid, mData.getID(), System.currentTimeMillis()));
                i.putExtras(b);
                // Started for a result so onActivityResult can react when the web view reports
                // that payment finished.
                startActivityForResult(i, PAYMENT_TAG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Cancelled or failed payment results are ignored and the screen stays as it is. A
        // RESULT_OK with PAYMENT_TAG shows a toast and opens the confirmation screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PAYMENT_TAG:
                    Toast.makeText(getApplicationContext(), getString(R.string.order_completed_desc), Toast.LENGTH_LONG).show();
                    showOrderConfirmation();
                    break;
            }
        }
    }

    private void showOrderConfirmation() {
        Intent intent = new Intent(getApplicationContext(), OrderConfirmationActivity.class);
        // CLEAR_TOP removes the activities above an existing OrderConfirmationActivity in the
        // task, if there is one, before delivering this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The confirmation screen receives the order id as "orderno" and the type "package".
        intent.putExtra("orderno", mData.getID());
        intent.putExtra("type", "package");
        startActivity(intent);
    }

    private void renderBottomMargin() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the margin view to the end of the table layout.
        inflater.inflate(R.layout.part_bottom_margin, tbLayout, true);
    }

    public void ShowProgressBar() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void HideProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Static and public, so the fragment manager can recreate it from its tag when the activity is
     * restored.
     */
    public static class MenuSendFragment extends SherlockFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The item is titled "send", which onOptionsItemSelected matches, and is always shown
            // on the action bar while the fragment is visible.
            menu.add("send").setIcon(R.drawable.ic_mail).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

}
