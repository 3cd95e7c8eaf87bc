// Stand-in for osmbonuspack's ItemizedOverlayWithBubble (org.osmdroid.bonuspack.overlays), which
// no Maven repository serves. Written from the app's callers on osmdroid's ItemizedIconOverlay,
// which draws the items' markers (osmdroid's default marker for items without one); a tap on a
// marker opens the info window above it, a tap elsewhere on the map closes it.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Item taps are handled by onSingleTapUpHelper, which opens the shared bubble just above the
 * marker (half-height up for centre hotspots); a tap missing every item closes it, as does
 * clearing the items.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {
    private final InfoWindow mBubble;

    public ItemizedOverlayWithBubble(Context context, List<Item> items, MapView mapView, final InfoWindow bubble) {
        super(context, items, new OnItemGestureListener<Item>() {
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            public boolean onItemLongPress(int index, Item item) {
                return false;
            }
        });
        mBubble = bubble;
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        Drawable marker = item.getMarker(0);
        if (marker == null) marker = mDefaultMarker;
        int height = marker == null ? 0 : marker.getIntrinsicHeight();
        // The bubble's bottom sits on the marker's top edge.
        if (item.getMarkerHotspot() == OverlayItem.HotspotPlace.CENTER) height /= 2;
        mBubble.open(item, 0, -height);
        mapView.invalidate();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        boolean hit = super.onSingleTapConfirmed(event, mapView);
        if (!hit) mBubble.close();
        return hit;
    }

    @Override
    public void removeAllItems(boolean withPopulate) {
        super.removeAllItems(withPopulate);
        mBubble.close();
    }
}
