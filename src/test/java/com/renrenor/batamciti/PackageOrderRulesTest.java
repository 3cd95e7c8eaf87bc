/*
 * Tests the booking rules for travel packages across the booking form, the price screen and the
 * passenger screen. They cover guests per room, the cap on extra nights, room counts that go by
 * two, subtotals with tax and fees, and a tour that has neither. They also cover a form whose
 * dates could not be loaded, a first bookable day that is full, a children count of zero, and a
 * sign-out between the form and the price screen. Every test starts signed in with a currency and
 * with the static MainActivity.ORDER_COMPLETED flag cleared, and it restores the stub server's
 * online state afterwards.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.Screens.nextAmong;
import static com.renrenor.batamciti.Screens.text;
import static com.renrenor.batamciti.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The rules of booking a package: rooms against guests per room, extra nights, the totals. */
@RunWith(RobolectricTestRunner.class)
public class PackageOrderRulesTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
        // The order flag is static and shared by tests, so each test starts with it cleared.
        MainActivity.ORDER_COMPLETED = false;
    }

    @After
    public void online() {
        // Some tests switch the shared server offline, so it is always switched back here.
        StubServer.setOffline(false);
    }

    static String sgd(double v) {
        // The pattern groups thousands and keeps at most two decimals, dropping trailing zeros:
        // 540.0 gives "SGD 540" and 1234.5 gives "SGD 1,234.5".
        return "SGD " + new DecimalFormat("###,###,###.##").format(v);
    }

    /** Rooms, adults, children, infants and extra nights handed to the form as its number pickers do, beyond their
     *  bounds too (the server's checks); then check price. */
    static void guests(OrderTravelPackageActivity f, int... n) {
        // Each value goes to the picker slot i + 1, in the order rooms, adults, children, infants,
        // extra nights. Values outside the pickers' bounds pass straight through, so the server's
        // own checks are what gets tested.
        for (int i = 0; i < n.length; i++) f.onDialogNumberSet(i + 1, n[i], 0, false, n[i]);
        // Clearing earlier toasts means that toast() afterwards reports only what this price check
        // said.
        ShadowToast.reset();
        f.findViewById(R.id.btnCheckPrice).performClick();
        // Waits until the check-price button is enabled again, which the test takes to mean that
        // the check's reply has come back.
        TestSupport.await(() -> f.findViewById(R.id.btnCheckPrice).isEnabled());
    }

    @Test
    public void roomsHoldThreeGuestsExtraNightsAreCappedAndTwinShareGoesByTwo() throws Exception {
        OrderTravelPackageActivity f = PackageOrderTest.form(TravelPackageTest.listed(301, 302)).get();
        guests(f, 1, 3, 1, 0, 0); // rooms, adults, children, infants, extra nights
        // One room with 3 adults and 1 child makes 4 guests, one more than a room holds.
        assertEquals("Too many guests for 1 room(s).", toast());
        guests(f, 2, 4, 1, 0, 4);
        // Four extra nights is one over the cap of three.
        assertEquals("At most 3 extra night(s).", toast());
        // peekNextStartedActivity does not consume, and it shows that neither rejected check
        // opened the price screen.
        assertNull(shadowOf(f).peekNextStartedActivity());
        // Two rooms for 4 adults, 1 child and 1 infant, with extra nights at the cap of 3, is
        // accepted.
        guests(f, 2, 4, 1, 1, 3);
        OrderTravelPackagePriceActivity price = nextAmong(f, OrderTravelPackagePriceActivity.class).get();
        assertEquals("+3 Nights", text(price, R.id.tvExtNights));
        assertEquals("4", text(price, 1)); // the adults asked for, two a room
        price.onDialogNumberSet(1, 3, 0, false, 3);
        assertEquals("Invalid, required to have 2 guests per room", toast());
        // An odd count of 3 is refused, and the field keeps its earlier value of 4.
        assertEquals("4", text(price, 1));
        price.onDialogNumberSet(1, 6, 0, false, 6);
        assertEquals("6", text(price, 1));
    }

    @Test
    public void reviewTotalsAddServicesThenTaxAndFeesOnTheSubtotal() throws Exception {
        OrderTravelPackageActivity f = PackageOrderTest.form(TravelPackageTest.listed(301, 302)).get();
        guests(f, 1, 2, 1, 0, 1);
        OrderTravelPackagePriceActivity price = nextAmong(f, OrderTravelPackagePriceActivity.class).get();
        // The weekend flag rides in the price screen's intent, so the expected sum takes whichever
        // rates the chosen date gets.
        boolean weekend = price.getIntent().getBooleanExtra("isWeekend", false);
        price.onDialogNumberSet(4, 1, 0, false, 1); // the extra night
        price.onDialogNumberSet(5, 2, 0, false, 2); // two airport transfers
        price.findViewById(R.id.btnInputPaxDetails).performClick();
        OrderTravelPackagePaxActivity pax = nextAmong(price, OrderTravelPackagePaxActivity.class).get();
        // On a weekday this is 2 × 150 + 70 + 120 + 2 × 25 = 540, so the tax line is SGD 81 and
        // the grand total SGD 621.
        double sub = weekend ? 2 * 185 + 85 + 150 + 2 * 25 : 2 * 150 + 70 + 120 + 2 * 25;
        assertEquals(sgd(sub), text(pax, R.id.tvSubtotal));
        assertEquals(pax.getString(R.string.tax_service_fee), text(pax, R.id.labelTax));
        assertEquals(sgd(sub * 0.15), text(pax, R.id.tvTax));
        assertEquals(sgd(sub * 1.15), text(pax, R.id.tvGrandTotal));

        // a day tour without tax or fees: the total alone
        OrderTravelPackageActivity tour = PackageOrderTest.form(new TravelPackageShortModel(303, "Batam City Day Tour")).get();
        // With no numbers, the helper only clears toasts and checks the price using the form's
        // defaults.
        guests(tour);
        price = nextAmong(tour, OrderTravelPackagePriceActivity.class).get();
        weekend = price.getIntent().getBooleanExtra("isWeekend", false);
        price.onDialogNumberSet(1, 2, 0, false, 2);
        price.onDialogNumberSet(2, 1, 0, false, 1);
        price.findViewById(R.id.btnInputPaxDetails).performClick();
        pax = nextAmong(price, OrderTravelPackagePaxActivity.class).get();
        assertEquals(View.GONE, pax.findViewById(R.id.panelTax).getVisibility());
        assertEquals(View.GONE, pax.findViewById(R.id.panelSubtotal).getVisibility());
        // Without tax or fees, only the grand total shows; on a weekday 2 × 45 + 30 gives "SGD
        // 120".
        assertEquals(sgd(weekend ? 2 * 50 + 35 : 2 * 45 + 30), text(pax, R.id.tvGrandTotal));
    }

    @Test
    public void theDateWaitsForTheServerAndItsMinimumChildrenMayBeNoneAndTheItemsOutliveALogin() throws Exception {
        // the allowed dates not loaded (the server out of reach): tapping the date opens no calendar
        TravelPackageActivity tp = TravelPackageTest.open(TravelPackageTest.listed(301, 302)).get();
        tp.findViewById(R.id.btnBooking).performClick();
        // Offline is switched on after Book is tapped but before the form is built, so the form's
        // request for the allowed dates fails and a toast follows.
        StubServer.setOffline(true);
        OrderTravelPackageActivity off = nextAmong(tp, OrderTravelPackageActivity.class).get();
        TestSupport.await(() -> toast() != null);
        off.findViewById(R.id.tvCheckinDate).performClick();
        // No calendar dialog fragment is added when the dates never loaded.
        assertNull(off.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT"));
        StubServer.setOffline(false);

        // package 304 opens in five days and its first day is full: the form starts on its second day
        OrderTravelPackageActivity later = PackageOrderTest.form(new TravelPackageShortModel(304, "Galang Heritage Walk")).get();
        // The date shown is the one six days on from today, in the format
        // PlaceOrderRulesTest.shown produces.
        assertEquals(PlaceOrderRulesTest.shown(6), text(later, R.id.tvCheckinDate));

        OrderTravelPackageActivity f = PackageOrderTest.form(TravelPackageTest.listed(301, 302)).get();
        TextView children = (TextView) f.findViewById(R.id.tvChilds);
        PlaceOrderTest.pick(f, children, "number_dialog", "1");
        // Picking 1 then 0 checks that the children field accepts going back to none.
        PlaceOrderTest.pick(f, children, "number_dialog", "0");
        assertEquals("0", children.getText().toString());

        // signed out: the login opens over the items screen, whose items are there when the user comes back
        guests(f, 1, 2, 0, 0, 0);
        // Saving an empty user object leaves the app signed out before the price screen opens.
        JSONSharedPreferences.saveJSONObject(f, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, new JSONObject());
        OrderTravelPackagePriceActivity price = nextAmong(f, OrderTravelPackagePriceActivity.class).get();
        // The price screen opens the login over itself, and signIn then completes it.
        Screens.startedAmong(price, LoginActivity.class);
        TestSupport.signIn(price);
        ((EditText) price.findViewById(R.id.txtBuyerName)).setText("Test User");
        ((EditText) price.findViewById(R.id.txtBuyerEmail)).setText("test@batamciti.example");
        ((EditText) price.findViewById(R.id.txtBuyerMobile)).setText("+6591234567");
        price.findViewById(R.id.btnInputPaxDetails).performClick();
        // The buyer fields accept input after the login, and the passenger screen opens, so the
        // room choices made before the login were kept.
        Screens.startedAmong(price, OrderTravelPackagePaxActivity.class);
    }
}
