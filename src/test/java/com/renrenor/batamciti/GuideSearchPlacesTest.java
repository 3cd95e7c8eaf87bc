/*
 * Tests for the search screen, driven through its action-bar search view, which the test reaches
 * reflectively through the private _mSearchView field. A second query is sent before the first
 * reply lands, and the screen must show only the second search's results. Scroll callbacks then
 * load the following pages until the list runs short. A pull-down returns the list to its first
 * page, whose ten places are then handed to the map.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: a search from the action bar's search view, its next pages on scrolling, pull-down and map. */
@RunWith(RobolectricTestRunner.class)
public class GuideSearchPlacesTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void searchThenNextPagesPullDownAndMap() throws Exception {
        GuideSearchPlacesActivity search = Screens.fromTile(0, GuideSearchPlacesActivity.class);
        SearchView view = (SearchView) Screens.field(search, "_mSearchView");
        // Lets the screen finish building its menu, so that _mSearchView is set before a query is
        // typed.
        Screens.idle(search);
        view.setQuery("nagoya", true);
        view.setQuery("a", true); // a new search while the first one's reply is still on its way
        // The title follows the latest query at once, before any reply arrives.
        assertEquals("Search: a", search.getSupportActionBar().getTitle());
        // Only the first page of the "a" search is shown; rows from the earlier "nagoya" search
        // must not leak in.
        await(() -> Screens.count(search) == 10);

        search.onScroll(null, 0, 10, 10);
        await(() -> Screens.count(search) == 20);
        // First visible 10, visible 10, total 20: the bottom of the two loaded pages is on screen,
        // so a third page is asked for.
        search.onScroll(null, 10, 10, 20);
        // The third page brings only 8 rows, 20 plus 8 making 28, which is fewer than a full page.
        await(() -> Screens.count(search) == 28);

        Screens.pullDown(search);
        // The pull-down reloads from the first page of ten.
        await(() -> Screens.count(search) == 10);
        search.onOptionsItemSelected(Screens.item(search, "map"));
        Screens.started(search, PlaceMapActivity.class);
        assertEquals(10, MainActivity.MAP_PLACES.length);
    }
}
