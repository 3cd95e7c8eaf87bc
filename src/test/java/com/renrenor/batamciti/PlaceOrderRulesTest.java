/*
 * Robolectric tests of the booking rules. Each screen is built directly, instead of walking the
 * whole flow, by setting MainActivity's static order fields and intent extras first. items()
 * fetches the place and its availability from StubServer over HTTP and fills a PlaceModel as the
 * order form would. It stores that model as the current place and then builds
 * OrderPlacePriceActivity. proceed() taps through and returns the toast, or null when there was
 * none. pax() and born() drive PaxEditActivity's birth-date checks. The last tests cover the
 * passport issuing country kept on save and the one payment address that ends a payment.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputPlaceItemModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.time.LocalDate;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The rules of booking a place: mobile country code, items against guests, nights, passenger ages, the payment-done URL. */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderRulesTest {
    @Before
    public void setUp() throws Exception {
        // Every test begins with the server helper in place and a signed-in user with a stored
        // currency.
        TestSupport.server();
        TestSupport.signInWithCurrency();
    }

    @After
    public void online() {
        StubServer.setOffline(false);
    }

    /**
     * Formats the day plusDays from today with the app's Helper, giving the same date text the
     * screens receive as extras. A negative value gives a past date.
     */
    static String shown(int plusDays) {
        return Helper.getFormattedDateFromDate(PlaceOrderTest.day(plusDays));
    }

    /** The items screen for a stay, with the place and its availability as OrderPlaceActivity leaves them. */
    static OrderPlacePriceActivity items(long id, int in, int out, int adults, int children) throws Exception {
        // LocalDate.toString gives today's date in ISO form for the place request path.
        String date = LocalDate.now().toString();
        PlaceModel p = new PlaceModel(new JSONObject(PlaceOrderTest.fetch("http://www.cityguide.example/svc2/place/YOUR_API_KEY/"
                + id + "/1/" + date + "/1")), "SGD");
        // The availability request covers the stay, from in days ahead to out days ahead.
        JSONObject a = new JSONObject(PlaceOrderTest.fetch("https://www.service.example/svc2/place_availability/YOUR_API_KEY/" + id
                + "/" + LocalDate.now().plusDays(in) + "/" + LocalDate.now().plusDays(out) + "/1400/1"));
        // Blocked items must be set along with the items; the test with days 3 to 6 relies on the
        // suite being blocked.
        p.setBlockedItemIDs(a.getJSONArray("blocked_items"));
        // The rate arrives as a string in the JSON and is parsed with Float.valueOf before the
        // items are priced.
        p.setItems(a.getJSONArray("items"), "SGD", Float.valueOf(a.getString("rate")));
        MainActivity.ORDER_CURRENT_PLACE = p;
        // The stay and guest counts go in as String extras, with each quantity turned into text by
        // concatenating it with "".
        Intent i = new Intent().putExtra("formattedCheckinDate", shown(in)).putExtra("formattedCheckoutDate", shown(out))
                .putExtra("formattedCheckinTime", "14:00").putExtra("adultQty", "" + adults).putExtra("childQty", "" + children)
                .putExtra("infantQty", "0");
        return Robolectric.buildActivity(OrderPlacePriceActivity.class, i).setup().get();
    }

    static String proceed(OrderPlacePriceActivity a) {
        // Clearing the toasts and the input order first means a leftover toast is not mistaken for
        // this one, and a new ORDER_INPUT_PLACE shows that the tap succeeded.
        ShadowToast.reset();
        MainActivity.ORDER_INPUT_PLACE = null;
        a.findViewById(R.id.btnInputPaxDetails).performClick();
        return TestSupport.toast();
    }

    @Test
    public void itemsScreenChecksTheMobileTheItemsAndTheGuestsAndCountsTheNights() throws Exception {
        // Harbour Bay Hotel: Deluxe Room for 2 adults and 1 child, Executive Suite for 3 and 2; the suite is sold out on day 5
        OrderPlacePriceActivity sold = items(101, 3, 6, 2, 0);
        assertFalse(sold.findViewById(2).isEnabled());
        assertEquals("0", Screens.text(sold, 2));
        // Days 6 to 9 fall outside the blocked day, with 2 adults and 4 children.
        OrderPlacePriceActivity a = items(101, 6, 9, 2, 4);
        ((EditText) a.findViewById(R.id.txtBuyerMobile)).setText("6591234567");
        // A mobile number must start with a plus and a country code; the same digits with a
        // leading plus pass this check.
        assertEquals(a.getString(R.string.error_mobile_without_country_code), proceed(a));
        ((EditText) a.findViewById(R.id.txtBuyerMobile)).setText("+6591234567");
        assertEquals(a.getString(R.string.error_incomplete_items), proceed(a)); // every item starts at 0
        a.onDialogNumberSet(1, 1, 0, false, 1); // a deluxe room
        // One Deluxe Room takes 2 adults and 1 child, leaving 3 of the 4 children without a place.
        assertEquals(a.getString(R.string.error_order_not_sufficient_for_guests), proceed(a)); // 1 child's place for 4
        a.onDialogNumberSet(2, 2, 0, false, 2); // two suites
        // Adding two suites gives room for 8 adults and 5 children, which covers 2 and 4, so no
        // toast is shown.
        assertNull(proceed(a));
        // One passenger per guest, 2 adults plus 4 children, with adults first, so index 5 is the
        // last child.
        assertEquals(6, MainActivity.ORDER_INPUT_PLACE.getPaxs().size()); // one passenger a guest
        assertEquals("C", MainActivity.ORDER_INPUT_PLACE.getPaxs().get(5).getAgeGroup());
        InputPlaceItemModel suite = MainActivity.ORDER_INPUT_PLACE.getItems().get(1);
        // Check-in on day 6 and check-out on day 9 make 3 nights; 3 nights times 2 suites times
        // the unit price gives the amount.
        assertEquals(3 * 2 * suite.getPrice(), suite.getPriceAmount(), 0.01); // three nights

        // a spa: no check-out, so one unit whatever the dates
        OrderPlacePriceActivity spa = items(111, 2, 2, 1, 0);
        spa.onDialogNumberSet(1, 1, 0, false, 1);
        assertNull(proceed(spa));
        InputPlaceItemModel massage = MainActivity.ORDER_INPUT_PLACE.getItems().get(0);
        assertEquals(massage.getPrice(), massage.getPriceAmount(), 0.01);
        // The spa booking creates no passengers, so the list may be null or empty.
        assertTrue(MainActivity.ORDER_INPUT_PLACE.getPaxs() == null || MainActivity.ORDER_INPUT_PLACE.getPaxs().isEmpty());
    }

    @Test
    public void datesWaitForTheServerAndTheItemsScreenOutlivesALogin() throws Exception {
        // the allowed dates not loaded (the server out of reach): tapping check-in or check-out opens no calendar
        MainActivity.ORDER_CURRENT_PLACE = new PlaceModel(new JSONObject(PlaceOrderTest.fetch(
                "http://www.cityguide.example/svc2/place/YOUR_API_KEY/101/1/" + LocalDate.now() + "/1")), "SGD");
        StubServer.setOffline(true);
        OrderPlaceActivity form = Robolectric.buildActivity(OrderPlaceActivity.class).setup().get();
        TestSupport.await(() -> TestSupport.toast() != null);
        form.findViewById(R.id.tvCheckinDate).performClick();
        form.findViewById(R.id.tvCheckoutDate).performClick();
        // With no allowed dates loaded, neither tap opens the calendar dialog fragment.
        assertNull(form.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT"));
        // Back online so the second half can load the place and availability.
        StubServer.setOffline(false);

        // signed out: the login opens over the items screen, whose items are there when the user comes back
        JSONSharedPreferences.saveJSONObject(form, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, new JSONObject());
        OrderPlacePriceActivity a = items(111, 2, 2, 1, 0);
        Screens.startedAmong(a, LoginActivity.class);
        // After signing in, the same items screen is used again, without being rebuilt, to show it
        // kept its items.
        TestSupport.signIn(a);
        ((EditText) a.findViewById(R.id.txtBuyerName)).setText("Test User");
        ((EditText) a.findViewById(R.id.txtBuyerEmail)).setText("test@batamciti.example");
        ((EditText) a.findViewById(R.id.txtBuyerMobile)).setText("+6591234567");
        a.onDialogNumberSet(1, 1, 0, false, 1);
        // Once buyer details and one item are set, proceeding succeeds and opens the passenger
        // screen.
        assertNull(proceed(a));
        Screens.startedAmong(a, OrderPlacePaxActivity.class);
    }

    /**
     * Builds the edit screen for passenger index ref in the given age group. The starting birth
     * date is about 50 years back and the passport expiry about 5 years ahead.
     */
    static PaxEditActivity pax(String group, int ref) {
        Intent i = new Intent().putExtra("ref", ref).putExtra("data", new InputPaxModel("", "", "MALE", shown(-365 * 50), group,
                shown(365 * 5), "SG", "SINGAPOREAN", "SG", "SINGAPORE", 0, "", shown(3)));
        return Robolectric.buildActivity(PaxEditActivity.class, i).setup().get();
    }

    /**
     * Sets a birth date yearsAgo years and then daysAgo days before today; a negative daysAgo
     * moves it into the future. Returns the toast, or null when the date was accepted.
     */
    static String born(PaxEditActivity p, int yearsAgo, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.add(Calendar.DATE, -daysAgo);
        ShadowToast.reset();
        p.onDialogDateSet(11, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return TestSupport.toast();
    }

    @Test
    public void passengerBirthDatesMustFitTheirAgeGroupAndPassportsBeNew() throws Exception {
        PaxEditActivity adult = pax("A", 0), child = pax("C", 1), infant = pax("I", 2);
        // Two days ahead is an invalid birth date, and 100 days old is too young for an adult,
        // while 30 years is accepted.
        assertEquals(adult.getString(R.string.error_invalid_dob), born(adult, 0, -2));
        assertEquals(adult.getString(R.string.error_not_adult), born(adult, 0, 100));
        assertNull(born(adult, 30, 0));
        // 12 years and a day is too old for a child, and 200 days is too young, while 11 years is
        // accepted.
        assertEquals(child.getString(R.string.error_not_child), born(child, 12, 1));
        assertEquals(child.getString(R.string.error_not_child), born(child, 0, 200));
        assertNull(born(child, 11, 0));
        // An infant must be under 1 year: 1 year and a day is refused, and 200 days is accepted.
        assertEquals(infant.getString(R.string.error_not_infant), born(infant, 1, 1));
        assertNull(born(infant, 0, 200));

        // Three copies of one passenger with passport E1 fill indexes 0 to 2 of the order.
        InputPaxModel other = new InputPaxModel("E1", "Ann Lee", "FEMALE", shown(-9000), "A", shown(900), "SG", "", "SG", "", 0, "", shown(3));
        MainActivity.ORDER_INPUT_PLACE = new com.renrenor.batamciti.model.InputPlaceModel(shown(3), "", shown(4), 2, 1, 0, "", "", "", null, null, "");
        for (InputPaxModel p : new InputPaxModel[] {other, other, other}) MainActivity.ORDER_INPUT_PLACE.AddPax(p);
        ((EditText) child.findViewById(R.id.txtName)).setText("ann lee");
        ((EditText) child.findViewById(R.id.txtPassportNo)).setText("e1");
        ShadowToast.reset();
        child.findViewById(R.id.btnSave).performClick();
        assertEquals("Passport ann lee (e1) already exist", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(child.isFinishing());
        ((EditText) child.findViewById(R.id.txtPassportNo)).setText("E2");
        child.findViewById(R.id.btnSave).performClick();
        assertTrue(child.isFinishing());
        assertEquals("E2", MainActivity.ORDER_INPUT_PLACE.getPaxs().get(1).getPassportNo());
    }

    @Test
    public void aPassengerKeepsAnIssuingCountryOtherThanTheNationality() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a phone's spinner: selections reported once laid out
        try {
            // Nationality is Singapore but the passport is issued by Malaysia, so a save must not
            // replace the issuing country with the nationality.
            InputPaxModel p = new InputPaxModel("E1", "Ann Lee", "FEMALE", shown(-9000), "A", shown(900), "SG", "SINGAPOREAN", "MY",
                    "MALAYSIA", 0, "", shown(3));
            MainActivity.ORDER_INPUT_PLACE = new com.renrenor.batamciti.model.InputPlaceModel(shown(3), "", shown(4), 1, 0, 0, "", "", "", null, null, "");
            MainActivity.ORDER_INPUT_PLACE.AddPax(p);
            PaxEditActivity edit = Robolectric.buildActivity(PaxEditActivity.class, new Intent().putExtra("ref", 0).putExtra("data", p)).setup().get();
            // Idling the main looper lets the spinners report their selections after layout,
            // before the save reads them.
            shadowOf(Looper.getMainLooper()).idle();
            edit.findViewById(R.id.btnSave).performClick();
            assertEquals("MY", MainActivity.ORDER_INPUT_PLACE.getPaxs().get(0).getIssueCountryID());
        } finally {
            // Cleared in finally so later tests keep Robolectric's default spinner handling.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void onlyThePaymentDoneAddressEndsThePayment() {
        Intent i = new Intent().putExtra("title", "Payment").putExtra("url", "https://www.cityguide.example/svc2/order_place_payment/x");
        // Each address gets a fresh screen, with ORDER_COMPLETED reset before it, so one address
        // cannot affect the result for the next.
        for (String url : new String[] {"https://www.cityguide.example/svc2/order_place_payment/x",
                "http://www.tour-booking.example/svc2/payment_done?order=1", "https://www.tour-booking.example/svc2/payment_done",
                "HTTP://WWW.TOUR-BOOKING.EXAMPLE/SVC2/PAYMENT_DONE"}) {
            MainActivity.ORDER_COMPLETED = false;
            PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, i).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            // Only the upper-case form of the plain payment-done address counts. The version with
            // a query string and the https version do not end the payment, nor does the payment
            // page itself.
            boolean done = url.startsWith("HTTP://");
            assertEquals(url, done, page.isFinishing());
            assertEquals(done, MainActivity.ORDER_COMPLETED);
            // A finished payment returns RESULT_OK; any other page leaves the result at
            // RESULT_CANCELED.
            assertEquals(done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        }
    }
}
