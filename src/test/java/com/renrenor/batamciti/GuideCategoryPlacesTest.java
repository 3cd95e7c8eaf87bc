/*
 * Tests for the category places screen: its first page, its star-rating sort, its filter round
 * trip through SaleFiltersActivity and MultiSelectListActivity, the map, and pull-to-refresh. Each
 * started screen is built by hand from the intent the previous screen started. Its result is then
 * handed back with receiveResult, so the chain runs parent, child, result, parent. The second test
 * shrinks the stub server's page size to catch a sort picked while a page load is still in flight.
 * It restores the page size in a finally block, because the server's settings are shared by every
 * test.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renrenor.batamciti.model.PlaceShortModel;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J9: a category's places, sorted, filtered, on the map and pulled down; star sorts only for places to stay. */
@RunWith(RobolectricTestRunner.class)
public class GuideCategoryPlacesTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /**
     * Returns the name of the grid's first row, which every ordering check below compares.
     */
    static String first(Activity a) {
        return ((PlaceShortModel) Screens.at(a, 0)).getName();
    }

    @Test
    public void placesToStaySortedFilteredMappedAndPulledDown() throws Exception {
        GuideCategoryPlacesActivity stay = Screens.fromTile(3, GuideCategoryPlacesActivity.class);
        await(() -> Screens.count(stay) == 5);
        assertEquals("Nongsa Beach Resort", first(stay));
        FragmentManager fm = stay.getSupportFragmentManager();
        // For places to stay, the hotel sort and filter fragment is shown and the general one is
        // hidden; the sights screen at the end checks the reverse.
        assertFalse(fm.findFragmentByTag("fsortfilterhotel").isHidden());
        assertTrue(fm.findFragmentByTag("fsortfilter").isHidden());

        stay.onOptionsItemSelected(Screens.item(stay, "Star Rating (0 to 5)"));
        // The sort reloads the list asynchronously, so the test waits until the first row changes
        // rather than asserting at once.
        await(() -> first(stay).equals("Nagoya Budget Inn"));

        stay.onOptionsItemSelected(Screens.item(stay, "Filter"));
        Intent filter = Screens.started(stay, SaleFiltersActivity.class);
        // The filter screen is told which category it filters through the "type" extra.
        assertEquals("PTS", filter.getStringExtra("type"));
        // Robolectric does not launch the started activity, so the filter screen is built from the
        // very intent the list started.
        SaleFiltersActivity filters = Robolectric.buildActivity(SaleFiltersActivity.class, filter).setup().get();
        // The filter screen's data arrives from the server; until its private mData is set,
        // tapping the area field would have nothing to offer.
        await(() -> Screens.field(filters, "mData") != null);
        filters.findViewById(R.id.tvArea).performClick();
        Intent pick = Screens.started(filters, MultiSelectListActivity.class);
        assertEquals(4, new JSONArray(pick.getStringExtra("data")).length()); // the areas that have places to stay
        // Stands in for the multi-select list returning one picked area, with its shown name and
        // its value in parallel arrays.
        shadowOf(filters).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("text", new String[] {"Nagoya"}).putExtra("value", new String[] {"1"}));
        filters.findViewById(R.id.btnProceed).performClick();
        Screens.idle(stay);
        // Hands the filter screen's own result intent back to the list, just as the framework
        // would on finishing, so the list applies the Nagoya filter.
        shadowOf(stay).receiveResult(filter, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        // Filtered to one area, the list drops from five rows to two.
        await(() -> Screens.count(stay) == 2);
        assertEquals("Nagoya Budget Inn", first(stay));

        stay.onOptionsItemSelected(Screens.item(stay, "map"));
        Screens.started(stay, PlaceMapActivity.class);
        assertEquals(2, MainActivity.MAP_PLACES.length);

        Screens.pullDown(stay);
        // Pulling down reloads the category without the filter, so the count goes back to the
        // unfiltered five.
        await(() -> Screens.count(stay) == 5);

        Intent sights = new Intent().putExtra("category_id", "SIG").putExtra("category_name", "Sights");
        // Built straight from an intent with a sights category, so only the fragment choice is
        // checked and no rows are awaited.
        FragmentManager sfm = Robolectric.buildActivity(GuideCategoryPlacesActivity.class, sights).setup().get().getSupportFragmentManager();
        assertTrue(sfm.findFragmentByTag("fsortfilterhotel").isHidden());
        assertFalse(sfm.findFragmentByTag("fsortfilter").isHidden());
    }

    /** A sort picked while the next page is on its way loads the sorted list from the top. */
    @Test
    public void aSortWhileTheNextPageIsComingLoadsTheSortedList() {
        // With one row per page, the grid soon asks for another page, which opens the window for a
        // sort to race the load.
        StubServer.pageSize(1);
        try {
            GuideCategoryPlacesActivity stay = Screens.fromTile(3, GuideCategoryPlacesActivity.class);
            // Waits until the screen's private _mLoading flag is true, so that the sort below
            // lands while a page request is pending.
            await(() -> Screens.count(stay) > 0 && (Boolean) Screens.field(stay, "_mLoading")); // the grid asks for its next page
            // The menu item is built directly with the sort's title, instead of being looked up on
            // the screen.
            stay.onOptionsItemSelected(new ActionMenuItem(stay, 0, 0, 0, 0, "Star Rating (0 to 5)"));
            // The sorted list must arrive whole, all five rows with the sort's first entry at the
            // top, rather than being appended to the half-loaded one.
            await(() -> Screens.count(stay) == 5 && first(stay).equals("Nagoya Budget Inn"));
        } finally {
            // Setting 0 here is the call that ends the one-row paging for the tests that run after
            // this one.
            StubServer.pageSize(0);
        }
    }
}
