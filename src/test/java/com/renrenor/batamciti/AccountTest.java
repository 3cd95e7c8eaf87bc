/*
 * Runs the account journeys in Robolectric against a stub server that setUp starts and signs a
 * test user into, with a currency set. The first test clears the stored user, then goes from the
 * Account menu entry through login validation, a rejected password, a successful sign-in, the
 * account screen and sign out. The second test pages through liked places, maps them, then opens
 * my reviews and refreshes them while offline. Screens are reached with nextAmong, and network
 * results are polled with TestSupport.await.
 */
package com.renrenor.batamciti;

import static com.renrenor.batamciti.Screens.item;
import static com.renrenor.batamciti.Screens.nextAmong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.batamciti.model.UserReviewModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J22 sign in, the account screen and sign out; J28 liked places (paging, map) and my reviews. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signInWithCurrency();
    }

    @Test
    public void signInFromTheAccountEntryOpensTheAccountScreenThenSignOut() throws Exception {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // An empty stored user counts as signed out, so the Account entry must lead to the login
        // screen.
        JSONSharedPreferences.saveJSONObject(any, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, new JSONObject());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(item(main, "Account"));
        LoginActivity login = nextAmong(main, LoginActivity.class).get();
        EditText email = (EditText) login.findViewById(R.id.txtEmail), password = (EditText) login.findViewById(R.id.txtPassword);

        login.findViewById(R.id.btnLogin).performClick(); // empty fields: refused, nothing sent
        assertNotNull(email.getError());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        email.setText("test@batamciti.example");
        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The stub server rejects this password; the failure shows only as a toast, which is
        // polled until its text matches.
        TestSupport.await(() -> "Wrong e-mail address or password.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        password.setText("secret123");
        login.findViewById(R.id.btnLogin).performClick();
        // A good sign-in finishes the login screen and stores the user's access key under the user
        // preference key.
        TestSupport.await(login::isFinishing);
        assertEquals("ak-7f3e2b91", JSONSharedPreferences.loadJSONObject(login, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER).getString("access_key"));

        AccountActivity account = nextAmong(login, AccountActivity.class).get();
        assertEquals("Test User", ((android.widget.TextView) account.findViewById(R.id.tvName)).getText().toString());
        ListView entries = (ListView) account.findViewById(R.id.lvAccount);
        // Entry position 6 is sign out; afterwards the stored user object has no keys.
        entries.performItemClick(null, 6, 6); // sign out
        assertTrue(account.isFinishing());
        assertEquals(0, JSONSharedPreferences.loadJSONObject(account, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER).length());

        // signed out, the account screen hands over to the login, which comes back to it
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertTrue(MainActivity.LOGIN_TO_ACCOUNT);
        nextAmong(again, LoginActivity.class);
    }

    @Test
    public void likedPlacesPageAndMapThenMyReviews() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView entries = (ListView) account.findViewById(R.id.lvAccount);
        // These eleven likes plus the one the user already has give the 12 places asserted below:
        // a first page of 10, then 2 more.
        long[] more = {102, 104, 105, 111, 112, 121, 122, 123, 131, 132, 133};
        try {
            // Likes are added and removed through the service directly. The finally block restores
            // the stub's likes even when an assertion fails, so later tests are unaffected.
            for (long id : more) like(id, "add_like");
            entries.performItemClick(null, 4, 4);
            UserLikedPlacesActivity liked = nextAmong(account, UserLikedPlacesActivity.class).get();
            GridView grid = ((PullToRefreshGridView) liked.findViewById(R.id.gridPlace)).getRefreshableView();
            TestSupport.await(() -> grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() >= 10);
            assertEquals(10, grid.getAdapter().getCount());
            // First visible 0, with 10 visible out of 10 total, means the end of the grid is
            // showing, which requests page two.
            liked.onScroll(grid, 0, 10, 10); // the end of the grid shows: the next page
            TestSupport.await(() -> grid.getAdapter().getCount() == 12);

            liked.onOptionsItemSelected(item(liked, "map"));
            assertNotNull(Screens.startedAmong(liked, PlaceMapActivity.class));
            // The map screen receives all 12 places through MainActivity.MAP_PLACES, not only the
            // first page.
            assertEquals(12, MainActivity.MAP_PLACES.length);
        } finally {
            for (long id : more) like(id, "remove_like");
        }

        // Entry position 5 opens my reviews.
        entries.performItemClick(null, 5, 5);
        UserReviewedPlacesActivity reviews = nextAmong(account, UserReviewedPlacesActivity.class).get();
        ListView list = ((PullToRefreshListView) reviews.findViewById(R.id.listreview)).getRefreshableView();
        TestSupport.await(() -> list.getAdapter() != null);
        // The pull-to-refresh list wraps its adapter, so the review adapter is read through
        // getWrappedAdapter.
        android.widget.Adapter a = ((android.widget.WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(1, a.getCount());
        assertEquals("Walked from the ferry in five minutes.", ((UserReviewModel) a.getItem(0)).getComment());

        PullToRefreshListView pull = (PullToRefreshListView) reviews.findViewById(R.id.listreview);
        // Offline mode is undone in finally, so a failing pull cannot leave the stub offline for
        // later tests.
        StubServer.setOffline(true);
        try {
            Screens.pullDown(reviews, pull);
        } finally {
            StubServer.setOffline(false);
        }
        assertFalse(pull.isRefreshing()); // a failed refresh ends too
    }

    /**
     * Posts as user 1 with the test access key; action is "add_like" or "remove_like".
     */
    static void like(long placeId, String action) throws Exception {
        PlaceOrderTest.post("https://www.cityguide.example/svc2/" + action, "placeid=" + placeId + "&userid=1&accesskey=ak-7f3e2b91");
    }
}
