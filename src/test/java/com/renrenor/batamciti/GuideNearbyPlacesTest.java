package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.renrenor.batamciti.model.PlaceShortModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(0, Screens.count(near));
        Screens.locate(near, 1.1447, 104.0125); // at Nagoya Hill Mall
        await(() -> Screens.count(near) == 10);
        PlaceShortModel nearest = (PlaceShortModel) Screens.at(near, 0);
        assertEquals("Nagoya Hill Mall", nearest.getName());
        assertEquals(0.0, nearest.getDistanceKM(), 0.001);
        assertEquals(0.01, ((PlaceShortModel) Screens.at(near, 1)).getDistanceKM(), 0.001);

        near.onScroll(null, 0, 10, 10);
        await(() -> Screens.count(near) == 20);

        near.onOptionsItemSelected(Screens.item(near, "refresh"));
        await(() -> Screens.count(near) == 10);
        near.onOptionsItemSelected(Screens.item(near, "map"));
        Screens.started(near, PlaceMapActivity.class);
        assertEquals(10, MainActivity.MAP_PLACES.length);
    }
}
