package ru.zenrenix.www;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host part for the map (osmdroid's MapView): Robolectric's own shadow builds the zoom controller
 * without its buttons, so the calls that enable or show them do nothing here (robolectric.properties).
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    /**
     * Each override replaces the real method with an empty body. osmdroid can then call it on a
     * controller that has no buttons.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
