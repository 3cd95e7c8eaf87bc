/*
 * Checks the sale pages in MainActivity under Robolectric: paging through each list, ending and
 * restarting it, opening a tapped row, relabelling prices when the currency changes, and keeping
 * the currency and sale date. Each test shows pages through SalePages, then compares the rows
 * shown and the requests the stub server counts. MainActivity.SALE_DATE is a static that tests set
 * before a page loads, so its rows belong to that date; a pause and resume then checks that the
 * activity moves to the current day. tearDown resets the stub server's page size for later tests.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.SalePages.LISTS;
import static com.renrenor.batamciti.SalePages.asked;
import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.pullDown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.renrenor.batamciti.utility.Helper;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J3 the sale pages, J5 the currency, paging, and MainActivity's currency and sale-date rules. */
@RunWith(RobolectricTestRunner.class)
public class SaleListsTest {
    SalePages home;

    /**
     * No page is shown here; each test shows the pages it needs.
     */
    @Before
    public void setUp() {
        home = new SalePages();
    }

    @After
    public void tearDown() {
        StubServer.pageSize(0);
    }

    /** J3: each sale page pages through its list (two rows a page here), a tap opens the row, a pull-down reloads. */
    @Test
    public void salePagesPageThroughTheirListsAndOpenTheTappedRow() throws Exception {
        StubServer.pageSize(2);
        for (int page = 1; page <= 5; page++) {
            home.show(page);
            assertEquals(Arrays.asList(LISTS[page]), home.names(page));
            // Clicks the second row, position 1, so the checks below can compare the opened item
            // against LISTS[page][1].
            home.grid(page).getRefreshableView().performItemClick(null, 1, 1);
            Intent next = shadowOf(home.main).getNextStartedActivity();
            assertEquals((page == 1 ? TravelPackageActivity.class : PlaceActivity.class).getName(), next.getComponent().getClassName());
            assertEquals(LISTS[page][1], SalePages.name(next.getParcelableExtra("shortdata")));
            // Only the place pages, 2 to 5, open with sale items in view; the travel package page
            // does not.
            assertEquals(page > 1, next.getBooleanExtra("viewsaleitems", false));
        }
        // Holds the adapter shown before the pull-down, since a reload is expected to install a
        // new adapter, with its first two rows.
        BaseAdapter shown = home.adapter(5);
        pullDown(home.grid(5));
        TestSupport.await(() -> home.adapter(5) != shown && home.names(5).size() == 2);
    }

    /** Paging: an empty page ends it (scrolling asks nothing more), a pull-down starts it again. */
    @Test
    public void anEmptyPageEndsThePaging() throws Exception {
        home.show(2);
        TestSupport.await(() -> asked("sale_hotels2", 3, "") == 1);
        home.settle(2);
        // Scrolling to the end after the empty page must ask nothing further, so the count stays
        // at 1 and the three rows remain.
        home.scrolledToEnd(2);
        home.settle(2);
        assertEquals(1, asked("sale_hotels2", 3, ""));
        assertEquals(3, home.adapter(2).getCount());
        // The pull-down resets paging, so scrolling to the end asks again and the count reaches 2.
        pullDown(home.grid(2));
        TestSupport.await(() -> home.scrolledToEnd(2) && asked("sale_hotels2", 3, "") == 2);
    }

    /** J5: IDR relabels the listed prices with the server's rate and SGD back, with no new request. */
    @Test
    public void aChosenCurrencyRelabelsTheListedPrices() throws Exception {
        home.show(2);
        home.show(1);
        // Sums both pages' requests before the currency changes, to prove below that relabelling
        // asks the server for nothing.
        int asked = asked("sale_hotels2", 0, "") + asked("sale_travel_packages2", 0, "");
        home.main.onOptionsItemSelected(item(home.main, "IDR"));
        assertEquals("IDR", home.currency());
        // The SGD 20 price becomes IDR 230,000, that is 20 × 11,500, and the savings part of the
        // label is unchanged.
        assertEquals("IDR 230,000 (save 20%)", home.cell(2, R.id.tvPrice));
        assertEquals("IDR 1,725,000", home.cell(1, R.id.tvPrice));
        home.main.onOptionsItemSelected(item(home.main, "SGD"));
        assertEquals("SGD", home.currency());
        assertEquals("SGD 20 (save 20%)", home.cell(2, R.id.tvPrice));
        assertEquals(asked, asked("sale_hotels2", 0, "") + asked("sale_travel_packages2", 0, ""));
    }

    /** MainActivity: SGD is stored until a currency is chosen; a chosen one outlives a restart. */
    @Test
    public void sgdIsStoredUntilACurrencyIsChosen() throws Exception {
        assertEquals("SGD", home.currency());
        home.main.onOptionsItemSelected(item(home.main, "IDR"));
        // A fresh MainActivity must read the IDR chosen before, not fall back to SGD.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("IDR", home.currency());
    }

    /** MainActivity: on resuming on a new day the sale date moves on and the pages reload for it. */
    @Test
    public void aNewDayMovesTheSaleDateOnAndReloadsThePages() throws Exception {
        // 86,400,000 ms is one day, so yesterday is exactly one day before the current sale date.
        Date today = MainActivity.SALE_DATE, yesterday = new Date(today.getTime() - 86400000L);
        MainActivity.SALE_DATE = yesterday;
        home.show(2);
        assertEquals(yesterday, home.main.getSaleHotelAdapter().getSaleDate());
        // Resuming is where the date is checked; the page's adapter must then hold today's date
        // and reload three rows.
        home.ctl.pause().resume();
        assertEquals(today, MainActivity.SALE_DATE);
        TestSupport.await(() -> today.equals(home.main.getSaleHotelAdapter().getSaleDate()) && home.names(2).size() == 3);
        // Exactly one hotel request is made for today's formatted date, so the reload asks only
        // once.
        assertEquals(1, asked("sale_hotels2", 0, "/" + Helper.getFormattedPostDate2FromddMMMyyyy(today) + "/"));
    }

    /** A page that has paged to its end reloads when it resumes holding another sale date's rows. */
    @Test
    public void aPageAtItsEndReloadsForAnotherSaleDate() throws Exception {
        Date today = MainActivity.SALE_DATE, yesterday = new Date(today.getTime() - 86400000L);
        for (int page : new int[] { 1, 3 }) {
            MainActivity.SALE_DATE = yesterday;
            home.show(page);
            // Moving the static date before the resume stands in for the day changing while the
            // page is paused.
            MainActivity.SALE_DATE = today; // the day has moved on by the time the page resumes
            home.ctl.pause().resume();
            TestSupport.await(() -> today.equals(page == 1 ? home.main.getTravelPackageAdapter().getSaleDate()
                    : home.main.getSaleWellnessAdapter().getSaleDate()));
        }
    }
}
