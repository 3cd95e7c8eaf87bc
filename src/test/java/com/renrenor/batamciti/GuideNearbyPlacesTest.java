/*
 * Tests for the nearby places screen, which lists nothing until a location fix arrives and then
 * loads pages of places ordered by distance. Scroll callbacks drive paging until the screen's
 * private _mReachedLimit flag is set. After that, refresh brings the list back to its first page
 * and the map reads MainActivity.MAP_PLACES. The second test checks that a screen torn down before
 * any fix has stopped listening to the LocationManager.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.renrenor.batamciti.model.PlaceShortModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J10: places near a location fix, nearest first with their distance, the next page, refresh and map. */
@RunWith(RobolectricTestRunner.class)
public class GuideNearbyPlacesTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void nearbyPlacesAfterALocationFixPagedRefreshedAndMapped() {
        GuideNearbyPlacesActivity near = Screens.fromTile(1, GuideNearbyPlacesActivity.class);
        // No fix yet, so no request has been made and the grid is empty.
        assertEquals(0, Screens.count(near));
        Screens.locate(near, 1.1447, 104.0125); // at Nagoya Hill Mall
        await(() -> Screens.count(near) == 10);
        PlaceShortModel nearest = (PlaceShortModel) Screens.at(near, 0);
        assertEquals("Nagoya Hill Mall", nearest.getName());
        // The nearest place sits at the fix itself, so its distance is 0 km within 0.001; the next
        // one is 0.01 km away.
        assertEquals(0.0, nearest.getDistanceKM(), 0.001);
        assertEquals(0.01, ((PlaceShortModel) Screens.at(near, 1)).getDistanceKM(), 0.001);

        // The arguments are first visible 0, visible 10 and total 10, so the last row is on screen
        // and the next page is asked for.
        near.onScroll(null, 0, 10, 10);
        await(() -> Screens.count(near) == 20);
        // Keeps scrolling to the bottom of whatever is loaded, idling after each scroll so a page
        // can arrive, until the screen reports that no more pages exist.
        for (int n = 20; !(Boolean) Screens.field(near, "_mReachedLimit"); n = Screens.count(near)) { // scrolled to the end
            near.onScroll(null, 0, n, n);
            Screens.idle(near);
        }

        near.onOptionsItemSelected(Screens.item(near, "refresh"));
        // Refresh drops the extra pages and starts again with a single page of ten.
        await(() -> Screens.count(near) == 10);
        near.onOptionsItemSelected(Screens.item(near, "map"));
        Screens.started(near, PlaceMapActivity.class);
        assertEquals(10, MainActivity.MAP_PLACES.length);
    }

    /** Left before any location fix came, the screen asks for no more fixes. */
    @Test
    public void leftBeforeAFixItAsksForNoMoreFixes() {
        ActivityController<GuideNearbyPlacesActivity> near = Robolectric.buildActivity(GuideNearbyPlacesActivity.class).setup();
        // Runs the full teardown after setup, with no fix ever delivered.
        near.pause().stop().destroy();
        LocationManager lm = (LocationManager) near.get().getSystemService(Context.LOCATION_SERVICE);
        // The activity itself is the location listener, so it must be gone from the shadow's
        // listener list after destroy.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(near.get()));
    }
}
