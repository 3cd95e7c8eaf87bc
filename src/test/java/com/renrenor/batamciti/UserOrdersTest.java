/*
 * Tests of the user's orders. Orders are placed straight on the server, by placeOrder or by an
 * inline post, and then found through AccountActivity: orders opens the entry for one state, waits
 * for the grid and records the order's row in the static position[0]. open and leftBeforeTheReply
 * read that row, so orders must run before them. leftBeforeTheReply opens the order screen while
 * holding StubServer's class lock, so the screen is stopped or destroyed before its detail reply
 * arrives. The tests then pay through the payment page, cancel with a reason, mail the detail and
 * view a passenger.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.PlaceOrderTest.forResult;
import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.nextAmong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrenor.batamciti.model.OrderShortModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J24 and J27: my orders by state; a place or package order: pay later, cancellation, sending its detail, a passenger. */
@RunWith(RobolectricTestRunner.class)
public class UserOrdersTest {
    /**
     * The tests pass this as the finished page straight to the payment page's client through
     * onPageFinished.
     */
    static final String DONE = "http://www.tour-booking.example/svc2/payment_done";

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
        // Reset so that a completion left over from an earlier test is not seen.
        MainActivity.ORDER_COMPLETED = false;
        // Robolectric's own spinner selection calls the listener on every setSelection, so the
        // reason listener's own setSelection would recurse without end; Android's doesn't
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Cleared so later test classes get Robolectric's default spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A night at the Harbour Bay Hotel in ten days for one passenger, ordered on the server; its id. */
    static long placeOrder() throws Exception {
        // Check-in ten days from today and check-out eleven, which is one night.
        String d = java.time.LocalDate.now().plusDays(10).toString(), d2 = java.time.LocalDate.now().plusDays(11).toString();
        // Form fields are URL-encoded, with %40 and %2B standing for @ and +.
        JSONObject r = new JSONObject(PlaceOrderTest.post("https://www.cityguide.example/svc2/order_place",
                "userid=1&accesskey=ak-7f3e2b91&place_id=101&currency_id=SGD&checkin_date=" + d + "&checkout_date=" + d2
                + "&buyer_name=Test+User&buyer_email=test%40batamciti.example&buyer_mobile=%2B6591234567&place_item_id=1011"
                + "&place_item_qty=1&place_item_price=95&pax_name=Ann+Lee&pax_passport_no=K123&pax_dob=1980-01-02&pax_gender=FEMALE"
                + "&pax_nationality_id=SG&pax_country_issue_id=SG&pax_expiry=2030-01-01"));
        // The server's id for the new order, used to find it in the lists.
        return r.getLong("orderid");
    }

    /** Opens my orders of that state from the account screen; the order's position there, or -1. */
    static int[] position = new int[1];

