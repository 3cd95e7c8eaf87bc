/*
 * Tests a complete package booking: the form with its date calendar and party size, the price
 * screen, five passenger entries, and the payment page. The stub server then marks the order paid,
 * the confirmation screen shows the order number, and every earlier screen finishes on resume.
 * Each screen is built from the intent the previous one started, and child results are handed back
 * with receiveResult. The last test checks that a filled InputTravelPackageModel with items,
 * services and a passenger survives a parcel round trip. form and passenger are shared with
 * PackageOrderRulesTest.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.PlaceOrderTest.day;
import static com.renrenor.batamciti.PlaceOrderTest.dayCell;
import static com.renrenor.batamciti.PlaceOrderTest.forResult;
import static com.renrenor.batamciti.PlaceOrderTest.pick;
import static com.renrenor.batamciti.Screens.nextAmong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenor.batamciti.model.InputPaxModel;
import com.renrenor.batamciti.model.InputTravelPackageAdditionalServiceModel;
import com.renrenor.batamciti.model.InputTravelPackageItemModel;
import com.renrenor.batamciti.model.InputTravelPackageModel;
import com.renrenor.batamciti.model.TravelPackageShortModel;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J26: booking a travel package from its Book button to the payment page and, once paid, the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PackageOrderTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
        MainActivity.ORDER_COMPLETED = false;
    }

    /** A package's booking form from its Book button, with the dates loaded. */
    static ActivityController<OrderTravelPackageActivity> form(TravelPackageShortModel p) throws Exception {
        // Opens the package detail for the given package and taps Book, just as a user would.
        TravelPackageActivity tp = TravelPackageTest.open(p).get();
        tp.findViewById(R.id.btnBooking).performClick();
        ActivityController<OrderTravelPackageActivity> c = nextAmong(tp, OrderTravelPackageActivity.class);
        TextView in = (TextView) c.get().findViewById(R.id.tvCheckinDate);
        // The check-in date is filled only once the allowed dates arrive, so a non-empty text
        // marks the form as ready to use.
        TestSupport.await(() -> in.getText().length() > 0);
        // The controller is returned rather than the activity, so callers can drive its lifecycle
        // later.
        return c;
    }

    static void passenger(OrderTravelPackagePaxActivity pax, int row, String name, int age) {
        pax.findViewById(row).performClick();
        // The edit screen is built from the intent that tapping the row started for a result.
        ActivityController<PaxEditActivity> ec = Robolectric.buildActivity(PaxEditActivity.class, forResult(pax, PaxEditActivity.class)).setup();
        ((EditText) ec.get().findViewById(R.id.txtName)).setText(name);
        ((EditText) ec.get().findViewById(R.id.txtPassportNo)).setText("P" + row);
        TextView dob = (TextView) ec.get().findViewById(R.id.tvDOB);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age);
        // The year is split into single digits so that the picker gets one key per digit: an age
        // of 40 this year becomes "YEAR" followed by the four digits in turn.
        pick(ec.get(), dob, "date_dialog", ("MONTH JAN DAY 1 YEAR " + String.join(" ", year.split(""))).split(" "));
        assertEquals("01 Jan " + year, dob.getText().toString());
        ec.get().findViewById(R.id.btnSave).performClick();
        // Saving must finish the edit screen, and only then is its result handed to the passenger
        // screen.
        assertTrue(ec.get().isFinishing());
        // The result goes back under the same intent the passenger screen started, which is how
        // the screen matches it to the row.
        shadowOf(pax).receiveResult(ec.getIntent(), Activity.RESULT_OK, null);
    }

    @Test
    public void bookAPackageFromBookToPaymentThenConfirmation() throws Exception {
        ActivityController<OrderTravelPackageActivity> fc = form(TravelPackageTest.listed(301, 302));
        OrderTravelPackageActivity f = fc.get();
        f.findViewById(R.id.tvCheckinDate).performClick();
        // Day 15 is offered but disabled, so the first day that can be booked is day 16.
        assertFalse(dayCell(f, day(15)).isEnabled()); // blocked
        dayCell(f, day(16)).performClick();
        int[] fields = {R.id.tvRooms, R.id.tvGuests, R.id.tvChilds, R.id.tvExtNights};
        String[] party = {"2", "4", "1", "1"};
        for (int i = 0; i < fields.length; i++) {
            TextView field = (TextView) f.findViewById(fields[i]);
            // Each value is entered through the field's number dialog, and the field must then
            // show what was picked.
            pick(f, field, "number_dialog", party[i]);
            assertEquals(party[i], field.getText().toString());
        }
        f.findViewById(R.id.btnCheckPrice).performClick();
        // The price check runs against the server, so the test waits until the price screen has
        // been started.
        TestSupport.await(() -> shadowOf(f).peekNextStartedActivity() != null);

        ActivityController<OrderTravelPackagePriceActivity> pc = nextAmong(f, OrderTravelPackagePriceActivity.class);
        OrderTravelPackagePriceActivity price = pc.get();
        // One extra night is labelled in the singular, unlike "+3 Nights".
        assertEquals("+1 Night", ((TextView) price.findViewById(R.id.tvExtNights)).getText().toString());
        TextView extraRoom = (TextView) price.findViewById(4); // the extra night, a room (services follow the 3 items)
        pick(price, extraRoom, "number_dialog", "2");
        assertEquals("2", extraRoom.getText().toString());
        price.findViewById(R.id.btnInputPaxDetails).performClick();

        ActivityController<OrderTravelPackagePaxActivity> xc = nextAmong(price, OrderTravelPackagePaxActivity.class);
        OrderTravelPackagePaxActivity pax = xc.get();
        // One passenger entry exists for each adult and child: 4 + 1 = 5.
        assertEquals(5, MainActivity.ORDER_INPUT_TRAVEL_PACKAGE.getPaxs().size()); // 4 adults, 1 child
        passenger(pax, 1, "Ann Lee", 40);
        passenger(pax, 2, "Bob Lee", 42);
        passenger(pax, 3, "Dee Lee", 18);
        passenger(pax, 4, "Eve Lee", 20);
        passenger(pax, 5, "Cy Lee", 7);
        // Runs pending work on the passenger screen before Confirm, so the saved passengers are in
        // place.
        PlaceOrderTest.drain(pax);
        pax.findViewById(R.id.btnConfirm).performClick();
        TestSupport.await(() -> shadowOf(pax).peekNextStartedActivity() != null);

        Intent pay = forResult(pax, PaymentWebViewActivity.class);
        String url = pay.getStringExtra("url");
        // The order id is the ninth piece of the URL split on "/": index 0 is "http:", index 1 is
        // the empty piece between the slashes, index 2 is the host, and indices 3 to 7 are five
        // path segments.
        long id = Long.parseLong(url.split("/")[8]);
        JSONObject o = StubServer.order(id);
        assertEquals(5, o.getJSONArray("paxs").length());
        // Check-in on day 16, plus the package's night, plus the one extra night, gives day 18.
        assertEquals(java.time.LocalDate.now().plusDays(16 + 1 + 1).toString(), o.getString("checkout_date")); // 1 night, 1 extra
        // The total shown on the passenger screen must be the same string that the server stored
        // for the order.
        assertEquals(o.getString("ftotal_amount"), ((TextView) pax.findViewById(R.id.tvGrandTotal)).getText().toString());
        // Before payment, the order's page reads UNPAID.
        assertTrue(PlaceOrderTest.fetch(url).contains("UNPAID"));

        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, pay).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(StubServer.markPaid(id));
        // Fires the web view's page-finished callback with the done URL only after the order is
        // marked paid, so the screen finds a paid order.
        shadowOf(web).getWebViewClient().onPageFinished(web, UserOrdersTest.DONE);
        shadowOf(pax).receiveResult(pay, Activity.RESULT_OK, null);
        OrderConfirmationActivity done = nextAmong(pax, OrderConfirmationActivity.class).get();
        assertTrue(((TextView) done.findViewById(R.id.tvOrderConfirmationNoDesc)).getText().toString().contains(String.valueOf(id)));
        // Resuming each earlier screen, passengers then price then form, must make it finish, so
        // that none of them is left behind the confirmation.
        for (ActivityController<?> c : new ActivityController<?>[] {xc, pc, fc}) {
            c.pause().resume();
            assertTrue(c.get().isFinishing());
        }
        // The shared completion flag ends cleared once all three screens have handled it.
        assertFalse(MainActivity.ORDER_COMPLETED);
    }

    @Test
    public void aFilledBookingKeepsItsNightsItemsServicesAndPassengersThroughAParcel() {
        String in = PlaceOrderRulesTest.shown(16);
        // The date six days on from today is the check-in, with one extra night and the buyer's
        // details.
        InputTravelPackageModel m = new InputTravelPackageModel(in, 1, "Ann Lee", "ann@mail.example", "+6591234567", "");
        m.AddItem(new InputTravelPackageItemModel(3011, "Twin share", 2, "A", "SGD", "SGD 150", 150));
        m.AddAdditionalService(new InputTravelPackageAdditionalServiceModel(3051, "Airport transfer", 2, "SGD", "SGD 25", 25));
        m.AddPax(new InputPaxModel("E1", "Ann Lee", "FEMALE", PlaceOrderRulesTest.shown(-9000), "A", PlaceOrderRulesTest.shown(900),
                "SG", "SINGAPOREAN", "SG", "SINGAPORE", 3011, "Twin share", in));
        InputTravelPackageModel back = TestSupport.parcelled(m, InputTravelPackageModel.CREATOR);
        assertEquals(1, back.getExtNights());
        assertEquals(3011, back.getItems().get(0).getItemID());
        assertEquals(3051, back.getAdditionalServices().get(0).getAdditionalServiceID());
        // The passport number checks that the passenger's own fields, not just the list size, come
        // back from the parcel.
        assertEquals("E1", back.getPaxs().get(0).getPassportNo());
    }
}
