/*
 * Tests that the travel-guide screens still show data when the stub server is offline, using only
 * what earlier online syncs stored in the local database. setUp first runs the home places sync,
 * the areas sync and the infos sync online. It waits for all three, then switches the server
 * offline, and tearDown switches it back. Each test then reopens the screens and expects the same
 * rows, the nearby results filtered by distance and the search results, all read locally.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.actionbarsherlock.widget.SearchView;
import com.renrenor.batamciti.model.PlaceShortModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J21 for the travel-guide screens: with the server unreachable they show what the local database holds. */
@RunWith(RobolectricTestRunner.class)
public class GuideOfflineTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // online first: the home's places sync, the areas sync and the infos sync fill the database
        MainActivity.LAST_SYNC_TIMESTAMP = 0;
        GuideAreasActivity areas = Screens.fromTile(2, GuideAreasActivity.class);
        GuideInfosActivity gateways = Screens.fromTile(15, GuideInfosActivity.class);
        // All three syncs must be done before going offline; otherwise the database would still be
        // missing rows.
        await(() -> MainActivity.LAST_SYNC_TIMESTAMP > 0 && Screens.count(areas) == 5 && Screens.count(gateways) == 2);
        // From here on every request fails, so any rows shown can only come from the database.
        StubServer.setOffline(true);
    }

    @After
    public void tearDown() {
        // The offline switch lives on the shared stub server, so it must be turned back on for the
        // tests that follow.
        StubServer.setOffline(false);
    }

    @Test
    public void areasAreaDetailAreaPlacesAndInfoDetailFromTheDatabase() throws Exception {
        GuideAreasActivity areas = Screens.fromTile(2, GuideAreasActivity.class);
        // Counted right away with no wait: the stored areas are shown as soon as the screen opens.
        assertEquals(5, Screens.count(areas));
        Screens.click(areas, 0);
        AreaActivity area = Screens.next(areas, AreaActivity.class);
        await(() -> Screens.text(area, R.id.tvName).equals("Nagoya"));
        assertEquals(area.getString(R.string.view_all), Screens.text(area, R.id.tvRelatedPlacesShowMapList));
        area.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        AreaPlacesActivity places = Screens.next(area, AreaPlacesActivity.class);
        await(() -> Screens.count(places) == 9);
        Screens.grid(places).setRefreshing(false); // pulled down: the grid shows its spinner until the pull ends
        Screens.pullDown(places);
        // The failed offline pull must still end the spinner, or the grid would stay in its
        // refreshing state.
        assertFalse(Screens.grid(places).isRefreshing());

        GuideInfosActivity gateways = Screens.fromTile(15, GuideInfosActivity.class);
        assertEquals(2, Screens.count(gateways));
        Screens.click(gateways, 0);
        InfoActivity info = Screens.next(gateways, InfoActivity.class);
        await(() -> Screens.text(info, R.id.tvName).equals("Batam Centre Ferry"));
    }

    @Test
    public void categoryNearbyAndSearchFromTheDatabase() {
        // The category grid also fills from the database, with the same five places to stay it
        // shows online.
        GuideCategoryPlacesActivity stay = Screens.fromTile(3, GuideCategoryPlacesActivity.class);
        await(() -> Screens.count(stay) == 5);

        GuideNearbyPlacesActivity near = Screens.fromTile(1, GuideNearbyPlacesActivity.class);
        Screens.locate(near, 1.1447, 104.0125); // at Nagoya Hill Mall
        await(() -> Screens.count(near) == 18); // the active places within 5 km
        assertEquals("Nagoya Hill Mall", ((PlaceShortModel) Screens.at(near, 0)).getName());

        GuideSearchPlacesActivity search = Screens.fromTile(0, GuideSearchPlacesActivity.class);
        // Idles first so the action bar and its search view exist before the query is set.
        Screens.idle(search);
        ((SearchView) Screens.field(search, "_mSearchView")).setQuery("nagoya", true);
        // The local search for "nagoya" finds six places.
        await(() -> Screens.count(search) == 6);
    }
}