    /**
     * entry is the position in the account list. The tests use 1 for pending orders, 2 where a
     * paid place order shows as confirmed, and 3 where a cancelled order shows.
     */
    static UserOrdersActivity orders(int entry, long id) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((ListView) account.findViewById(R.id.lvAccount)).performItemClick(null, entry, entry);
        UserOrdersActivity list = nextAmong(account, UserOrdersActivity.class).get();
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gridOrder)).getRefreshableView();
        // Waits only for an adapter, not for rows, so position[0] stays -1 when the order is not
        // listed.
        TestSupport.await(() -> grid.getAdapter() != null);
        position[0] = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((OrderShortModel) grid.getAdapter().getItem(i)).getID() == id) position[0] = i;
        return list;
    }

    static ActivityController<UserPlaceOrderActivity> open(UserOrdersActivity list) {
        return open(list, UserPlaceOrderActivity.class);
    }

    static <T extends Activity> ActivityController<T> open(UserOrdersActivity list, Class<T> screen) {
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gridOrder)).getRefreshableView();
        // Clicks the row recorded by orders, passing 0 as the row id.
        grid.performItemClick(null, position[0], 0);
        ActivityController<T> c = nextAmong(list, screen);
        TextView no = (TextView) c.get().findViewById(R.id.tvOrderNo);
        // Waits until the order number text is non-empty and ends in a digit, taken as the sign
        // that the detail reply was shown.
        TestSupport.await(() -> no.getText().length() > 0 && Character.isDigit(no.getText().charAt(no.length() - 1)));
        return c;
    }

    /** Opens the order at position[0] and leaves it before the reply comes: stopped (home), then gone (back). The stand-in
     *  computes its replies holding its class lock, so holding it keeps the reply back until the screen is left. */
    static void leftBeforeTheReply(UserOrdersActivity list, Class<? extends Activity> screen) {
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gridOrder)).getRefreshableView();
        // Builds the intent the list would send, with the order's short model as "shortdata", so
        // each pass needs no click.
        Intent i = new Intent().putExtra("shortdata", (OrderShortModel) grid.getAdapter().getItem(position[0]));
        // Two passes: false only stops the screen, while true also destroys it.
        for (boolean gone : new boolean[] {false, true}) {
            ActivityController<? extends Activity> c;
            synchronized (StubServer.class) {
                // Set up, paused, state saved and stopped while the lock is held. The wait below
                // runs outside the lock, so the reply reaches a screen that is already stopped or
                // destroyed.
                c = Robolectric.buildActivity(screen, i).setup().pause().saveInstanceState(new Bundle()).stop();
                if (gone) c.destroy();
            }
            TextView no = (TextView) c.get().findViewById(R.id.tvOrderNo);
            TestSupport.await(() -> no.getText().length() > 0); // the reply came, and nothing broke
        }
    }

    @Test
    public void payLaterFromPendingOrdersThenTheNextBookingIsNotClosed() throws Exception {
        long id = placeOrder();
        UserOrdersActivity pending = orders(1, id);
        // A new order must show among the pending ones.
        assertTrue(position[0] >= 0);
        leftBeforeTheReply(pending, UserPlaceOrderActivity.class);
        ActivityController<UserPlaceOrderActivity> oc = open(pending);
        UserPlaceOrderActivity order = oc.get();
        // A pending order's screen hides the cancel button.
        assertEquals(View.GONE, order.findViewById(R.id.btnCancel).getVisibility());
        order.findViewById(R.id.btnPay).performClick();
        Intent pay = forResult(order, PaymentWebViewActivity.class);
        // The payment page is fetched before the order is marked paid, so it reads UNPAID.
        assertTrue(PlaceOrderTest.fetch(pay.getStringExtra("url")).contains("UNPAID"));

        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, pay).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // markPaid must report true for the order just placed.
        assertTrue(StubServer.markPaid(id));
        // The web view's client is handed the done URL as if the payment page had ended, which
        // sets ORDER_COMPLETED.
        shadowOf(web).getWebViewClient().onPageFinished(web, DONE);
        assertTrue(MainActivity.ORDER_COMPLETED);
        shadowOf(order).receiveResult(pay, Activity.RESULT_OK, null);
        ActivityController<OrderConfirmationActivity> done = Robolectric.buildActivity(OrderConfirmationActivity.class,
                Screens.startedAmong(order, OrderConfirmationActivity.class)).setup();
        done.pause(); // the user leaves the confirmation, back to the order
        // Pausing and resuming the order screen after the confirmation clears ORDER_COMPLETED,
        // checked next.
        oc.pause().resume();
        assertFalse(MainActivity.ORDER_COMPLETED);
        orders(2, id);
        assertTrue(position[0] >= 0); // now confirmed
    }

    @Test
    public void cancelAConfirmedOrderAfterSendingItsDetailAndViewingAPassenger() throws Exception {
        long id = placeOrder();
        // Marked paid before the lists are opened, so the order is found under entry 2.
        StubServer.markPaid(id);
        UserPlaceOrderActivity order = open(orders(2, id)).get();
        ViewGroup paxs = (ViewGroup) order.findViewById(R.id.panelOrderPaxs);
        // The first passenger row is child 1 of the panel.
        paxs.getChildAt(1).performClick();
        PaxViewActivity pax = nextAmong(order, PaxViewActivity.class).get();
        assertEquals("Ann Lee", ((TextView) pax.findViewById(R.id.tvName)).getText().toString());

        order.onOptionsItemSelected(item(order, "send"));
        SendOrderDetailActivity send = nextAmong(order, SendOrderDetailActivity.class).get();
        ((EditText) send.findViewById(R.id.txtEmail)).setText("friend@example.com");
        // The mail count is taken before sending, so the new mail is found by index even if
        // earlier tests sent mail.
        int mails = StubServer.OUTBOX.size();
        send.findViewById(R.id.btnSend).performClick();
        TestSupport.await(send::isFinishing);
        StubServer.Mail mail = StubServer.OUTBOX.get(mails);
        assertEquals("friend@example.com", mail.to());
        assertTrue(mail.body().contains("Passenger: Ann Lee"));

        order.findViewById(R.id.btnCancel).performClick();
        RequestCancelActivity cancel = nextAmong(order, RequestCancelActivity.class).get();
        Spinner reasons = (Spinner) cancel.findViewById(R.id.spnReason);
        TestSupport.await(() -> reasons.getAdapter() != null);
        assertEquals(4, reasons.getAdapter().getCount()); // the place's reasons
        // Position 3 is the fourth reason, which needs a text; with the text empty, sending is
        // refused, the button stays enabled and the text field shows an error.
        reasons.setSelection(3); // "Other reason": needs a text
        cancel.findViewById(R.id.btnSend).performClick();
        assertTrue(cancel.findViewById(R.id.btnSend).isEnabled());
        assertNotNull(((EditText) cancel.findViewById(R.id.txtOtherReason)).getError());
        ((EditText) cancel.findViewById(R.id.txtOtherReason)).setText("Plans changed");
        cancel.findViewById(R.id.btnSend).performClick();
        // Sending with a text brings up a confirmation dialog, and its positive button confirms.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(cancel::isFinishing);
        // The server's order record holds the typed text as cancel_reason.
        assertEquals("Plans changed", StubServer.order(id).getString("cancel_reason"));
        orders(3, id);
        assertTrue(position[0] >= 0);
    }

    @Test
    public void packageOrderPaidLaterItsDetailSentAndAPassengerViewed() throws Exception {
        String d = java.time.LocalDate.now().plusDays(30).toString();
        // Fields are pipe-separated parallel lists: two of item 3011 at 150 and one of 3012 at 70,
        // two of service 3112 at 25, and three passengers, the first two on item 3011 and the
        // third on 3012.
        long id = new JSONObject(PlaceOrderTest.post("https://www.travelbooking.example/svc2/order_travel_package/1",
                "userid=1&accesskey=ak-7f3e2b91&travel_package_id=301&currency_id=SGD&checkin_date=" + d + "&ext_nights=0"
                + "&buyer_name=Test+User&buyer_email=test%40batamciti.example&buyer_mobile=%2B6591234567"
                + "&travel_package_item_id=3011|3012&travel_package_item_qty=2|1&travel_package_item_price=150|70"
                + "&travel_package_additional_service_id=3112&travel_package_additional_service_qty=2&travel_package_additional_service_price=25"
                + "&pax_name=Ann+Lee|Bob+Lee|Cy+Lee&pax_passport_no=K1|K2|K3&pax_dob=1980-01-02|1981-01-02|2019-01-02"
                + "&pax_gender=FEMALE|MALE|MALE&pax_nationality_id=SG|SG|SG&pax_country_issue_id=SG|SG|SG"
                + "&pax_expiry=2030-01-01|2030-01-01|2030-01-01&pax_travel_package_item_id=3011|3011|3012")).getLong("orderid");
        UserOrdersActivity pending = orders(1, id);
        leftBeforeTheReply(pending, UserTravelPackageOrderActivity.class);
        ActivityController<UserTravelPackageOrderActivity> oc = open(pending, UserTravelPackageOrderActivity.class);
        UserTravelPackageOrderActivity order = oc.get();
        // The shown grand total must equal the server's formatted total, ftotal_amount.
        assertEquals(StubServer.order(id).getString("ftotal_amount"), ((TextView) order.findViewById(R.id.tvGrandTotal)).getText().toString());
        order.findViewById(R.id.btnPay).performClick();
        Intent pay = forResult(order, PaymentWebViewActivity.class);
        assertTrue(PlaceOrderTest.fetch(pay.getStringExtra("url")).contains("UNPAID"));
        // Unlike the place test, the order is marked paid before the payment page is built.
        StubServer.markPaid(id);
        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, pay).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, DONE);
        shadowOf(order).receiveResult(pay, Activity.RESULT_OK, null);
        Robolectric.buildActivity(OrderConfirmationActivity.class, Screens.startedAmong(order, OrderConfirmationActivity.class)).setup().pause();
        oc.pause().resume();
        // Pausing and resuming the order after the confirmation has cleared ORDER_COMPLETED.
        assertFalse(MainActivity.ORDER_COMPLETED);

        order = open(orders(1, id), UserTravelPackageOrderActivity.class).get(); // paid, waiting for confirmation
        ((ViewGroup) order.findViewById(R.id.panelOrderPaxs)).getChildAt(3).performClick();
        assertEquals("Cy Lee", ((TextView) nextAmong(order, PaxViewActivity.class).get().findViewById(R.id.tvName)).getText().toString());
        order.onOptionsItemSelected(item(order, "send"));
        SendOrderDetailActivity send = nextAmong(order, SendOrderDetailActivity.class).get();
        ((EditText) send.findViewById(R.id.txtEmail)).setText("friend@example.com");
        int mails = StubServer.OUTBOX.size();
        send.findViewById(R.id.btnSend).performClick();
        TestSupport.await(send::isFinishing);
        // The mail lists the additional service with its quantity of 2.
        assertTrue(StubServer.OUTBOX.get(mails).body().contains("2 x Airport transfer"));
    }
}
