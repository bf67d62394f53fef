package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Taps on the navigator map: on its route markers (the item gestures) and a long press on the
 * map away from them.
 */
public interface IOsmMapListener extends ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    /**
     * Only for presses that hit no marker; marker taps come through the inherited item gestures.
     */
    void onLongTap(GeoPoint geoPoint);
}
