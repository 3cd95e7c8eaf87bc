/*
 * Checks, under Robolectric, rules the place screens depend on: which pages the pager builds from
 * a place's totals, how an item's prices are formatted in a preferred currency at a rate, and
 * which stored places the offline nearby lists hold and in what order. Small helpers turn each
 * result into one string, so each assertion compares a single line. The offline tests first store
 * rows through DatabaseHandler, then switch the stub server offline, so the opened place screen
 * can only read from the database. The @After hook switches it back online for the tests that
 * follow.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.renrenor.batamciti.adapter.PlaceActivityFragmentPagerAdapter;
import com.renrenor.batamciti.adapter.PlaceListAdapter;
import com.renrenor.batamciti.model.PlaceItemShortModel;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.utility.DatabaseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The rules the place screens rest on: pages by totals, item prices in the user's currency, offline nearby lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest {
    /**
     * Runs after every test, including one that failed, so an offline flag set by the nearby tests
     * never reaches a later test.
     */
    @After
    public void online() {
        StubServer.setOffline(false);
    }

    /**
     * Builds a hotel with the given totals and lists the pager's fragments by class name, with the
     * shared prefix replaced by a space and the ends trimmed, so PlaceActivityFragmentDetail
     * followed by PlaceActivityFragmentItems gives "Detail Items".
     */
    static String pages(int items, int activities, int packages) {
        PlaceShortModel p = new PlaceShortModel(1, "P", "HOT", "Hotel", "1", "A", 0, 0, null, null, null, null, 0, "SGD", 0, 0, 0);
        p.setTotalItem(items);
        p.setTotalActivity(activities);
        p.setTotalPackage(packages);
        // A null fragment manager is enough here, because only getCount and getItem are called and
        // no fragment is ever attached.
        PlaceActivityFragmentPagerAdapter pager = new PlaceActivityFragmentPagerAdapter(null, p);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pager.getCount(); i++) s.append(pager.getItem(i).getClass().getSimpleName().replace("PlaceActivityFragment", " "));
        return s.toString().trim();
    }

    @Test
    public void pagerHasOnePagePerPositiveTotalInTabOrder() {
        assertEquals("Detail", pages(0, 0, 0));
        // With every total positive, all four pages appear in a fixed order; the cases below drop
        // the pages whose total is zero and keep the others in that order, while Detail is always
        // present.
        assertEquals("Detail Items Activities Packages", pages(2, 1, 3));
        assertEquals("Detail Items Packages", pages(3, 0, 2));
        assertEquals("Detail Activities Packages", pages(0, 1, 2));
        assertEquals("Detail Packages", pages(0, 0, 1));
    }

    @Test
    public void aPlaceKeepsItsActivityTotalThroughAParcel() {
        // The round trip shows that the activity total is written to and read back from the
        // parcel, not only kept on the object.
        PlaceShortModel p = new PlaceShortModel(1, "P");
        p.setTotalActivity(2);
        assertEquals(2, TestSupport.parcelled(p, PlaceShortModel.CREATOR).getTotalActivity());
    }

    /**
     * Builds an item from a JSON row whose sale prices are SGD 95 on weekdays and SGD 125.5 at
     * weekends, then joins its three formatted strings with " | ". org.json accepts the unquoted
     * keys and values.
     */
    static String price(String pref, float rate) throws Exception {
        JSONObject j = new JSONObject("{id:1,place_id:2,place_name:P,booking_category_id:PTS,category_id:HOT,city_area_id:1,"
                + "city_area_name:A,name:Room,group_item_id:1,currency_id:SGD,normal_price_weekday:120,normal_price_weekend:150,"
                + "sale_price_weekday:95,sale_price_weekend:125.5,sale_price:100,discount_percent:21,accept_booking:1,"
                + "booking_adv_max_days:180,booking_qty_min:1,booking_qty_max:5,booking_duration_min:1,booking_duration_max:14,"
                + "capacity_adult:2,capacity_child:1,capacity_infant:0}");
        PlaceItemShortModel m = new PlaceItemShortModel(j, pref, rate);
        return m.getFSalePriceWeekday() + " | " + m.getFSalePriceWeekend() + " | " + m.getFDiscountPercent();
    }

    @Test
    public void itemPricesShowInThePreferredCurrencyAtTheRate() throws Exception {
        // Converted means multiplied by the rate: 95 × 10,000 = 950,000 and 125.5 × 10,000 =
        // 1,255,000. The discount percent is never converted.
        assertEquals("IDR 950,000 | IDR 1,255,000 | 21%", price("IDR", 10000));
        assertEquals("SGD 95 | SGD 125.5 | 21%", price("SGD", 10000)); // same currency: not converted
        assertEquals("SGD 95 | SGD 125.5 | 21%", price("IDR", 0)); // no rate: the item's own currency
        assertEquals("SGD 95 | SGD 125.5 | 21%", price(null, 10000));
    }

    /**
     * Builds a stored place row in which only the id (also used as partner_id), name, category,
     * parent category and latitude vary. Longitude is fixed at 104.0, so distances follow from
     * latitude alone, and the text fields are blank strings.
     */
    static JSONObject row(int id, String name, String category, String parent, double lat) throws Exception {
        JSONObject r = new JSONObject().put("id", id).put("partner_id", id).put("name", name).put("category_id", category)
                .put("category_name", category).put("parent_category_id", parent).put("city_area_id", "1").put("city_area_name", "A")
                .put("editor_rating", 4).put("editor_review", "").put("location_lat", String.valueOf(lat)).put("location_lon", "104.0")
                .put("accept_booking", 0).put("is_featured", 0).put("status", "A").put("currency_id", "SGD")
                .put("price_normal", 0).put("price_published", 0).put("discount_percent", 0);
        for (String k : new String[] {"description", "address", "phone_1", "phone_2", "phone_3", "email", "website", "mobilesite", "website_label"})
            r.put(k, "");
        return r;
    }

    /**
     * Prints each place as its name and distance in km to one decimal, each followed by "; ",
     * which is why every expected string ends with "; ".
     */
    static String names(PlaceShortModel[] l) {
        StringBuilder s = new StringBuilder();
        for (PlaceShortModel p : l) s.append(p.getName()).append(String.format(" %.1f; ", p.getDistanceKM()));
        return s.toString();
    }

    @Test
    public void offlineNearbyListsHoldPlacesWithin5kmNearestFirstEvenWithNoHotelStored() throws Exception {
        // Only rows for SGD and places are set up; no HOT row is stored, which is the "no hotel
        // stored" case in the test's name.
        TestSupport.server();
        android.content.Context app = RuntimeEnvironment.getApplication();
        TestSupport.currencySgd(app);
        // 0.009 degrees of latitude are 1 km
        JSONArray rows = new JSONArray().put(row(1, "Here", "LMK", "SIG", 1.0))
                .put(row(2, "Spa 3km", "SPA", "RLX", 1.027)).put(row(3, "Spa 1km", "SPA", "RLX", 0.991))
                .put(row(4, "Spa 8km", "SPA", "RLX", 1.072)).put(row(5, "Cafe 2km", "CAF", "END", 1.018))
                .put(row(6, "Bar 4km", "BAR", "BNN", 0.964)).put(row(7, "Temple 6km", "TMP", "SIG", 1.054))
                .put(row(8, "Mall 0.5km", "MAL", "SHO", 1.0045));
        DatabaseHandler db = new DatabaseHandler(app);
        db.updatePlaces("100", rows);
        db.close();
        // Going offline only after the rows are stored makes the place screen build its nearby
        // lists from these rows.
        StubServer.setOffline(true);

        PlaceModel here = PlaceActivityTest.open("SIG", "Here").getData();
        // Spa 8km is left out because 1.072 − 1.0 = 0.072 degrees, or 8 km, which is beyond the 5
        // km limit. The two nearer spas come nearest first: 0.991 gives 1 km and 1.027 gives 3 km.
        assertEquals("Spa 1km 1.0; Spa 3km 3.0; ", names(here.getNearbySpas()));
        assertEquals("Cafe 2km 2.0; Bar 4km 4.0; ", names(here.getNearbyFoods()));
        // Temple 6km is out of range and Here is the open place itself, so Mall 0.5km is the only
        // row left.
        assertEquals("Mall 0.5km 0.5; ", names(here.getNearbyPlaces()));
    }

    /**
     * Starts the list screen of the given type with the open place's short data under
     * "currentplace", then reads the rows its grid adapter holds.
     */
    static String listed(Class<? extends Activity> type, PlaceActivity from) {
        Activity list = PlaceActivityTest.start(type, new Intent(from, type).putExtra("currentplace", from.getShortData()));
        return names(((PlaceListAdapter) Screens.grid(list, R.id.gridPlace).getAdapter()).getItems().toArray(new PlaceShortModel[0]));
    }

    @Test
    public void offlinePlacesAtOneSpotKeepTheFeaturedFirst() throws Exception {
        TestSupport.server();
        android.content.Context app = RuntimeEnvironment.getApplication();
        TestSupport.currencySgd(app);
        // All four neighbours sit at 1.009, 1 km away, so distance cannot order them; the expected
        // lists put the is_featured rows first.
        JSONArray rows = new JSONArray().put(row(1, "Here", "LMK", "SIG", 1.0))
                .put(row(2, "Inn", "HOT", "PTS", 1.009)).put(row(3, "Star Hotel", "HOT", "PTS", 1.009).put("is_featured", 1))
                .put(row(4, "Shop", "MAL", "SHO", 1.009)).put(row(5, "Star Mall", "MAL", "SHO", 1.009).put("is_featured", 1));
        DatabaseHandler db = new DatabaseHandler(app);
        db.updatePlaces("100", rows);
        db.close();
        StubServer.setOffline(true);

        PlaceActivity here = PlaceActivityTest.open("SIG", "Here");
        assertEquals("Star Hotel 1.0; Inn 1.0; ", names(here.getData().getNearbyHotels()));
        assertEquals("Star Mall 1.0; Shop 1.0; ", names(here.getData().getNearbyPlaces()));
        // The dedicated list screens must keep the same featured-first order that the place's own
        // nearby lists show.
        assertEquals("Star Hotel 1.0; Inn 1.0; ", listed(PlaceNearbyHotelsActivity.class, here));
        assertEquals("Star Mall 1.0; Shop 1.0; ", listed(PlaceNearbyPlacesActivity.class, here));
    }
}
