/*
 * Drives the sale pages' sort, filter and price-range screens under Robolectric, mostly on the
 * hotel page that setUp shows. A test picks options in MainActivity's menu, opens
 * SaleFiltersActivity from the intent the home started for a result, works its dialogs and lists,
 * and hands the filters' result back to the home by hand, because Robolectric does not deliver
 * results between activities. The effects are checked through the rows the page shows and through
 * the requests the stub server counts. The field asked carries the filters' request intent from
 * openFilters to proceed, so those two must be called in that order.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.SalePages.asked;
import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J4 the sale pages' sort and filter, and the price filter's currency rules. */
@RunWith(RobolectricTestRunner.class)
public class SaleFiltersTest {
    SalePages home;
    /**
     * Set by openFilters or by a test directly; proceed answers this request, so it must refer to
     * the latest filters screen.
     */
    ShadowActivity.IntentForResult asked;

    @Before
    public void setUp() throws Exception {
        home = new SalePages();
        home.show(2);
    }

    /**
     * The fraction test changes the stub server's rate; passing 0 resets it so later tests see the
     * usual rate.
     */
    @After
    public void tearDown() {
        StubServer.rate(0);
    }

    /** J4: sorting by name, then facilities (a multi-select list) and distance (a slider) narrow the hotels. */
    @Test
    public void sortAndFilterNarrowTheHotels() throws Exception {
        home.main.onOptionsItemSelected(item(home.main, "Name"));
        TestSupport.await(() -> home.names(2).equals(Arrays.asList("Batam Centre Hotel", "Harbour Bay Hotel", "Nongsa Beach Resort")));

        SaleFiltersActivity filters = openFilters();
        assertEquals(View.GONE, filters.findViewById(R.id.rwPlaceValue).getVisibility()); // the hotels offer no places
        assertEquals(View.VISIBLE, filters.findViewById(R.id.rwStarRatingValue).getVisibility());
        filters.findViewById(R.id.tvFacilities).performClick();
        // Facilities opens a separate multi-select screen for a result, so that screen is built
        // from the same intent and its answer is fed back below.
        ShadowActivity.IntentForResult list = shadowOf(filters).getNextStartedActivityForResult();
        assertEquals("Facilities", list.intent.getStringExtra("title"));
        MultiSelectListActivity select = Robolectric.buildActivity(MultiSelectListActivity.class, list.intent).setup().get();
        ListView rows = (ListView) select.findViewById(R.id.multiSelectListView);
        // Clicks the fourth row, position 3, through the adapter's own view, so the list records a
        // real selection before done.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        select.onOptionsItemSelected(item(select, "done"));
        shadowOf(filters).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Parking (2)", text(filters, R.id.tvFacilities));

        // A position is set before the distance dialog opens, since the filter's label measures
        // from the user's position.
        Screens.locate(filters, 1.1289, 104.0541);
        filters.findViewById(R.id.tvDistance).performClick();
        AlertDialog dialog = dialog("Distance");
        View bar = ((ViewGroup) dialog.findViewById(R.id.panelDistanceSlider)).getChildAt(0);
        // The bar is given a size first; without a layout its width is zero and the touches below
        // would map to no value.
        bar.layout(0, 0, 324, 36);
        // Pressing near the right end at x 320 and then dragging left to x 112 of the 324 wide bar
        // is expected to settle on 5 km.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 18, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 112, 18, 0));
        done(dialog);
        assertEquals("Within 5 km from my position", text(filters, R.id.tvDistance));

        proceed(filters);
        // After the name sort, the facility and distance filters are expected to leave only one of
        // the three hotels.
        TestSupport.await(() -> home.names(2).equals(Arrays.asList("Batam Centre Hotel")));
    }

    /** The price range is shown in the chosen currency (the server's SGD bounds times the rate) and asked for in SGD. */
    @Test
    public void thePriceRangeIsShownInTheChosenCurrencyAndAskedForInSgd() throws Exception {
        home.main.onOptionsItemSelected(item(home.main, "IDR"));
        SaleFiltersActivity filters = openFilters();
        filters.findViewById(R.id.tvPriceRange).performClick();
        AlertDialog dialog = dialog("Price Range");
        // The shown bounds equal SGD 20 and 95 times 11,500: 20 × 11,500 = 230,000 and 95 × 11,500
        // = 1,092,500.
        assertEquals("IDR 230,000 1,092,500", text(dialog, R.id.tvPriceMinCurrency) + " " + text(dialog, R.id.tvPriceMin) + " " + text(dialog, R.id.tvPriceMax));
        done(dialog);
        assertEquals("From IDR 230,000 till IDR 1,092,500", text(filters, R.id.tvPriceRange));
        proceed(filters);
        // Although the range was shown in IDR, the request carries the SGD bounds 20 and 95.
        TestSupport.await(() -> asked("sale_hotels2", 0, "/_/_/_/20/95/") == 1);

        home.main.onOptionsItemSelected(item(home.main, "SGD"));
        filters = openFilters();
        filters.findViewById(R.id.tvPriceRange).performClick();
        dialog = dialog("Price Range");
        done(dialog);
        assertEquals("From SGD 20 till SGD 95", text(filters, R.id.tvPriceRange));
        proceed(filters);
        // In SGD the same bounds are asked again, so the count reaches 2; both currencies produce
        // the same request.
        TestSupport.await(() -> asked("sale_hotels2", 0, "/_/_/_/20/95/") == 2);
    }

