package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/** J3 the sale pages, J5 the currency, and MainActivity's currency and sale-date rules. */
@RunWith(RobolectricTestRunner.class)
public class SaleListsTest {
    static final String[][] LISTS = { {}, { "Nongsa Beach Getaway 2D1N", "Golf & Spa Nongsa 3D2N", "Batam City Day Tour" },
        { "Nongsa Beach Resort", "Harbour Bay Hotel", "Batam Centre Hotel" }, { "Nongsa Wellness Retreat", "Lotus Spa Nagoya" },
        { "Palm Springs Golf", "Batam Hills Golf" }, { "Nongsa Sea Kayak Club", "Ocarina Theme Park" } };

    ActivityController<MainActivity> ctl;
    MainActivity main;
    ViewPager pager;

    @Before
    public void setUp() {
        TestSupport.server();
        StubServer.REQUESTS.clear();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        pager = (ViewPager) main.findViewById(R.id.pager);
    }

    @After
    public void tearDown() {
        StubServer.pageSize(0);
    }

    /** J3: each sale page pages through its list (two rows a page here), reloads on pull-down, opens the tapped row. */
    @Test
    public void salePagesPageThroughTheirListsAndOpenTheTappedRow() throws Exception {
        StubServer.pageSize(2);
        for (int page = 1; page <= 5; page++) {
            show(page);
            assertEquals(Arrays.asList(LISTS[page]), names(page));
            grid(page).getRefreshableView().performItemClick(null, 1, 1);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals((page == 1 ? TravelPackageActivity.class : PlaceActivity.class).getName(), next.getComponent().getClassName());
            assertEquals(LISTS[page][1], name(next.getParcelableExtra("shortdata")));
            assertEquals(page > 1, next.getBooleanExtra("viewsaleitems", false));
        }
        BaseAdapter shown = adapter(5);
        pullDown(grid(5));
        TestSupport.await(() -> adapter(5) != shown && names(5).size() == 2);
    }

    /** Paging: an empty page ends it (scrolling asks nothing more), a pull-down starts it again. */
    @Test
    public void anEmptyPageEndsThePaging() throws Exception {
        show(2);
        TestSupport.await(() -> asked("sale_hotels2", 3) == 1);
        settle(2);
        scrolledToEnd(2);
        settle(2);
        assertEquals(1, asked("sale_hotels2", 3));
        assertEquals(3, adapter(2).getCount());
        pullDown(grid(2));
        TestSupport.await(() -> scrolledToEnd(2) && asked("sale_hotels2", 3) == 2);
    }

    /** J5: IDR relabels the listed prices with the server's rate and SGD back, with no new request. */
    @Test
    public void aChosenCurrencyRelabelsTheListedPrices() throws Exception {
        show(2);
        show(1);
        int asked = StubServer.REQUESTS.size();
        main.onOptionsItemSelected(item("IDR"));
        assertEquals("IDR", currency());
        assertEquals("IDR 230,000 (save 20%)", price(2, R.id.tvPrice));
        assertEquals("IDR 1,725,000", price(1, R.id.tvPrice));
        main.onOptionsItemSelected(item("SGD"));
        assertEquals("SGD", currency());
        assertEquals("SGD 20 (save 20%)", price(2, R.id.tvPrice));
        assertEquals(asked, StubServer.REQUESTS.size());
    }

    /** MainActivity: SGD is stored until a currency is chosen; a chosen one outlives a restart. */
    @Test
    public void sgdIsStoredUntilACurrencyIsChosen() throws Exception {
        assertEquals("SGD", currency());
        main.onOptionsItemSelected(item("IDR"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("IDR", currency());
    }

    /** MainActivity: on resuming on a new day the sale date moves on and the pages reload for it. */
    @Test
    public void aNewDayMovesTheSaleDateOnAndReloadsThePages() throws Exception {
        Date today = MainActivity.SALE_DATE, yesterday = new Date(today.getTime() - 86400000L);
        MainActivity.SALE_DATE = yesterday;
        show(2);
        settle(2);
        assertEquals(yesterday, main.getSaleHotelAdapter().getSaleDate());
        ctl.pause().resume();
        assertEquals(today, MainActivity.SALE_DATE);
        TestSupport.await(() -> today.equals(main.getSaleHotelAdapter().getSaleDate()) && names(2).size() == 3);
        String day = "/" + Helper.getFormattedPostDate2FromddMMMyyyy(today) + "/";
        List<String> asked = StubServer.REQUESTS;
        assertTrue(asked.get(asked.size() - 1).contains(day));
    }

    void show(int page) {
        pager.setCurrentItem(page);
        TestSupport.await(() -> scrolledToEnd(page) && names(page).size() == LISTS[page].length);
    }

    /** Waits until the page has no request in flight (its one-request-at-a-time flag is down). */
    void settle(int page) throws Exception {
        Field loading = fragment(page).getClass().getDeclaredField("_mLoading");
        loading.setAccessible(true);
        TestSupport.await(() -> {
            try {
                return !loading.getBoolean(fragment(page));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Scrolls the page's grid to its end, as a user does; true. */
    boolean scrolledToEnd(int page) {
        int n = adapter(page) == null ? 0 : adapter(page).getCount();
        grid(page).onScroll(grid(page).getRefreshableView(), 0, n, n);
        return true;
    }

    BaseAdapter adapter(int page) {
        return new BaseAdapter[] { null, main.getTravelPackageAdapter(), main.getSaleHotelAdapter(), main.getSaleWellnessAdapter(),
            main.getSaleGolfAdapter(), main.getSaleMoreAdapter() }[page];
    }

    List<String> names(int page) {
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter(page) != null && i < adapter(page).getCount(); i++) names.add(name(adapter(page).getItem(i)));
        return names;
    }

    static String name(Object item) {
        return item instanceof PlaceShortModel ? ((PlaceShortModel) item).getName() : ((TravelPackageShortModel) item).getTitle();
    }

    Fragment fragment(int page) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, page);
    }

    @SuppressWarnings("unchecked")
    PullToRefreshGridView grid(int page) {
        return (PullToRefreshGridView) fragment(page).getView().findViewById(page == 1 ? R.id.gridTravelPackage : R.id.gridPlace);
    }

    String price(int page, int id) {
        return ((TextView) adapter(page).getView(0, null, grid(page).getRefreshableView()).findViewById(id)).getText().toString();
    }

    String currency() throws Exception {
        return JSONSharedPreferences.loadJSONObject(main, MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY).getString("currency_id");
    }

    /** How often the server was asked for that list from that offset. */
    static int asked(String list, int start) {
        int n = 0;
        synchronized (StubServer.REQUESTS) {
            for (String r : StubServer.REQUESTS) if (r.startsWith(list + "/") && r.split("/")[2].equals(String.valueOf(start))) n++;
        }
        return n;
    }

    static MenuItem item(String title) {
        return new MenuItemWrapper(new RoboMenuItem().setTitle(title));
    }

    /** A pull-down, as the grid's pull gesture ends in its refresh listener. */
    @SuppressWarnings("unchecked")
    static void pullDown(PullToRefreshGridView grid) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<GridView>) f.get(grid)).onPullDownToRefresh(grid);
    }
}
