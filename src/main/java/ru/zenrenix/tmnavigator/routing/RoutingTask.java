/*
 * Builds a route path off the UI thread and, once done, adds it to the map as an overlay.
 * doInBackground fills the RoutePath from the first point list and returns the map view given to
 * the constructor. onPostExecute checks the shared failed flag, then adds the overlay, redraws the
 * map and broadcasts routecomplete. An exception instead broadcasts routefailed and skips all of
 * the overlay work.
 */
package ru.zenrenix.tmnavigator.routing;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class RoutingTask extends AsyncTask<ArrayList<RoutePoint>, Void, MapView> {
    private RoutePath mRoutePath;
    private MapView mMapView;
    private boolean failed = false;

    public RoutingTask(RoutePath routePath, MapView mapview){
        mRoutePath = routePath;
        mMapView = mapview;
    }

    @Override
    protected MapView doInBackground(ArrayList<RoutePoint>... route) {
        try {
            mRoutePath.showDirections(route[0]);
        } catch (Exception e) {
            Logger.error(e);
            // Set on the worker thread and read in onPostExecute, so the failure broadcast here is
            // the only outcome of a failed run.
            failed = true;
            // The failure broadcast is skipped when Core has no main context.
            if(Core.getMainContext() != null)
                Core.getMainContext().sendBroadcast(new Intent("ru.zenrenix.www.broadcast.routefailed"));
        }

        if (this.isCancelled()) {
            Core.showToast(R.string.nav_warn_quest_cancel);
        }

        return mMapView;
    }

    @Override
    protected void onPostExecute(MapView mapView) {
        if(failed) return;

        // mapView is the one passed to the constructor, so null here means the task was built
        // without a map.
        if (mapView == null) {
            Core.showToast(R.string.nav_str_save_route);
        } else {
            if (isCancelled()) {
                Core.showToast(R.string.nav_warn_quest_cancel);
            } else {
                // The RoutePath itself is the overlay; invalidate redraws the map with it before
                // listeners hear that the route is complete.
                mapView.getOverlays().add(mRoutePath);
                mapView.invalidate();
                Core.getMainContext().sendBroadcast(new Intent("ru.zenrenix.www.broadcast.routecomplete"));
            }
        }
    }
}