    /** A distance filter holds for the pages that a recreated page asks for next (its rows stay those near the spot). */
    @Test
    public void aDistanceFilterHoldsForTheNextPagesOfARecreatedPage() throws Exception {
        home.show(5);
        home.main.onOptionsItemSelected(item(home.main, "Filter"));
        asked = shadowOf(home.main).getNextStartedActivityForResult();
        // Hands back a result with a 5 km distance and a position directly, without opening the
        // filters screen.
        shadowOf(home.main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("distance", 5).putExtra("location_lat", 1.1372f).putExtra("location_lon", 104.0641f));
        TestSupport.await(() -> home.scrolledToEnd(5) && home.names(5).equals(Arrays.asList("Ocarina Theme Park")));
        home.settle(5);
        // Records how many next-page requests have been made so far, to show that the recreated
        // page asks exactly one more.
        int pages = asked("sale_places_more2", 1, "");
        Fragment dropped = home.fragment(5);
        home.pager.setCurrentItem(2, false); // the pager drops the page, and makes it anew from the rows that the home keeps
        TestSupport.await(() -> !dropped.isAdded());
        home.pager.setCurrentItem(5, false);
        TestSupport.await(() -> home.scrolledToEnd(5) && asked("sale_places_more2", 1, "") == pages + 1);
        home.settle(5);
        assertEquals(Arrays.asList("Ocarina Theme Park"), home.names(5));
    }

    /** A sort chosen while a page is loading is applied once that load is in. */
    @Test
    public void aSortChosenWhileAPageLoadsIsApplied() throws Exception {
        // Indexed by page number; only pages 1 and 3 are used, so the other entries are empty.
        String[][] byName = { {}, { "Batam City Day Tour", "Golf & Spa Nongsa 3D2N", "Nongsa Beach Getaway 2D1N" }, {},
            { "Lotus Spa Nagoya", "Nongsa Wellness Retreat" } };
        for (int page : new int[] { 1, 3 }) {
            home.show(page);
            // The pull-down starts a load, and the sort is then chosen while that load is still in
            // flight.
            Screens.pullDown(home.grid(page));
            home.main.onOptionsItemSelected(item(home.main, "Name"));
            TestSupport.await(() -> home.scrolledToEnd(page) && home.names(page).equals(Arrays.asList(byName[page])));
        }
    }

    /** A rate with a fraction converts the price range whole (SGD 20 to 95 at 11,500.5). */
    @Test
    public void aRateWithAFractionConvertsThePriceRangeWhole() throws Exception {
        StubServer.rate(11500.5);
        home.main.onOptionsItemSelected(item(home.main, "IDR"));
        openFilters().findViewById(R.id.tvPriceRange).performClick();
        AlertDialog dialog = dialog("Price Range");
        // 20 × 11,500.5 = 230,010 exactly, and 95 × 11,500.5 = 1,092,547.5 is shown as 1,092,547,
        // so the fraction is dropped, not rounded up.
        assertEquals("230,010 1,092,547", text(dialog, R.id.tvPriceMin) + " " + text(dialog, R.id.tvPriceMax));
    }

    /** Leaving the filters before the first location fix stops their location updates. */
    @Test
    public void leavingTheFiltersBeforeAFixStopsTheirLocationUpdates() {
        home.main.onOptionsItemSelected(item(home.main, "Filter"));
        ActivityController<SaleFiltersActivity> filters = Robolectric.buildActivity(SaleFiltersActivity.class,
                shadowOf(home.main).getNextStartedActivityForResult().intent).setup();
        LocationManager lm = (LocationManager) filters.get().getSystemService(Context.LOCATION_SERVICE);
        // setup alone registers the filters screen for location updates; no fix is ever given in
        // this test.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(filters.get()));
        filters.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(filters.get()));
    }

    /**
     * Asserts the "hotel" type because every caller is on the hotel page, then waits until the
     * Proceed button shows, which the tests treat as the screen being ready.
     */
    SaleFiltersActivity openFilters() {
        home.main.onOptionsItemSelected(item(home.main, "Filter"));
        asked = shadowOf(home.main).getNextStartedActivityForResult();
        assertEquals("hotel", asked.intent.getStringExtra("type"));
        SaleFiltersActivity filters = Robolectric.buildActivity(SaleFiltersActivity.class, asked.intent).setup().get();
        TestSupport.await(() -> filters.findViewById(R.id.btnProceed).getVisibility() == View.VISIBLE);
        return filters;
    }

    /** Proceed, and the choice handed back to the home (once its page has no request in flight, as a user is slower). */
    void proceed(SaleFiltersActivity filters) throws Exception {
        filters.findViewById(R.id.btnProceed).performClick();
        home.settle(2);
        // Uses the code and intent the filters set as their result, answering the request stored
        // in asked.
        shadowOf(home.main).receiveResult(asked.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
    }

    /**
     * Idles the main looper first so that a dialog opened by a click is showing, then checks that
     * the latest dialog is the expected one.
     */
    static AlertDialog dialog(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    /**
     * Idles after the positive click so its handlers have updated the filters screen before the
     * caller asserts.
     */
    static void done(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
