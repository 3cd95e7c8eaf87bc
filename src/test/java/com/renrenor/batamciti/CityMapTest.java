/*
 * Checks the city map against the stub server. A marker appears for each place with coordinates
 * once all pages load. Tapping a marker opens its bubble, and clicking the bubble starts the place
 * screen. Refresh clears and reloads the markers, a location fix turns on the location overlay,
 * and recreation keeps both the position and the map centre. A second test shrinks the stub's page
 * size to see the loading flag stay on between pages; overlay finds a map layer by its class.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.TextView;

import com.renrenor.batamciti.model.PlaceShortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J13 the city map: a marker for each place with coordinates, the bubble of the tapped one, refresh, "my location". */
@RunWith(RobolectricTestRunner.class)
public class CityMapTest {
    /**
     * Number of markers expected from the stub's data, since only places with coordinates get one.
     */
    static final int PLACES_WITH_COORDINATES = 27;

    @Test
    public void markersForAllPlacesABubbleForTheTappedOneAndMyLocation() {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(Screens.item(main, "map"));
        // The map activity is built from the intent MainActivity started, so it gets that intent's
        // extras.
        ActivityController<CityMapActivity> ctl = Robolectric.buildActivity(CityMapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CityMapActivity map = ctl.get();
        MapView view = (MapView) map.findViewById(R.id.mapview);
        ItemizedOverlayWithBubble<ExtendedOverlayItem> markers = overlay(view, ItemizedOverlayWithBubble.class);
        TestSupport.await(() -> markers.size() == PLACES_WITH_COORDINATES);

        ExtendedOverlayItem item = markers.getItem(5);
        // drawn once, as the screen shows it (the markers get their bounds), then tapped on the marker's spot
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // toPixels gives map-wide pixel coordinates. Subtracting the map pixel of the view's
        // top-left corner turns them into view coordinates for the tap event.
        Point at = view.getProjection().toPixels(item.getPoint(), null), origin = view.getProjection().fromMapPixels(0, 0, null);
        at.offset(-origin.x, -origin.y);
        // The tap returns true only when it hit a marker, and then opens that item's bubble.
        assertTrue(markers.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0), view));
        PlaceShortModel place = (PlaceShortModel) item.getRelatedObject();
        TextView title = (TextView) view.findViewById(R.id.bubble_title);
        assertEquals(place.getName(), title.getText().toString());
        // The bubble is a child of the MapView, so the child holding this title is the one
        // clicked.
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i).findViewById(R.id.bubble_title) == title) view.getChildAt(i).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(place.getName(), SalePages.name(open.getParcelableExtra("shortdata")));

        // Refresh empties the overlay at once, then reloads every marker.
        map.onOptionsItemSelected(Screens.item(map, "refresh"));
        assertEquals(0, markers.size());
        TestSupport.await(() -> markers.size() == PLACES_WITH_COORDINATES);

        // A simulated fix at these coordinates enables the location overlay there.
        Screens.locate(map, 1.1289, 104.0541);
        DirectedLocationOverlay me = overlay(view, DirectedLocationOverlay.class);
        assertTrue(me.isEnabled());
        assertEquals(1.1289, me.getLocation().getLatitude(), 1e-4);

        // turned, the screen keeps the position and the map its centre
        MapView again = (MapView) ctl.recreate().get().findViewById(R.id.mapview);
        assertEquals(1.1289, ((DirectedLocationOverlay) overlay(again, DirectedLocationOverlay.class)).getLocation().getLatitude(), 1e-4);
        assertEquals(1.1454, again.getMapCenter().getLatitude(), 1e-4);
    }

    /** While the pages are still coming, the next page's request keeps the loading flag (and the spinner) on. */
    @Test
    public void theNextPagesRequestKeepsTheLoadingFlag() throws Exception {
        TestSupport.server();
        TestSupport.currencySgd(RuntimeEnvironment.getApplication());
        // Pages of two force many requests, so markers arrive before loading ends; the finally
        // block resets the page size so later tests are unaffected.
        StubServer.pageSize(2);
        try {
            CityMapActivity map = Robolectric.buildActivity(CityMapActivity.class).setup().get();
            ItemizedOverlayWithBubble<ExtendedOverlayItem> markers = overlay((MapView) map.findViewById(R.id.mapview), ItemizedOverlayWithBubble.class);
            TestSupport.await(() -> markers.size() > 0);
            // Read by reflection: the flag is still true after the first page arrived.
            assertTrue((Boolean) Screens.field(map, "_mLoading"));
            // Once the activity is idle every page has loaded, giving the full marker count.
            Screens.idle(map);
            assertEquals(PLACES_WITH_COORDINATES, markers.size());
        } finally {
            StubServer.pageSize(0);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T overlay(MapView view, Class<?> kind) {
        for (Overlay o : view.getOverlays()) if (kind.isInstance(o)) return (T) o;
        throw new AssertionError(kind.getSimpleName());
    }
}
