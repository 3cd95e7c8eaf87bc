/*
 * Tests of the home screen's travel guide. setUp zeroes LAST_SYNC_TIMESTAMP before setting up
 * MainActivity, unlike SalePages. The first test therefore waits for that timestamp to turn
 * positive before it reads the featured slots. tearDown resets the page size that the second test
 * lowers to 2, so FEATURED's four places arrive over two pages there.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J2 the travel guide's tiles and featured slots, J12 the featured places list. */
@RunWith(RobolectricTestRunner.class)
public class TravelGuideTest {
    /**
     * The server's featured places in their listed order. Both tests compare names against this
     * list, and index 3 is the place tapped in the paged test.
     */
    static final List<String> FEATURED = Arrays.asList("Nongsa Beach Resort", "Harbour Bay Hotel", "Lotus Spa Nagoya", "Nagoya Hill Mall");

    ActivityController<MainActivity> ctl;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.server();
        MainActivity.LAST_SYNC_TIMESTAMP = 0;
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
    }

    @After
    public void tearDown() {
        // Restores page size 0 after every test, so the 2 set in the paged test does not carry
        // over to the next one.
        StubServer.pageSize(0);
    }

    /** J2: each tile opens its screen; after the places sync the featured slots show featured places and open them. */
    @Test
    public void tilesOpenTheirScreensAndTheFeaturedSlotsOpenTheirPlaces() {
        Class<?>[] screens = { GuideSearchPlacesActivity.class, GuideNearbyPlacesActivity.class, GuideAreasActivity.class };
        GridView tiles = (GridView) main.findViewById(R.id.gridCategory);
        // Positions 0 to 2 are the fixed screens; 3 to 12 are category screens whose category_id
        // is the code at index i - 3; 13 to 15 are info screens whose type comes from the small
        // array, empty for 13; 16 is the featured list. For example, position 5 expects the third
        // code, SPO.
        for (int i = 0; i < 17; i++) {
            tiles.performItemClick(null, i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            // For a class in the app's package, getShortClassName starts with a dot, which is
            // stripped so it compares with getSimpleName.
            String screen = next.getComponent().getShortClassName().replace(".", "");
            if (i < 3) assertEquals(screens[i].getSimpleName(), screen);
            else if (i < 13) assertEquals("GuideCategoryPlacesActivity " + "PTS RLX SPO SIG SHO END BNN ENT ENP PRP".split(" ")[i - 3],
                screen + " " + next.getStringExtra("category_id"));
            else if (i < 16) assertEquals("GuideInfosActivity " + new String[] { "", "TPS", "GAT" }[i - 13], screen + " " + next.getStringExtra("type"));
            else assertEquals("FeaturedPlacesActivity", screen);
        }

        TestSupport.await(() -> MainActivity.LAST_SYNC_TIMESTAMP > 0);
        // The slots are read after this full restart cycle, which runs once the sync has finished.
        ctl.pause().stop().restart().resume();
        String first = ((TextView) main.findViewById(R.id.tvName1)).getText().toString();
        String second = ((TextView) main.findViewById(R.id.tvName2)).getText().toString();
        assertTrue(first, FEATURED.contains(first) && FEATURED.contains(second));
        // The two slots must show two different featured places.
        assertNotEquals(first, second);
        main.findViewById(R.id.imgPhoto2).performClick();
        Intent place = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        // The started intent carries the place under "shortdata", and name reads the name from it.
        assertEquals(second, SalePages.name(place.getParcelableExtra("shortdata")));
    }

    /** J12: the featured list pages through the featured places (two a page here) and opens the tapped one. */
    @Test
    public void featuredPlacesPageThroughAndOpenTheTappedOne() {
        StubServer.pageSize(2);
        ((GridView) main.findViewById(R.id.gridCategory)).performItemClick(null, 16, 16);
        Intent open = shadowOf(main).getNextStartedActivity();
        FeaturedPlacesActivity featured = Robolectric.buildActivity(FeaturedPlacesActivity.class, open).setup().get();
        PullToRefreshGridView grid = (PullToRefreshGridView) featured.findViewById(R.id.gridPlace);
        // As in SalePages.show, the scroll sits in the condition, so each looper pass can reach
        // the end and fetch the next page of two; the wait stops once all four are shown.
        TestSupport.await(() -> {
            ListAdapter list = grid.getRefreshableView().getAdapter();
            int n = list == null ? 0 : list.getCount();
            grid.onScroll(grid.getRefreshableView(), 0, n, n);
            return n == FEATURED.size();
        });
        for (int i = 0; i < FEATURED.size(); i++)
            assertEquals(FEATURED.get(i), SalePages.name(grid.getRefreshableView().getAdapter().getItem(i)));
        // Position 3 is the last place, which came with the second page, so the tap checks an item
        // loaded after paging.
        grid.getRefreshableView().performItemClick(null, 3, 3);
        Intent place = shadowOf(featured).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(FEATURED.get(3), SalePages.name(place.getParcelableExtra("shortdata")));
    }
}
