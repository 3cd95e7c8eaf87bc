/*
 * Tests of TravelPackageActivity. listed fetches a similar-packages reply from the server and
 * builds the short model as a list would, with SGD and the reply's rate; open starts the screen
 * with that model as "shortdata" and waits until the booking button is laid out. The first test
 * walks the detail, the similar tab, the reviews list with a refresh that fails, a review attempt
 * while signed out and then signed in, the related places map and sharing. The second opens a
 * package that has no similar tab and no reviews.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.PlaceOrderTest.forResult;
import static com.renrenor.batamciti.PlaceOrderTest.laidOut;
import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.nextAmong;
import static com.renrenor.batamciti.Screens.startedAmong;
import static com.renrenor.batamciti.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J25: a travel package's detail, similar packages, related places, share, its reviews and writing one. */
@RunWith(RobolectricTestRunner.class)
public class TravelPackageTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
    }

    /** The package as a list shows it (the similar packages of another one of its group). */
    static TravelPackageShortModel listed(long id, long similarTo) throws Exception {
        JSONObject r = new JSONObject(PlaceOrderTest.fetch("http://www.travelguide.example/svc2/similiar_travel_packages/YOUR_API_KEY/"
                + similarTo + "/0/" + LocalDate.now() + "/1"));
        JSONArray a = r.getJSONArray("data");
        // A linear search by id; a package missing from the reply fails the test with an
        // AssertionError instead of returning null.
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getLong("id") == id) return new TravelPackageShortModel(a.getJSONObject(i), "SGD", Float.valueOf(r.getString("rate")));
        throw new AssertionError("package " + id + " not listed");
    }

    static ActivityController<TravelPackageActivity> open(TravelPackageShortModel p) {
        ActivityController<TravelPackageActivity> c = Robolectric.buildActivity(TravelPackageActivity.class,
                new Intent().putExtra("shortdata", p)).setup();
        // Returns only once the booking button is laid out, so each test starts from a drawn
        // detail screen.
        TestSupport.await(() -> laidOut(c.get().findViewById(R.id.btnBooking)));
        return c;
    }

    @Test
    public void packageDetailSimilarPackagesAndAReviewWrittenAndShown() throws Exception {
        TravelPackageActivity tp = open(listed(301, 302)).get();
        assertEquals("Nongsa Beach Getaway 2D1N", text(tp, R.id.tvName));
        assertEquals(2, tp.getSupportActionBar().getTabCount()); // detail and similar (302)
        tp.getSupportActionBar().setSelectedNavigationItem(1);
        // The similar tab is filled from a reply, so the test waits for its one package.
        TestSupport.await(() -> tp.getTravelPackageAdapter() != null && tp.getTravelPackageAdapter().getCount() == 1);
        assertEquals("1 review(s)", text(tp, R.id.tvCountReview));
        assertEquals("Siti Rahma : Relaxing weekend.", text(tp, R.id.tvUserLastReview));

        tp.findViewById(R.id.tvViewUserReviews).performClick();
        TravelPackageReviewsActivity all = nextAmong(tp, TravelPackageReviewsActivity.class).get();
        ListView list = ((PullToRefreshListView) all.findViewById(R.id.listreview)).getRefreshableView();
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        PullToRefreshListView pull = (PullToRefreshListView) all.findViewById(R.id.listreview);
        // Offline is switched back in the finally block, so a failing pull-down cannot leave later
        // tests without a server.
        StubServer.setOffline(true);
        try {
            Screens.pullDown(all, pull);
        } finally {
            StubServer.setOffline(false);
        }
        // The header was set refreshing before the pull, so false means the screen ended it after
        // the failed request.
        assertFalse(pull.isRefreshing()); // a failed refresh ends too

        JSONObject user = JSONSharedPreferences.loadJSONObject(tp, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER);
        // An empty object stored as the user reads as signed out, which sends the review item to
        // LoginActivity.
        JSONSharedPreferences.saveJSONObject(tp, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, new JSONObject());
        tp.onOptionsItemSelected(item(tp, "review"));
        startedAmong(tp, LoginActivity.class); // signed out
        // The saved user is put back, so the same menu item now leads to the review screen.
        JSONSharedPreferences.saveJSONObject(tp, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, user);
        tp.onOptionsItemSelected(item(tp, "review"));
        // The review screen is started for a result, which receiveResult below hands back.
        Intent write = forResult(tp, TravelPackageAddReviewActivity.class);
        TravelPackageAddReviewActivity add = Robolectric.buildActivity(TravelPackageAddReviewActivity.class, write).setup().get();
        ((RatingBar) add.findViewById(R.id.rbCommentRating)).setRating(5);
        ((EditText) add.findViewById(R.id.txtCommentMessage)).setText("Loved the beach.");
        add.findViewById(R.id.btnCommentSubmit).performClick();
        TestSupport.await(add::isFinishing);
        // Hands the add screen's result intent back to the package screen, as the platform would
        // on return.
        shadowOf(tp).receiveResult(write, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("2 review(s)", text(tp, R.id.tvCountReview));
        assertEquals("You : Loved the beach.", text(tp, R.id.tvUserLastReview));
        // With two reviews, one of them the five just given, the shown rating is 4.5.
        assertEquals(4.5f, ((RatingBar) tp.findViewById(R.id.rbUserRating)).getRating(), 0.01);

        tp.findViewById(R.id.tvRelatedPlacesShowMapList).performClick(); // two places: their map
        startedAmong(tp, PlaceMapActivity.class);
        // MAP_PLACES holds the places handed to the map screen, two for this package.
        assertEquals(2, MainActivity.MAP_PLACES.length);
        PlaceOrderTest.drain(tp);
        tp.onOptionsItemSelected(item(tp, "share"));
        // Sharing starts a chooser, and its EXTRA_INTENT carries the actual share intent.
        Intent share = shadowOf(tp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the prefix is checked; the price after it is not.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Nongsa Beach Getaway 2D1N - From SGD"));
    }

    @Test
    public void fiveRelatedPlacesAreListedInFull() {
        // Built directly from an id and a title instead of from a list reply.
        TravelPackageActivity tp = open(new TravelPackageShortModel(303, "Batam City Day Tour")).get();
        // Only the detail tab: this package has no similar packages.
        assertEquals(1, tp.getSupportActionBar().getTabCount());
        assertEquals(tp.getString(R.string.no_review), text(tp, R.id.tvUserLastReview));
        // With no reviews, the link to the reviews list is hidden.
        assertEquals(View.GONE, tp.findViewById(R.id.tvViewUserReviews).getVisibility());
        tp.findViewById(R.id.tvRelatedPlacesShowMapList).performClick();
        ActivityController<TravelPackageRelatedPlacesActivity> places = nextAmong(tp, TravelPackageRelatedPlacesActivity.class);
        GridView grid = ((PullToRefreshGridView) places.get().findViewById(R.id.gridPlace)).getRefreshableView();
        // Counted right after setup, without waiting for a reply.
        assertEquals(5, grid.getAdapter().getCount());
        // recreate replaces the activity, so the grid must be looked up again on the new instance.
        places.recreate(); // turned, say: the places are still there
        grid = ((PullToRefreshGridView) places.get().findViewById(R.id.gridPlace)).getRefreshableView();
        assertEquals(5, grid.getAdapter().getCount());
    }
}
