// Stand-in for osmbonuspack's InfoWindow (org.osmdroid.bonuspack.overlays), which no Maven
// repository serves. Written from the app's callers: a view inflated from a layout, placed on the
// MapView above an item's point; the subclass fills it in onOpen.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.views.MapView;

/**
 * Inflates the layout once; open has the subclass fill it, then pins it bottom-centre on the
 * item's point; close removes it.
 */
public abstract class InfoWindow {
    protected final View mView;
    protected final MapView mMapView;
    private boolean mIsOpen;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    /**
     * Shows the view with its bottom centre on the item's point, moved by the offsets in pixels.
     */
    public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
        close();
        onOpen(item);
        mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
                offsetX, offsetY));
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mMapView.removeView(mView);
            mIsOpen = false;
        }
    }

    protected abstract void onOpen(ExtendedOverlayItem item);
}
