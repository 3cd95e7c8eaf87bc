/*
 * Robolectric tests drive the place screens against StubServer: a GuideCategoryPlacesActivity is
 * started for a category, the named place is tapped in its grid, and the intent it started is
 * captured. PlaceActivity is then started from that intent and awaited until it shows the name.
 * Each test checks tabs, dialogs and menu items, then builds the next screen from the intent the
 * last one started. setUp starts the server helper and stores the SGD currency before every test.
 * The After method puts the server back online, because some tests switch it offline and that
 * setting would otherwise carry into later tests. Some tests also rely on static fields of
 * MainActivity.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.Screens.grid;
import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.next;
import static com.renrenor.batamciti.Screens.started;
import static com.renrenor.batamciti.Screens.text;
import static com.renrenor.batamciti.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.ReviewModel;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J14-J21: a place tapped in a category list, its profile, tabs and sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
    /**
     * The Robolectric application context, used to store the currency and to sign in without
     * needing any activity to exist.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // as MainActivity stores on its first start
        TestSupport.currencySgd(app);
    }

    @After
    public void online() {
        // Runs after every test, even a failed one, so an offline switch made by one test never
        // reaches the next.
        StubServer.setOffline(false);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in one call, so the returned
     * activity already has its views laid out and its listeners attached.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Scans from position 0 until the adapter item's name equals the given name. A name that is
     * not in the grid is never matched, so the loop runs past the adapter's end and the test fails
     * there instead of tapping a wrong place.
     */
    static void tap(GridView g, String name) {
        int pos = 0;
        while (!name.equals(((PlaceShortModel) g.getAdapter().getItem(pos)).getName())) pos++;
        // The null view and id 0 are enough here because the place is chosen by position alone.
        g.performItemClick(null, pos, 0);
    }

    /** Opens the category list and taps the place, as from the guide's category tiles. */
    static PlaceActivity open(String category, String name) {
        // Combines the two steps below; tests that must change server settings between the tap and
        // the profile load call tapped and show separately.
        return show(tapped(category, name), name);
    }

    /**
     * The same category code, for example "PTS", goes in as both the id and the display name.
     */
    static Intent tapped(String category, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GuideCategoryPlacesActivity.class)
                .putExtra("category_id", category).putExtra("category_name", category);
        GuideCategoryPlacesActivity list = start(GuideCategoryPlacesActivity.class, i);
        tap(grid(list, R.id.gridPlace), name);
        // Returns the intent the list started, not a running PlaceActivity, so a caller can change
        // server behaviour before the profile loads.
        return started(list, PlaceActivity.class);
    }

    /**
     * The name view is looked up repeatedly because it is absent until the place content has
     * arrived. Once it appears, its text must equal the tapped name, which proves the right place
     * was opened.
     */
    static PlaceActivity show(Intent tapped, String name) {
        PlaceActivity place = start(PlaceActivity.class, tapped);
        await(() -> place.findViewById(R.id.tvName) != null);
        assertEquals(name, ((TextView) place.findViewById(R.id.tvName)).getText().toString());
        return place;
    }

    @Test
    public void j14ProfileSectionsCallAndViewAll() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        // Three action bar tabs: the profile, then the place's items, then its packages. Each
        // label carries its count, for example "Rooms (3)".
        assertEquals(3, place.getSupportActionBar().getTabCount());
        assertEquals("Rooms (3)", place.getSupportActionBar().getTabAt(1).getText());
        assertEquals("package (2)", place.getSupportActionBar().getTabAt(2).getText());
        assertEquals("Area : Nongsa", text(place, R.id.tvArea));
        // nearby places are the nearest sights, shops and entertainment, not the area's places
        assertTrue(text(place, R.id.tvNearbyPlace1).startsWith("Ocarina Theme Park ("));

        // the call dialog lists phone 1 and 3 (phone 2 is empty) and dials the one chosen
        place.findViewById(R.id.tvCall).performClick();
        // The call button opens an AlertDialog whose list holds only the non-empty phone numbers.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Entry 1 is the second entry listed, which is phone 3 because phone 2 was left out, and
        // choosing it starts a dial intent with a tel: URI.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("tel:+62 778 761 2003", shadowOf(place).getNextStartedActivity().getData().toString());

        // five or more nearby places: "view all" opens their list, nearest first
        TextView all = (TextView) place.findViewById(R.id.tvNearbyPlacesShowMapList);
        assertEquals(place.getString(R.string.view_all), all.getText().toString());
        all.performClick();
        // next gives the PlaceNearbyPlacesActivity built from the intent the place started.
        PlaceNearbyPlacesActivity list = next(place, PlaceNearbyPlacesActivity.class);
        GridView g = grid(list, R.id.gridPlace);
        // All seven nearby places are listed, and position 0 holds the same nearest place the
        // profile shows first.
        assertEquals(7, g.getAdapter().getCount());
        assertEquals("Ocarina Theme Park", ((PlaceShortModel) g.getAdapter().getItem(0)).getName());
    }

    @Test
    public void j14ShareAndTheActionBarMapFollowingTheLocation() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        // The menu item is passed straight to onOptionsItemSelected, so no menu inflation or tap
        // is needed.
        place.onOptionsItemSelected(item(place, "share"));
        // The started intent is a chooser, and the send intent with the subject travels inside it
        // as EXTRA_INTENT.
        Intent share = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject joins the place name with its lowest price in the stored currency.
        assertEquals("Nongsa Beach Resort - From SGD 20", share.getStringExtra(Intent.EXTRA_SUBJECT));

        place.onOptionsItemSelected(item(place, "map"));
        // The controller is kept, not only the activity, so the map can be recreated further down.
        ActivityController<PlaceMapActivity> shown = Robolectric.buildActivity(PlaceMapActivity.class, started(place, PlaceMapActivity.class)).setup();
        PlaceMapActivity map = shown.get();
        Screens.locate(map, 1.19, 104.11);
        // On this map overlay 0 holds the user's position and overlay 1 holds the place markers;
        // both indexes are relied on below.
        DirectedLocationOverlay me = (DirectedLocationOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
        assertTrue(me.isEnabled());
        assertEquals(1.19, me.getLocation().getLatitude(), 1e-6);

        // turned (recreated): the same markers and the position
        int markers = ((ItemizedIconOverlay<?>) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(1)).size();
        // recreate() destroys the activity and builds a new one, as on a screen rotation. The new
        // map must show the same number of markers and the same fixed latitude.
        MapView turned = (MapView) shown.recreate().get().findViewById(R.id.mapview);
        assertEquals(markers, ((ItemizedIconOverlay<?>) turned.getOverlays().get(1)).size());
        assertEquals(1.19, ((DirectedLocationOverlay) turned.getOverlays().get(0)).getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void j15GalleryFromThePlacePhoto() {
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        // The count text carries a leading space, which the assertion includes.
        assertEquals(" 4", text(place, R.id.tvPicCount));
        place.findViewById(R.id.imgPhoto).performClick();
        GalleryActivity gallery = next(place, GalleryActivity.class);
        // The gallery pager has one page per photo, matching the count shown on the profile.
        assertEquals(4, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void j16ItemsTabPagesThenItemDetailAndBook() throws Exception {
        // The tap happens before the paging change, so the category list still loads in full and
        // only the place screen sees one item per page.
        Intent tapped = tapped("PTS", "Harbour Bay Hotel");
        // From here on the server returns a single item per page. The finally block below restores
        // pageSize(0) even if the wait times out, so other tests are not affected.
        StubServer.pageSize(1);
        PlaceActivity place;
        try {
            place = show(tapped, "Harbour Bay Hotel");
            // Tab 1 is the items (rooms) tab; selecting it loads the first page of items.
            place.getSupportActionBar().setSelectedNavigationItem(1);
            GridView items = grid(place, R.id.gridPlaceItem);
            await(() -> items.getAdapter().getCount() == 2); // the second page, on scrolling
        } finally {
            StubServer.pageSize(0);
        }
        // The grid is looked up again because the earlier variable only exists inside the try
        // block.
        GridView items = (GridView) place.findViewById(R.id.gridPlaceItem);
        items.performItemClick(null, 0, 0);
        // Item 0 is the Deluxe Room, whose detail screen loads its name and weekday and weekend
        // prices asynchronously.
        PlaceItemActivity item = next(place, PlaceItemActivity.class);
        await(() -> text(item, R.id.tvName).equals("Deluxe Room"));
        assertEquals("Price (Weekday) From", text(item, R.id.tvPriceWeekdayLabel));
        assertEquals("SGD 95", text(item, R.id.tvPriceWeekdayValue));
        assertEquals("SGD 125", text(item, R.id.tvPriceWeekendValue));
        item.findViewById(R.id.imgPhoto).performClick(); // J15 from an item's photo
        GalleryActivity gallery = next(item, GalleryActivity.class);
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
        // While signed out the booking button leads to LoginActivity. After signing in, the same
        // button opens OrderPlaceActivity and records this place as the order's current place.
        item.findViewById(R.id.btnBooking).performClick();
        started(item, LoginActivity.class);
        TestSupport.signIn(app);
        item.findViewById(R.id.btnBooking).performClick();
        started(item, OrderPlaceActivity.class);
        assertEquals("Harbour Bay Hotel", MainActivity.ORDER_CURRENT_PLACE.getName());
    }

    @Test
    public void j17ActivitiesTabThenActivityDates() {
        // ENT is the category of this place, and its tab 2 lists activities rather than packages.
        PlaceActivity place = open("ENT", "Ocarina Theme Park");
        assertEquals("activity (1)", place.getSupportActionBar().getTabAt(2).getText());
        place.getSupportActionBar().setSelectedNavigationItem(2);
        // The activities tab reuses the gridPlace id for its grid.
        grid(place, R.id.gridPlace).performItemClick(null, 0, 0);
        PlaceActivityActivity activity = next(place, PlaceActivityActivity.class);
        // The date text is filled in after a load, so the test waits for its "Date : " prefix
        // before reading the name.
        await(() -> text(activity, R.id.tvDate).startsWith("Date : "));
        assertEquals("Lake Fireworks", text(activity, R.id.tvName));
    }

    @Test
    public void j18PackagesTabThenPackage() {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        place.getSupportActionBar().setSelectedNavigationItem(2);
        // Tab 2 here is the packages tab, and its grid holds the 2 packages its label counts.
        GridView packages = grid(place, R.id.gridTravelPackage);
        assertEquals(2, packages.getAdapter().getCount());
        packages.performItemClick(null, 0, 0);
        started(place, TravelPackageActivity.class);
    }

    @Test
    public void j19LikeThenUnlikeWithTheCount() throws Exception {
        PlaceActivity place = open("PTS", "Nongsa Beach Resort");
        // One like before the test, so the count can be checked going up to 2 and back down.
        assertEquals("1 people liked this place", text(place, R.id.tvCountLike));
        place.onOptionsItemSelected(item(place, "like"));
        // A like while signed out only opens the login screen and does not change the count.
        started(place, LoginActivity.class);

        TestSupport.signIn(app);
        place.onOptionsItemSelected(item(place, "like"));
        // After signing in, a like raises the count to 2. The "flike" fragment is hidden and
        // "fliked" is shown in its place.
        await(() -> text(place, R.id.tvCountLike).startsWith("2 "));
        await(() -> place.getSupportFragmentManager().findFragmentByTag("flike").isHidden());
        assertTrue(!place.getSupportFragmentManager().findFragmentByTag("fliked").isHidden());
        // The "liked" item withdraws the like; the count returns to 1 and "fliked" is hidden
        // again, so the count ends where it began.
        place.onOptionsItemSelected(item(place, "liked"));
        await(() -> text(place, R.id.tvCountLike).startsWith("1 "));
        await(() -> place.getSupportFragmentManager().findFragmentByTag("fliked").isHidden());
    }

    @Test
    public void j20ReviewWrittenThenShownAndListed() throws Exception {
        // Signed in first, so the review item goes straight to the form instead of the login
        // screen.
        TestSupport.signIn(app);
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        place.onOptionsItemSelected(item(place, "review"));
        Intent asked = started(place, PlaceAddReviewActivity.class);
        // The form is built from the exact intent the place started, so its result can be handed
        // back under that same intent.
        PlaceAddReviewActivity form = start(PlaceAddReviewActivity.class, asked);
        form.findViewById(R.id.btnCommentSubmit).performClick();
        assertTrue(!form.isFinishing()); // an empty text is refused
        // the test user's own review again, so the data stays as it was for other tests
        ((RatingBar) form.findViewById(R.id.rbCommentRating)).setRating(5);
        ((TextView) form.findViewById(R.id.txtCommentMessage)).setText("Walked from the ferry in five minutes.");
        // With a rating and text set, submitting sends the review and the form finishes once the
        // server has answered.
        form.findViewById(R.id.btnCommentSubmit).performClick();
        await(form::isFinishing);
        // Robolectric does not pass results back by itself. receiveResult hands the form's result
        // code and intent to the place screen, which then shows the new review and count.
        shadowOf(place).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("You : Walked from the ferry in five minutes.", text(place, R.id.tvUserLastReview));
        assertEquals("2 review(s)", text(place, R.id.tvCountReview));

        place.findViewById(R.id.tvViewUserReviews).performClick();
        PlaceReviewsActivity reviews = next(place, PlaceReviewsActivity.class);
        // The reviews list gets its adapter only after loading, so the test waits for it.
        await(() -> reviews.getListView().getAdapter() != null);
        // The pull-to-refresh list wraps the real adapter in a HeaderViewListAdapter, so the
        // wrapped adapter gives the true count and items.
        ListAdapter list = ((HeaderViewListAdapter) reviews.getListView().getAdapter()).getWrappedAdapter();
        assertEquals(2, list.getCount());
        // The test user's own review comes first in the list.
        assertEquals("Test User", ((ReviewModel) list.getItem(0)).getUserName());

        // pulled down offline: the pull ends, so the user can pull again
        StubServer.setOffline(true);
        PullToRefreshListView pull = (PullToRefreshListView) reviews.findViewById(R.id.listreview);
        Screens.pullDown(reviews, pull);
        // A failed refresh must still end the refresh state; if the spinner stayed on, the user
        // could not pull again.
        assertTrue(!pull.isRefreshing());
    }

    @Test
    public void j21PlaceFromTheLocalDatabaseWhenTheServerIsUnreachable() {
        // Zeroing the timestamp makes a fresh MainActivity sync. The timestamp becoming positive
        // is the sign that the sync finished and the places are stored on the device.
        MainActivity.LAST_SYNC_TIMESTAMP = 0; // a fresh start syncs the places
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.LAST_SYNC_TIMESTAMP > 0);
        StubServer.setOffline(true);
        // With the server offline, the place loads from the local database.
        PlaceActivity place = open("PTS", "Harbour Bay Hotel");
        assertEquals("Area : Harbour Bay", text(place, R.id.tvArea));
        // Offline there is only one tab, because no items or packages tabs are built.
        assertEquals(1, place.getSupportActionBar().getTabCount());
        // Nearby hotels and spas are worked out from the stored places, with distances starting at
        // 2.
        assertTrue(text(place, R.id.tvNearbyHotel1).startsWith("Nagoya Budget Inn (2."));
        assertTrue(text(place, R.id.tvNearbySpa1).startsWith("Lotus Spa Nagoya (2."));
    }
}
