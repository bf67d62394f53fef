package ru.zenrenix.tmnavigator.routing;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.utils.ApiWrapper;

/**
 * The line of a route on the navigator map.
 */
public class RoutePath extends PathOverlay {

    private static final int ROUTE_COLOR = Color.argb(180, 0, 90, 255);
    private static final float ROUTE_WIDTH = 6;

    private Context context;

    /** A color of 0 draws the line in the route colour. */
    public RoutePath(int color, Context context) {
        super(color != 0 ? color : ROUTE_COLOR, context);
        this.context = context;
        getPaint().setStrokeWidth(ROUTE_WIDTH * context.getResources().getDisplayMetrics().density);
    }

    public void setPoints(ArrayList<IGeoPoint> points) {
        clearPath();
        addPoints(points);
    }

    /**
     * Asks the routing server for the route through the points and takes its line on the UI
     * thread, where the map draws it. Blocks until the answer comes, so it runs off the UI thread;
     * a failed request throws.
     */
    public void showDirections(ArrayList<RoutePoint> route) throws Exception {
        final ArrayList<IGeoPoint> points = ApiWrapper.getShapePoints(ApiWrapper.requestRoute(context, route));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setPoints(points);
            }
        });
    }
}
