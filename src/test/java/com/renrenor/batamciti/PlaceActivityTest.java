package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.ReviewModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J14-J21: a place tapped in a category list, its profile, tabs and sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // as MainActivity stores on its first start
        JSONSharedPreferences.saveJSONObject(app, MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY,
                new JSONObject().put("currency_id", "SGD"));
    }

    @After
    public void online() {
        StubServer.setOffline(false);
    }

    /** As TestSupport.await, but the clock runs (the pager lays out its pages on a frame) and pauses are short. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The grid of a list screen or tab, once it shows something. */
    static GridView grid(Activity a, int id) {
        View v = a.findViewById(id);
        GridView g = v instanceof PullToRefreshGridView ? ((PullToRefreshGridView) v).getRefreshableView() : (GridView) v;
        until(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0);
        return g;
    }

    static void tap(GridView g, String name) {
        int pos = 0;
        while (!name.equals(((PlaceShortModel) g.getAdapter().getItem(pos)).getName())) pos++;
        g.performItemClick(null, pos, 0);
    }

    /** Opens the category list and taps the place, as from the guide's category tiles. */
    static PlaceActivity open(String category, String name) {
        return show(tapped(category, name), name);
    }

    static Intent tapped(String category, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GuideCategoryPlacesActivity.class)
                .putExtra("category_id", category).putExtra("category_name", category);
        GuideCategoryPlacesActivity list = start(GuideCategoryPlacesActivity.class, i);
        tap(grid(list, R.id.gridPlace), name);
        return next(list, PlaceActivity.class);
    }

    static PlaceActivity show(Intent tapped, String name) {
        PlaceActivity place = start(PlaceActivity.class, tapped);
        until(() -> place.findViewById(R.id.tvName) != null);
        assertEquals(name, ((TextView) place.findViewById(R.id.tvName)).getText().toString());
        return place;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** An action-bar item as ActionBarSherlock hands it over (the screen tells items apart by their title). */
    static MenuItem item(Activity a, String title) {
        return new ActionMenuItem(a, 0, 0, 0, 0, title);
    }

    @Test
    public void j14ProfileSectionsCallAndViewAll() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        assertEquals(3, place.getSupportActionBar().getTabCount());
        assertEquals("Rooms (3)", place.getSupportActionBar().getTabAt(1).getText());
        assertEquals("package (2)", place.getSupportActionBar().getTabAt(2).getText());
        assertEquals("Area : Nongsa", text(place, R.id.tvArea));
        // nearby places are the nearest sights, shops and entertainment, not the area's places
        assertTrue(text(place, R.id.tvNearbyPlace1).startsWith("Ocarina Theme Park ("));

        // the call dialog lists phone 1 and 3 (phone 2 is empty) and dials the one chosen
        place.findViewById(R.id.tvCall).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("tel:+62 778 761 2003", shadowOf(place).getNextStartedActivity().getData().toString());

        // five or more nearby places: "view all" opens their list, nearest first
        TextView all = (TextView) place.findViewById(R.id.tvNearbyPlacesShowMapList);
        assertEquals(place.getString(R.string.view_all), all.getText().toString());
        all.performClick();
        PlaceNearbyPlacesActivity list = start(PlaceNearbyPlacesActivity.class, next(place, PlaceNearbyPlacesActivity.class));
        GridView g = grid(list, R.id.gridPlace);
        assertEquals(7, g.getAdapter().getCount());
        assertEquals("Ocarina Theme Park", ((PlaceShortModel) g.getAdapter().getItem(0)).getName());
    }

    @Test
    public void j14ShareAndTheActionBarMapFollowingTheLocation() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        place.onOptionsItemSelected(item(place, "share"));
        Intent share = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Nongsa Beach Resort - From SGD 20", share.getStringExtra(Intent.EXTRA_SUBJECT));

        place.onOptionsItemSelected(item(place, "map"));
        PlaceMapActivity map = start(PlaceMapActivity.class, next(place, PlaceMapActivity.class));
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(lm.getBestProvider(new Criteria(), false));
        here.setLatitude(1.19);
        here.setLongitude(104.11);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        DirectedLocationOverlay me = (DirectedLocationOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
        assertTrue(me.isEnabled());
        assertEquals(1.19, me.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void j15GalleryFromThePlacePhoto() {
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        assertEquals(" 4", text(place, R.id.tvPicCount));
        place.findViewById(R.id.imgPhoto).performClick();
        GalleryActivity gallery = start(GalleryActivity.class, next(place, GalleryActivity.class));
        assertEquals(4, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void j16ItemsTabPagesThenItemDetailAndBook() throws Exception {
        Intent tapped = tapped("PTS", "Harbour Bay Hotel");
        StubServer.pageSize(1);
        PlaceActivity place;
        try {
            place = show(tapped, "Harbour Bay Hotel");
            place.getSupportActionBar().setSelectedNavigationItem(1);
            GridView items = grid(place, R.id.gridPlaceItem);
            until(() -> items.getAdapter().getCount() == 2); // the second page, on scrolling
        } finally {
            StubServer.pageSize(0);
        }
        GridView items = (GridView) place.findViewById(R.id.gridPlaceItem);
        items.performItemClick(null, 0, 0);
        PlaceItemActivity item = start(PlaceItemActivity.class, next(place, PlaceItemActivity.class));
        until(() -> text(item, R.id.tvName).equals("Deluxe Room"));
        assertEquals("Price (Weekday) From", text(item, R.id.tvPriceWeekdayLabel));
        assertEquals("SGD 95", text(item, R.id.tvPriceWeekdayValue));
        assertEquals("SGD 125", text(item, R.id.tvPriceWeekendValue));
        item.findViewById(R.id.imgPhoto).performClick(); // J15 from an item's photo
        GalleryActivity gallery = start(GalleryActivity.class, next(item, GalleryActivity.class));
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
        item.findViewById(R.id.btnBooking).performClick();
        next(item, LoginActivity.class);
        TestSupport.signIn(app);
        item.findViewById(R.id.btnBooking).performClick();
        next(item, OrderPlaceActivity.class);
        assertEquals("Harbour Bay Hotel", MainActivity.ORDER_CURRENT_PLACE.getName());
    }

    @Test
    public void j17ActivitiesTabThenActivityDates() {
        PlaceActivity place = open("ENT", "Ocarina Theme Park");
        assertEquals("activity (1)", place.getSupportActionBar().getTabAt(2).getText());
        place.getSupportActionBar().setSelectedNavigationItem(2);
        grid(place, R.id.gridPlace).performItemClick(null, 0, 0);
        PlaceActivityActivity activity = start(PlaceActivityActivity.class, next(place, PlaceActivityActivity.class));
        until(() -> text(activity, R.id.tvDate).startsWith("Date : "));
        assertEquals("Lake Fireworks", text(activity, R.id.tvName));
    }

    @Test
    public void j18PackagesTabThenPackage() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        place.getSupportActionBar().setSelectedNavigationItem(2);
        GridView packages = grid(place, R.id.gridTravelPackage);
        assertEquals(2, packages.getAdapter().getCount());
        packages.performItemClick(null, 0, 0);
        next(place, TravelPackageActivity.class);
    }

    @Test
    public void j19LikeThenUnlikeWithTheCount() throws Exception {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        assertEquals("1 people liked this place", text(place, R.id.tvCountLike));
        place.onOptionsItemSelected(item(place, "like"));
        next(place, LoginActivity.class);

        TestSupport.signIn(app);
        place.onOptionsItemSelected(item(place, "like"));
        until(() -> text(place, R.id.tvCountLike).startsWith("2 "));
        until(() -> place.getSupportFragmentManager().findFragmentByTag("flike").isHidden());
        assertTrue(!place.getSupportFragmentManager().findFragmentByTag("fliked").isHidden());
        place.onOptionsItemSelected(item(place, "liked"));
        until(() -> text(place, R.id.tvCountLike).startsWith("1 "));
        until(() -> place.getSupportFragmentManager().findFragmentByTag("fliked").isHidden());
    }

    @Test
    public void j20ReviewWrittenThenShownAndListed() throws Exception {
        TestSupport.signIn(app);
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        place.onOptionsItemSelected(item(place, "review"));
        Intent asked = next(place, PlaceAddReviewActivity.class);
        PlaceAddReviewActivity form = start(PlaceAddReviewActivity.class, asked);
        form.findViewById(R.id.btnCommentSubmit).performClick();
        assertTrue(!form.isFinishing()); // an empty text is refused
        // the test user's own review again, so the data stays as it was for other tests
        ((RatingBar) form.findViewById(R.id.rbCommentRating)).setRating(5);
        ((TextView) form.findViewById(R.id.txtCommentMessage)).setText("Walked from the ferry in five minutes.");
        form.findViewById(R.id.btnCommentSubmit).performClick();
        until(form::isFinishing);
        shadowOf(place).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("You : Walked from the ferry in five minutes.", text(place, R.id.tvUserLastReview));
        assertEquals("2 review(s)", text(place, R.id.tvCountReview));

        place.findViewById(R.id.tvViewUserReviews).performClick();
        PlaceReviewsActivity reviews = start(PlaceReviewsActivity.class, next(place, PlaceReviewsActivity.class));
        until(() -> reviews.getListView().getAdapter() != null);
        ListAdapter list = ((HeaderViewListAdapter) reviews.getListView().getAdapter()).getWrappedAdapter();
        assertEquals(2, list.getCount());
        assertEquals("Test User", ((ReviewModel) list.getItem(0)).getUserName());
    }

    @Test
    public void j21PlaceFromTheLocalDatabaseWhenTheServerIsUnreachable() {
        MainActivity.LAST_SYNC_TIMESTAMP = 0; // a fresh start syncs the places
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> MainActivity.LAST_SYNC_TIMESTAMP > 0);
        StubServer.setOffline(true);
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        assertEquals("Area : Harbour Bay", text(place, R.id.tvArea));
        assertEquals(1, place.getSupportActionBar().getTabCount());
        assertTrue(text(place, R.id.tvNearbyHotel1).startsWith("Nagoya Budget Inn (2."));
        assertTrue(text(place, R.id.tvNearbySpa1).startsWith("Lotus Spa Nagoya (2."));
    }
}
