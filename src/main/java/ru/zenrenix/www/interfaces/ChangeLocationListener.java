package ru.zenrenix.www.interfaces;

import android.location.Location;

/**
 * Receives what a location source reports.
 */
public interface ChangeLocationListener {
    /** A new fix; null when the location is lost. fromMap is false for fixes only the map wants. */
    void onLocationChanged(Location location, boolean fromMap);

    /**
     * Reported apart from fixes, so a count can arrive with no new location.
     */
    void onChangedSatellitesCount(int count);

    /** The source could not connect; needUpdateService when its service must be installed or updated. */
    void onConnectionFailed(boolean needUpdateService);
}
