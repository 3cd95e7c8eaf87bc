/*
 * Drives MainActivity's home pager for the sale tests. The constructor starts the server, clears
 * its request log and sets LAST_SYNC_TIMESTAMP before setting up the activity, so the log then
 * holds only what the pages ask for. show moves the pager to a page and repeats scrolledToEnd
 * inside the await loop, so each pass of the main looper can start the next load, until the page's
 * names count matches LISTS; it then waits out the loading flag through settle. adapter, fragment
 * and grid map a page number to its parts, and asked counts logged requests.
 */
package com.renrenor.batamciti;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.TravelPackageShortModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The home's sale pages as the tests drive them: MainActivity started, its pages shown, scrolled and pulled. */
final class SalePages {
    /** The sale lists of the data file by pager page, in their default order (editor rating). */
    static final String[][] LISTS = { {}, { "Nongsa Beach Getaway 2D1N", "Golf & Spa Nongsa 3D2N", "Batam City Day Tour" },
        { "Nongsa Beach Resort", "Harbour Bay Hotel", "Batam Centre Hotel" }, { "Nongsa Wellness Retreat", "Lotus Spa Nagoya" },
        { "Palm Springs Golf", "Batam Hills Golf" }, { "Nongsa Sea Kayak Club", "Ocarina Theme Park" } };

    final ActivityController<MainActivity> ctl;
    final MainActivity main;
    final ViewPager pager;

    SalePages() {
        TestSupport.server();
        StubServer.REQUESTS.clear();
        // Set before setup so the activity already sees a recent sync when it starts.
        MainActivity.LAST_SYNC_TIMESTAMP = System.currentTimeMillis(); // the places synced a moment ago
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        pager = (ViewPager) main.findViewById(R.id.pager);
    }

    /** Shows the page and scrolls it until its whole list is there and no request is in flight. */
    void show(int page) throws Exception {
        pager.setCurrentItem(page);
        // scrolledToEnd always returns true, so the count decides. The scroll sits inside the
        // condition so it is repeated on every looper pass, after each page of items arrives.
        TestSupport.await(() -> scrolledToEnd(page) && names(page).size() == LISTS[page].length);
        settle(page);
    }

    /** Scrolls the page's grid to its end, as a user does; true. */
    boolean scrolledToEnd(int page) {
        // A null adapter, as on page 0, counts as zero items.
        int n = adapter(page) == null ? 0 : adapter(page).getCount();
        // First visible 0, visible count n, total n: the whole list counts as on screen and its
        // last item as reached. With three items this is onScroll(view, 0, 3, 3).
        grid(page).onScroll(grid(page).getRefreshableView(), 0, n, n);
        return true;
    }

    /** Waits until the page has no request in flight (its one-request-at-a-time flag is down). */
    void settle(int page) throws Exception {
        Screens.idle(fragment(page));
    }

    BaseAdapter adapter(int page) {
        // The array index is the pager page. Page 0 has no sale adapter and yields null, and a
        // page above 5 throws ArrayIndexOutOfBoundsException. The getters are read on every call,
        // so a replaced adapter is seen.
        return new BaseAdapter[] { null, main.getTravelPackageAdapter(), main.getSaleHotelAdapter(), main.getSaleWellnessAdapter(),
            main.getSaleGolfAdapter(), main.getSaleMoreAdapter() }[page];
    }

    List<String> names(int page) {
        List<String> names = new ArrayList<>();
        // The adapter is checked on every pass, so a page with no adapter gives an empty list
        // instead of throwing.
        for (int i = 0; adapter(page) != null && i < adapter(page).getCount(); i++) names.add(name(adapter(page).getItem(i)));
        return names;
    }

    static String name(Object item) {
        // Anything that is not a PlaceShortModel is cast to TravelPackageShortModel. Another type
        // throws ClassCastException, and a null item ends in a NullPointerException.
        return item instanceof PlaceShortModel ? ((PlaceShortModel) item).getName() : ((TravelPackageShortModel) item).getTitle();
    }

    /** The page's fragment; only for pages the pager holds (the shown one and its neighbours). */
    Fragment fragment(int page) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, page);
    }

    PullToRefreshGridView grid(int page) {
        // Page 1, the packages page, holds its grid under a different id from the place pages.
        return (PullToRefreshGridView) fragment(page).getView().findViewById(page == 1 ? R.id.gridTravelPackage : R.id.gridPlace);
    }

    /** The text of a view in the page's first cell. */
    String cell(int page, int id) {
        // Builds a fresh row for position 0 with no recycled view, parented to the grid, so the
        // adapter needs at least one item.
        return ((TextView) adapter(page).getView(0, null, grid(page).getRefreshableView()).findViewById(id)).getText().toString();
    }

    String currency() throws Exception {
        // getString throws JSONException when the stored object has no currency_id.
        return JSONSharedPreferences.loadJSONObject(main, MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY).getString("currency_id");
    }

    /** How often the server was asked for that list from that offset with that part in the request. */
    static int asked(String list, int start, String part) {
        // Each logged request is read as a slash-separated path: the list name, then a field, then
        // the offset. For example, a request "list/key/20/rest" counts for asked("list", 20,
        // "rest").
        int n = 0;
        // Locking the list while iterating keeps entries added meanwhile from breaking the loop.
        synchronized (StubServer.REQUESTS) {
            for (String r : StubServer.REQUESTS)
                if (r.startsWith(list + "/") && r.split("/")[2].equals(String.valueOf(start)) && r.contains(part)) n++;
        }
        return n;
    }
}
