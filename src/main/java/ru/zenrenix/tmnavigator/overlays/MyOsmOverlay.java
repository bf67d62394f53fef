package ru.zenrenix.tmnavigator.overlays;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.interfaces.IOsmMapListener;

/**
 * Route markers of the navigator map. Taps on a marker go to the listener's item methods; a long
 * press that hits no marker goes to onLongTap with the point under the finger.
 */
public class MyOsmOverlay extends ItemizedIconOverlay<OverlayItem> {

    private IOsmMapListener osmMapListener;

    public MyOsmOverlay(ArrayList<OverlayItem> items, Drawable defaultMarker, ResourceProxy resourceProxy,
            IOsmMapListener osmMapListener) {
        // The listener also receives the marker taps, so IOsmMapListener has to serve as
        // ItemizedIconOverlay's item gesture listener.
        super(items, defaultMarker, osmMapListener, resourceProxy);
        this.osmMapListener = osmMapListener;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        // True when the press hit a marker and the item listener handled it; in that case
        // onLongTap is not called.
        if (super.onLongPress(event, mapView))
            return true;

        // Not consumed, so the other overlays still see the press.
        if (osmMapListener != null)
            osmMapListener.onLongTap((GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()));
        return false;
    }
}
