// Stand-in for osmbonuspack's ExtendedOverlayItem (org.osmdroid.bonuspack.overlays), which no
// Maven repository serves. Written from the app's callers: an osmdroid OverlayItem (marker and
// hotspot come from it) that also carries an object of the app's for the info window.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {
    private Object relatedObject;

    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }
}
