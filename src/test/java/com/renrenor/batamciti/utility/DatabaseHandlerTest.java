/*
 * Checks DatabaseHandler's cache using the rows the app syncs. rows() reads them over HTTP after
 * setUp has called TestSupport.server(), and only() cuts them down before they are edited and
 * stored. Each update method takes a time stamp string and a batch of rows. The tests show three
 * rules: a table drops a batch whose stamp is not newer than its own; the area, info and place
 * stamps in Sync row 1 move independently; a batch holding a row that lacks a key stores nothing.
 * Query results are checked as counts or as sorted id arrays.
 */
package com.renrenor.batamciti.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrenor.batamciti.TestSupport;
import com.renrenor.batamciti.model.AreaModel;
import com.renrenor.batamciti.model.InfoModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.Sync;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local cache: a sync batch is stored only when its time stamp is newer; the queries of the offline screens and the featured slots. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private DatabaseHandler db;

    @Before
    public void setUp() {
        TestSupport.server();
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** Every row of a stand-in sync endpoint, as the app receives them. */
    public static JSONArray rows(String endpoint) throws Exception {
        // Requests svc2/<endpoint>/KEY/0/0/0, for example svc2/areas_for_sync/KEY/0/0/0, and
        // returns the "data" array of the UTF-8 body; getJSONArray throws when that key is absent,
        // and the stream is closed either way.
        try (InputStream in = new URL("http://www.cityguide.example/svc2/" + endpoint + "/KEY/0/0/0").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
    }

    /**
     * Copies each row whose id is listed, in the order of all rather than of ids. Reparsing
     * through toString makes the copies deep, so edits to them never reach all. Unlisted ids are
     * skipped, and an id given twice copies its row twice.
     */
    public static JSONArray only(JSONArray all, long... ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            for (long id : ids) if (all.getJSONObject(i).getLong("id") == id) a.put(new JSONObject(all.getJSONObject(i).toString()));
        return a;
    }

    /**
     * Sorted so that comparisons do not depend on the order a query returns.
     */
    static long[] ids(List<PlaceShortModel> places) {
        return places.stream().mapToLong(PlaceShortModel::getID).sorted().toArray();
    }

    @Test
    public void aBatchIsStoredOnlyWhenItsTimeStampIsNewerEachTableOnItsOwn() throws Exception {
        JSONArray areas = rows("areas_for_sync");
        // Stamp "100" stores area 1; the same stamp again, then "99", are both dropped, so the
        // count stays 1 and the name is unchanged. "99" losing to "100" shows stamps are not
        // compared as plain strings, where "99" sorts after "100".
        db.updateAreas("100", only(areas, 1));
        JSONArray renamed = only(areas, 1, 2);
        renamed.getJSONObject(0).put("name", "Nagoya Old Town");
        db.updateAreas("100", renamed);
        db.updateAreas("99", renamed);
        assertEquals(1, db.getAllAreas().size());
        assertEquals("Nagoya", db.getAreaModel(1).getName());
        db.updateAreas("101", renamed);
        assertEquals(2, db.getAllAreas().size());
        assertEquals("Nagoya Old Town", db.getAreaModel(1).getName());
        db.updateAreas("102", areas);
        assertEquals(6, db.getAllAreas().size());
        // All six areas are stored, but one of them is not counted as active.
        assertEquals(5, db.getAllActiveAreaShortModels().size());

        db.updateInfos("50", rows("infos_for_sync"));
        db.updatePlaces("7", rows("places_for_sync"));
        // "6" is older than the places' stamp "7", so this batch is dropped and the count stays
        // 30; the areas' "102" has no bearing on the info stamp "50".
        db.updatePlaces("6", only(rows("places_for_sync"), 101));
        Sync sync = db.getSync(1);
        assertEquals(Arrays.asList("102", "50", "7"), Arrays.asList(sync.getAreaTimestamp(), sync.getInfoTimestamp(), sync.getPlaceTimestamp()));
        assertEquals(11, db.getAllInfos().size());
        assertEquals(30, db.getAllPlaces().size());
    }

    @Test
    public void queriesOfTheOfflineScreensAndTheFeaturedSlots() throws Exception {
        JSONArray places = rows("places_for_sync");
        JSONArray few = only(places, 102, 103, 104, 105, 141, 101);
        few.getJSONObject(0).put("status", "I"); // 101 comes first in the data: featured but inactive
        db.updatePlaces("1", few);
        // A place made inactive is left out of the featured slots.
        assertTrue(Arrays.equals(new long[] {102, 141}, ids(db.getFeaturedPlaceModels())));

        db.updatePlaces("2", places);
        db.updateAreas("2", rows("areas_for_sync"));
        db.updateInfos("2", rows("infos_for_sync"));
        assertEquals(28, db.getAllActivePlaces().size());
        assertTrue(Arrays.equals(new long[] {101, 102, 103, 104, 105}, ids(db.getPlacesByCategory("PTS", 0))));
        assertTrue(Arrays.equals(new long[] {103, 104}, ids(db.getPlacesByCategory("HOT", 101))));
        assertTrue(Arrays.equals(new long[] {131, 133}, ids(db.getPlacesByCategory("LMK", 0))));
        assertEquals(9, db.getPlacesByArea(1, 0).size());
        // The second argument leaves that place out: area 1 returns nine places, and passing 141,
        // one of them, gives eight.
        assertEquals(8, db.getPlacesByArea(1, 141).size());
        assertTrue(Arrays.equals(new long[] {103, 105, 111, 141, 152, 212}, ids(db.getPlacesBySearch("NAGOYA"))));

        AreaModel closed = db.getAreaModel(6);
        assertEquals("Tanjung Uncang", closed.getName());
        // Area 6 still loads by id, with empty gallery and related-place arrays rather than null;
        // an unknown id such as 99 gives null.
        assertEquals(0, closed.getGalleries().length);
        assertEquals(0, closed.getRelatedPlaces().length);
        assertNull(db.getAreaModel(99));
        InfoModel taxi = db.getInfoModel(3);
        assertEquals(Arrays.asList("TPS", "TAX", "Taxi"), Arrays.asList(taxi.getInfoTypeID(), taxi.getCategoryID(), taxi.getName()));
        assertEquals(0, taxi.getGalleries().length);
        assertEquals(2, db.getAllActiveInfoByType("TIP").size());
    }

    @Test
    public void aRowLackingAKeyLeavesTheStoredRowsAndTheTimeStampAndAStoredPlaceKeepsItsBooking() throws Exception {
        db.updatePlaces("1", only(rows("places_for_sync"), 101));
        db.updateAreas("1", only(rows("areas_for_sync"), 1));
        db.updateInfos("1", only(rows("infos_for_sync"), 5));
        assertEquals(1, db.getPlaceModel(101).getAcceptBooking());
        JSONArray place = only(rows("places_for_sync"), 101), area = only(rows("areas_for_sync"), 1),
                info = only(rows("infos_for_sync"), 5);
        place.getJSONObject(0).remove("editor_review");
        area.getJSONObject(0).remove("description");
        info.getJSONObject(0).remove("description");
        // Each batch now has a row lacking a key, so none of it is stored. The address and active
        // counts from stamp "1" remain, and all three stamps stay "1", so a stamp is written only
        // together with its rows.
        db.updatePlaces("2", place);
        db.updateAreas("2", area);
        db.updateInfos("2", info);
        assertEquals("Jl. Duyung, Harbour Bay", db.getPlaceModel(101).getAddress());
        assertEquals(1, db.getAllActivePlaces().size());
        assertEquals(1, db.getAllActiveAreaShortModels().size());
        assertEquals(1, db.getAllActiveInfoByType("TIP").size());
        Sync sync = db.getSync(1);
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(sync.getAreaTimestamp(), sync.getInfoTimestamp(), sync.getPlaceTimestamp()));
    }
}
