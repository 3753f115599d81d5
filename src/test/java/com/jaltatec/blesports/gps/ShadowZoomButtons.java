package com.jaltatec.blesports.gps;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController shadow builds no zoom controls, so the enable calls that
 * osmdroid's MapView makes on every zoom or tile-source change would hit a null; here they do
 * nothing. Use with @Config(shadows = ShadowZoomButtons.class) on tests that show an osmdroid map.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
