/*
 * Opens area and info screens by an id and name in the intent, waits for the name to show, then
 * checks the footer under their related places. A "show map" click must start PlaceMapActivity
 * with exactly the listed places in MainActivity.MAP_PLACES, and a transport info must title its
 * list as similar places and hide the link.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The footer of an area's or info's places: "view all" once the list is full (J6, J7 tests), else
 * "show map" with the places shown; none for transport infos, whose places are similar ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailLinksTest {
    @Before
    public void setUp() {
        TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup(); // stores the preferred currency
    }

    /**
     * Waiting for the name makes sure the detail response has arrived before the footer is read.
     */
    static <T extends Activity> T open(Class<T> type, long id, String name) {
        T a = Robolectric.buildActivity(type, new Intent().putExtra("id", id).putExtra("name", name)).setup().get();
        await(() -> Screens.text(a, R.id.tvName).equals(name));
        return a;
    }

    @Test
    public void fewPlacesShowTheMapAndTransportInfosNoLink() {
        // Harbour Bay lists three places, few enough that the footer offers the map.
        AreaActivity harbourBay = open(AreaActivity.class, 4L, "Harbour Bay");
        assertEquals(harbourBay.getString(R.string.show_map), Screens.text(harbourBay, R.id.tvRelatedPlacesShowMapList));
        harbourBay.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        Screens.started(harbourBay, PlaceMapActivity.class);
        assertEquals(3, MainActivity.MAP_PLACES.length);

        // Money Changers lists two places, so the map also gets exactly two.
        InfoActivity money = open(InfoActivity.class, 5L, "Money Changers");
        assertEquals(money.getString(R.string.show_map), Screens.text(money, R.id.tvRelatedPlacesShowMapList));
        money.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        Screens.started(money, PlaceMapActivity.class);
        assertEquals(2, MainActivity.MAP_PLACES.length);

        // Taxi is a transport info: its title reads as similar places and the link is GONE.
        InfoActivity taxi = open(InfoActivity.class, 3L, "Taxi");
        assertEquals(taxi.getString(R.string.similar), Screens.text(taxi, R.id.tvRelatedPlacesTitle));
        assertEquals(View.GONE, taxi.findViewById(R.id.tvRelatedPlacesShowMapList).getVisibility());
    }
}
