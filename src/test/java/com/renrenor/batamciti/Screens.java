/*
 * Helpers that drive the app's screens as a user would under Robolectric. Opening a screen is
 * split in two: started and startedAmong read the intents recorded on an activity's shadow, and
 * next and nextAmong build and set up the activity from that intent. grid, count, at and click
 * work on the grid found under gridPlace or gridNews. idle reads a screen's _mLoading flag by
 * reflection through field and waits until it drops; item and pullDown call it first, so a
 * simulated touch never lands while a request runs. pullDown calls the registered listeners
 * straight from PullToRefreshBase's private fields instead of playing a gesture, and locate
 * delivers a location through the location manager's shadow.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests do on the screens: open them as the app does, read grids and texts, menus, pull-down, a location fix. */
final class Screens {
    private Screens() {}

    /** Clicks the travel-guide tile at that position of the home screen and opens the screen it starts. */
    static <T extends Activity> T fromTile(int position, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.gridCategory)).performItemClick(null, position, position);
        return next(main, type);
    }

    /** The intent that the activity started last, checked to be for that screen. */
    static Intent started(Activity from, Class<?> type) {
        // Each call takes one intent off the shadow's queue. When nothing was started it returns
        // null, and the next line then throws NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Unlike started: takes all intents started so far (the lists are shared by all activities) and fails only if none is for that screen. */
    static Intent startedAmong(Activity from, Class<?> type) {
        Intent found = null;
        // Drains the queue to its end, so the last matching intent wins. Intents without a
        // component, such as a chooser, are skipped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        assertNotNull(type.getSimpleName() + " not started", found);
        return found;
    }

    /** Opens the screen that the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Opens the screen found by startedAmong; its controller. */
    static <T extends Activity> ActivityController<T> nextAmong(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, startedAmong(from, type)).setup();
    }

    /** A menu item with that title, as the action bar hands it to onOptionsItemSelected once the screen is idle. */
    static MenuItem item(Activity a, String title) {
        idle(a);
        // The group, id, category and order are all zero, so only the title tells the items apart
        // in the screen's handler.
        return new ActionMenuItem(a, 0, 0, 0, 0, title);
    }

    static PullToRefreshGridView grid(Activity a) {
        PullToRefreshGridView g = (PullToRefreshGridView) a.findViewById(R.id.gridPlace);
        // Falls back to gridNews when the screen has no gridPlace. A screen with neither gives
        // null, and callers then fail with NullPointerException.
        return g != null ? g : (PullToRefreshGridView) a.findViewById(R.id.gridNews);
    }

    /** Unlike grid(a): the grid with that id (plain or pull-to-refresh), unwrapped, once it shows something. */
    static GridView grid(Activity a, int id) {
        View v = a.findViewById(id);
        // A pull-to-refresh grid wraps the real GridView; getRefreshableView unwraps it so the
        // adapter checks see the items.
        GridView g = v instanceof PullToRefreshGridView ? ((PullToRefreshGridView) v).getRefreshableView() : (GridView) v;
        TestSupport.await(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0);
        return g;
    }

    static int count(Activity a) {
        GridView g = grid(a).getRefreshableView();
        // A grid with no adapter yet counts as empty.
        return g.getAdapter() == null ? 0 : g.getAdapter().getCount();
    }

    static Object at(Activity a, int position) {
        return grid(a).getRefreshableView().getAdapter().getItem(position);
    }

    static void click(Activity a, int position) {
        grid(a).getRefreshableView().performItemClick(null, position, position);
    }

    /** The text of a view of an activity or a dialog. */
    static String text(Object owner, int id) {
        // Any owner that is not an Activity is cast to Dialog.
        View v = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A private field of a screen (its search view, its loaded options, its loading flag). */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers such as await lambdas need not
            // declare them.
            throw new IllegalStateException(e);
        }
    }

    /** Waits until a list screen or page has no request in flight (its own loading flag), as before a user's next touch. */
    static void idle(Object screen) {
        // Only a field named _mLoading on the screen's own class counts; a screen without one
        // returns at once. The flag is read again on every await pass.
        for (Field f : screen.getClass().getDeclaredFields())
            if (f.getName().equals("_mLoading")) TestSupport.await(() -> !(Boolean) field(screen, "_mLoading"));
    }

    /** Pulls the grid down: the refresh listener that the screen registered. */
    static void pullDown(Activity a) throws Exception {
        idle(a);
        pullDown(grid(a));
    }

    /** A pull-down, as the grid's pull gesture ends in its refresh listener. */
    @SuppressWarnings("unchecked")
    static void pullDown(PullToRefreshGridView grid) throws Exception {
        // mOnRefreshListener2 holds the two-way listener, and its pull-down callback is called
        // directly, so no header state or gesture is involved. If the screen registered only the
        // single listener, the field is null and the call throws.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<GridView>) f.get(grid)).onPullDownToRefresh(grid);
    }

    /** A pull-down of a list screen: the header shows refreshing and the screen's refresh listener runs; waits for the reply. */
    @SuppressWarnings("unchecked")
    static void pullDown(Activity screen, PullToRefreshListView list) throws Exception {
        idle(screen);
        // The header is set refreshing first, so a test can afterwards check that the screen ended
        // it.
        list.setRefreshing(false);
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(list)).onRefresh(list);
        // Waits again so the reply has been handled before returning.
        idle(screen);
    }

    /** A location fix at that spot, from the provider the app's screens ask for. */
    static void locate(Context context, double lat, double lon) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // enabledOnly is false, so a provider is named even when none is enabled.
        Location here = new Location(lm.getBestProvider(new Criteria(), false));
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed time are set, so code that checks the
        // location's age reads it as current.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        // Idling the main looper runs the location callbacks queued there before locate returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
