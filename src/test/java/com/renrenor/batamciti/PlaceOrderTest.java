/*
 * One booking is walked from the place's Book button to the confirmation: order form, items,
 * passengers, each passenger's edit screen, payment page, then confirmation. Each screen is built
 * from the intent the one before it started. Results are handed back by hand with receiveResult,
 * since Robolectric does not deliver them. Helpers collect TextViews from view trees to tap
 * calendar cells and picker keys by their labels. fetch and day are also used by
 * PlaceOrderRulesTest. A second test round-trips a filled InputPlaceModel through a Parcel.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.Screens.nextAmong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputPlaceItemModel;
import com.renrenor.batamciti.model.InputPlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J23: booking a place from its Book button to the payment page and, once paid, the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
        // Reset so the final check can show the flag is false after the whole flow.
        MainActivity.ORDER_COMPLETED = false;
    }

    /**
     * Both loops only consume entries, clearing the queues of started and for-result intents so
     * later peeks and lookups see only intents started afterwards.
     */
    static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) { }
        while (shadowOf(a).getNextStartedActivityForResult() != null) { }
    }

    /** The last intent started for a result for that screen. */
    static Intent forResult(Activity from, Class<?> type) {
        // Consumes the whole for-result queue and keeps the last intent whose component class
        // matches. Intents without a component are skipped, and the assertion fails when none
        // matched.
        Intent found = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) found = i.intent;
        assertNotNull(type.getSimpleName() + " not started for a result", found);
        return found;
    }

    /**
     * Today plus the given number of days, using the default calendar and time zone; a negative
     * value gives a past day.
     */
    static Date day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return c.getTime();
    }

    /**
     * Depth-first and parent before children, so the order of the list follows the layout, and
     * Buttons are included because they are TextViews.
     */
    static void views(View v, java.util.List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns the first view in tree order whose text matches exactly and whose Button status
     * equals the flag. This lets a month title and a same-labelled button be told apart.
     */
    static TextView find(View root, String text, boolean button) {
        java.util.List<TextView> l = new java.util.ArrayList<>();
        views(root, l);
        for (TextView t : l) if (t.getText().toString().equals(text) && (t instanceof Button) == button) return t;
        return null;
    }

    /** The open calendar stand-in's cell of that day, paging months to reach it. */
    static TextView dayCell(FragmentActivity a, Date d) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT").getView();
        String month = new SimpleDateFormat("MMMM yyyy", Locale.US).format(d);
        SimpleDateFormat f = new SimpleDateFormat("MMMM yyyy", Locale.US);
        // At most 24 page turns. The second collected TextView is read as the month title shown,
        // and the view pages forward when the day is after the first day of that month, else
        // backward. For example, a day in May with March shown pages forward.
        for (int n = 0; n < 24 && find(root, month, false) == null; n++) {
            java.util.List<TextView> l = new java.util.ArrayList<>();
            views(root, l);
            boolean later;
            try { later = d.after(f.parse(l.get(1).getText().toString())); } catch (Exception e) { throw new RuntimeException(e); }
            find(root, later ? ">" : "<", true).performClick();
        }
        // The day cell holds the day number without padding, for example "6".
        return find(root, new SimpleDateFormat("d").format(d), false);
    }

    /** Taps the field, then in the picker dialog that opens (tag number_dialog, date_dialog or time_dialog) the keys with
     *  those labels and its set button. A label heading a page of the date picker (MONTH, DAY, YEAR) turns to that page. */
    static void pick(FragmentActivity a, View field, String tag, String... keys) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
        View page = root;
        for (String k : keys) {
            TextView header = find(root, k, false);
            if (header != null && header.getId() == R.id.header) page = (View) header.getParent();
            else find(page, k, true).performClick();
        }
        root.findViewById(R.id.set_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the view is there and clickable (TestSupport.await lets the frames that lay it out run). */
    static boolean laidOut(View v) {
        return v != null && v.hasOnClickListeners();
    }

    /** A form POST to the stand-in server; the reply text. */
    static String post(String url, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * A plain GET whose whole body is returned as UTF-8 text; PlaceOrderRulesTest uses it to fetch
     * place and availability JSON.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void bookAPlaceFromBookToPaymentThenConfirmation() throws Exception {
        // A PlaceShortModel with only id 101 and a name is enough for PlaceActivity to load the
        // full place.
        Intent pi = new Intent().putExtra("shortdata", new PlaceShortModel(101, "Harbour Bay Hotel"));
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class,
                pi.setClassName("com.renrenor.batamciti", PlaceActivity.class.getName())).setup().get();
        TestSupport.await(() -> laidOut(place.findViewById(R.id.btnBooking)));
        place.findViewById(R.id.btnBooking).performClick();

        // The controllers are kept so the earlier screens can be paused and resumed at the end.
        ActivityController<OrderPlaceActivity> oc = nextAmong(place, OrderPlaceActivity.class);
        OrderPlaceActivity order = oc.get();
        TextView checkin = (TextView) order.findViewById(R.id.tvCheckinDate);
        // The check-in text is filled in only after the allowed dates load, so tapping before that
        // would open no calendar.
        TestSupport.await(() -> checkin.getText().length() > 0);
        checkin.performClick();
        assertFalse(dayCell(order, day(20)).isEnabled()); // blocked by the server
        assertFalse(dayCell(order, day(-1)).isEnabled()); // before the min date
        dayCell(order, day(6)).performClick();
        ((TextView) order.findViewById(R.id.tvCheckoutDate)).performClick();
        // Check-out must come after check-in, so the check-in day itself is disabled in the second
        // calendar.
        assertFalse(dayCell(order, day(6)).isEnabled()); // not after check-in
        dayCell(order, day(9)).performClick();
        TextView adults = (TextView) order.findViewById(R.id.tvAdultQty);
        pick(order, adults, "number_dialog", "3");
        assertEquals("3", adults.getText().toString());
        order.findViewById(R.id.btnCheckPrice).performClick();
        TestSupport.await(() -> shadowOf(order).peekNextStartedActivity() != null);

        ActivityController<OrderPlacePriceActivity> prc = nextAmong(order, OrderPlacePriceActivity.class);
        OrderPlacePriceActivity price = prc.get();
        // Item quantity views have ids 1 and 2 in list order: the Deluxe Room, then the suite.
        TextView deluxe = (TextView) price.findViewById(1), suite = (TextView) price.findViewById(2);
        assertEquals("0", suite.getText().toString()); // an item is left out unless chosen
        pick(price, deluxe, "number_dialog", "2");
        assertEquals("2", deluxe.getText().toString());
        price.findViewById(R.id.btnInputPaxDetails).performClick();
        ActivityController<OrderPlacePaxActivity> xc = nextAmong(price, OrderPlacePaxActivity.class);
        OrderPlacePaxActivity pax = xc.get();
        // Three adults give three passenger rows, numbered from id 1.
        assertEquals(3, MainActivity.ORDER_INPUT_PLACE.getPaxs().size());
        for (int i = 1; i <= 3; i++) {
            pax.findViewById(i).performClick();
            // Each row opens PaxEditActivity for a result; the screen is built from that intent
            // and saved, then RESULT_OK is handed back so the row text updates.
            ActivityController<PaxEditActivity> ec = Robolectric.buildActivity(PaxEditActivity.class, forResult(pax, PaxEditActivity.class)).setup();
            ((TextView) ec.get().findViewById(R.id.txtName)).setText("Guest " + i);
            ((TextView) ec.get().findViewById(R.id.txtPassportNo)).setText("E100" + i);
            ec.get().findViewById(R.id.btnSave).performClick();
            assertTrue(ec.get().isFinishing());
            shadowOf(pax).receiveResult(ec.getIntent(), Activity.RESULT_OK, null);
        }
        // Row text is the number, the name and, in brackets, the passport number.
        assertEquals("3. Guest 3 (E1003)", ((TextView) pax.findViewById(3)).getText().toString());
        // Drained so the wait below only notices the payment screen started by the confirm tap.
        drain(pax);
        pax.findViewById(R.id.btnConfirm).performClick();
        TestSupport.await(() -> shadowOf(pax).peekNextStartedActivity() != null);

        Intent payIntent = forResult(pax, PaymentWebViewActivity.class);
        String url = payIntent.getStringExtra("url");
        // The order id is read from the ninth "/"-separated piece of the payment address.
        long id = Long.parseLong(url.split("/")[8]);
        JSONObject o = StubServer.order(id);
        assertEquals(3, o.getJSONArray("paxs").length());
        // Check-in on day 6 and check-out on day 9 give a duration of 3.
        assertEquals(3, o.getInt("duration"));
        assertEquals(1, o.getJSONArray("items").length()); // the deluxe rooms alone
        JSONObject rooms = o.getJSONArray("items").getJSONObject(0);
        assertEquals(1011, rooms.getLong("item_id"));
        assertEquals(2, rooms.getInt("qty"));
        // 2 rooms times 3 nights times the unit price.
        assertEquals(rooms.getDouble("price") * 2 * 3, rooms.getDouble("price_amount"), 0.01);
        assertEquals(rooms.getDouble("price_amount") * 1.15, o.getDouble("total_amount"), 0.01); // tax 10%, fee 5%
        assertEquals(o.getString("ftotal_amount"), ((TextView) pax.findViewById(R.id.tvGrandTotal)).getText().toString());
        // Before the payment is marked, the payment page still shows the order as unpaid.
        assertTrue(fetch(url).contains("UNPAID"));

        ActivityController<PaymentWebViewActivity> pc = Robolectric.buildActivity(PaymentWebViewActivity.class, payIntent).setup();
        WebView web = (WebView) ((ViewGroup) pc.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(StubServer.markPaid(id));
        // Reaching the payment-done address makes the payment screen finish with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.tour-booking.example/svc2/payment_done");
        assertTrue(pc.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pc.get()).getResultCode());

        // Handing the payment result back to the passenger screen makes it open the confirmation,
        // whose text includes the order id.
        shadowOf(pax).receiveResult(payIntent, Activity.RESULT_OK, null);
        OrderConfirmationActivity done = nextAmong(pax, OrderConfirmationActivity.class).get();
        assertTrue(((TextView) done.findViewById(R.id.tvOrderConfirmationNoDesc)).getText().toString().contains(String.valueOf(id)));
        TestSupport.await(() -> done.findViewById(R.id.tvRelatedPlace1) != null); // the offers
        // After the confirmation, each earlier booking screen finishes itself when paused and
        // resumed, so going back never lands on a used form.
        for (ActivityController<?> c : new ActivityController<?>[] {xc, prc, oc}) {
            c.pause().resume();
            assertTrue(c.get().isFinishing());
        }
        // The completion flag is false again once the confirmation has been reached.
        assertFalse(MainActivity.ORDER_COMPLETED);
    }

    @Test
    public void aFilledBookingKeepsItsStayGuestsItemsAndPassengersThroughAParcel() {
        String in = PlaceOrderRulesTest.shown(6), out = PlaceOrderRulesTest.shown(9);
        InputPlaceModel m = new InputPlaceModel(in, "14:00", out, 2, 1, 0, "Ann Lee", "ann@mail.example", "+6591234567", "SG", "SINGAPORE", "");
        m.AddItem(new InputPlaceItemModel(1011, "Deluxe Room", 1, 3, "A", "SGD", "SGD 150", 150));
        m.AddPax(new InputPaxModel("E1", "Ann Lee", "FEMALE", PlaceOrderRulesTest.shown(-9000), "A", PlaceOrderRulesTest.shown(900),
                "SG", "SINGAPOREAN", "SG", "SINGAPORE", 1011, "Deluxe Room", in));
        // TestSupport.parcelled writes the model to a Parcel and reads it back through CREATOR.
        InputPlaceModel back = TestSupport.parcelled(m, InputPlaceModel.CREATOR);
        // The duration is 3, from check-in on day 6 to check-out on day 9, and it survives the
        // round trip along with time, counts, item and passenger.
        assertEquals(3, back.getDuration());
        assertEquals("14:00 2 1 0", back.getCheckinTime() + " " + back.getAdultQty() + " " + back.getChildQty() + " " + back.getInfantQty());
        assertEquals(1011, back.getItems().get(0).getItemID());
        assertEquals("E1", back.getPaxs().get(0).getPassportNo());
    }
}
