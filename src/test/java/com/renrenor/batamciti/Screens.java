package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** What the travel-guide tests do on the screens: open them as the app does, read grids, menus, pull-down. */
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
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Opens the screen that the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** A menu item with that title, as the action bar hands it to onOptionsItemSelected once the screen is idle. */
    static MenuItem item(Activity a, String title) {
        idle(a);
        return new ActionMenuItem(a, 0, 0, 0, 0, title);
    }

    static PullToRefreshGridView grid(Activity a) {
        PullToRefreshGridView g = (PullToRefreshGridView) a.findViewById(R.id.gridPlace);
        return g != null ? g : (PullToRefreshGridView) a.findViewById(R.id.gridNews);
    }

    static int count(Activity a) {
        GridView g = grid(a).getRefreshableView();
        return g.getAdapter() == null ? 0 : g.getAdapter().getCount();
    }

    static Object at(Activity a, int position) {
        return grid(a).getRefreshableView().getAdapter().getItem(position);
    }

    static void click(Activity a, int position) {
        grid(a).getRefreshableView().performItemClick(null, position, position);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A private field of a screen (its search view, its loaded options, its loading flag). */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until a list screen has no request in flight (its own loading flag), as before a user's next touch. */
    static void idle(Activity a) {
        for (Field f : a.getClass().getDeclaredFields())
            if (f.getName().equals("_mLoading")) TestSupport.await(() -> !(Boolean) field(a, "_mLoading"));
    }

    /** Pulls the grid down: the refresh listener that the screen registered. */
    @SuppressWarnings("unchecked")
    static void pullDown(Activity a) throws Exception {
        idle(a);
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<GridView>) f.get(grid(a))).onPullDownToRefresh(grid(a));
    }
}
