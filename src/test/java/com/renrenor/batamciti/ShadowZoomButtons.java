/*
 * Keeps all of Robolectric's ShadowZoomButtonsController and only replaces the zoom-in and
 * zoom-out enabled setters with empty methods.
 */
package com.renrenor.batamciti;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow of ZoomButtonsController builds no controls, so osmdroid's MapView
 * (setBuiltInZoomControls, setZoom) fails on them; here the buttons' enabled states are no-ops.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    /**
     * The flag is dropped, so a test cannot read the enabled state back.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
