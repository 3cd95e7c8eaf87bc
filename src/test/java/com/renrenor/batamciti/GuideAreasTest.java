/*
 * Robolectric tests that open the areas screen from a home tile, wait for the stub server's five
 * areas, and walk from the first area to its detail, its gallery, its places list and their map.
 * The second test fetches one area reply straight from the stub server, builds an AreaModel from
 * it and checks that it survives a parcel round trip. Both tests use the stub server started in
 * setUp, and they pass state between screens through the static MainActivity.MAP_PLACES.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.renrenor.batamciti.model.AreaModel;
import com.renrenor.batamciti.model.AreaShortModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: city areas from the areas sync, an area's detail and gallery, the places of the area and their map. */
@RunWith(RobolectricTestRunner.class)
public class GuideAreasTest {
    @Before
    public void setUp() {
        // Starts the stub server before each test so that every screen's requests get a reply.
        TestSupport.server();
    }

    @Test
    public void areasThenAnAreaItsGalleryAndItsPlaces() {
        GuideAreasActivity areas = Screens.fromTile(2, GuideAreasActivity.class);
        // The grid fills asynchronously, so the test waits for the count before reading row 0.
        await(() -> Screens.count(areas) == 5);
        assertEquals("Nagoya", ((AreaShortModel) Screens.at(areas, 0)).getName());

        Screens.click(areas, 0);
        AreaActivity area = Screens.next(areas, AreaActivity.class);
        await(() -> Screens.text(area, R.id.tvName).equals("Nagoya"));
        // The picture count is expected with a leading space, so the exact string " 3" is
        // compared.
        assertEquals(" 3", Screens.text(area, R.id.tvPicCount));
        assertEquals("Golden Prawn Seafood", Screens.text(area, R.id.tvRelatedPlace1));

        area.findViewById(R.id.imgPhoto).performClick();
        GalleryActivity gallery = Screens.next(area, GalleryActivity.class);
        // The pager's adapter count equals the three gallery pictures that the area detail
        // reported above.
        assertEquals(3, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());

        assertEquals(area.getString(R.string.view_all), Screens.text(area, R.id.tvRelatedPlacesShowMapList));
        area.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        AreaPlacesActivity places = Screens.next(area, AreaPlacesActivity.class);
        await(() -> Screens.count(places) == 9);

        places.onOptionsItemSelected(Screens.item(places, "map"));
        Screens.started(places, PlaceMapActivity.class);
        // The map screen reads its places from the static MainActivity.MAP_PLACES, so its length
        // must match the nine places listed.
        assertEquals(9, MainActivity.MAP_PLACES.length);
    }

    @Test
    public void anAreaKeepsItsGalleryAndPlacesThroughAParcel() throws Exception {
        JSONObject reply = new JSONObject(PlaceOrderTest.fetch("http://www.guide-service.example/svc2/area/KEY/1/0"));
        // The model is built with "SGD" as its currency, then written to a parcel and read back
        // through AreaModel.CREATOR.
        AreaModel back = TestSupport.parcelled(new AreaModel(reply, "SGD"), AreaModel.CREATOR);
        assertEquals(3, back.getGalleries().length);
        assertEquals("Golden Prawn Seafood", back.getRelatedPlaces()[0].getName());
    }
}
