package ru.zenrenix.www.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.RoutePoint;

/**
 * Requests to the routing and geocoding server (R.string.route_server_url): a route through the
 * points of an order, and the address at a point. The requests run on their own threads.
 */
public class ApiWrapper {

    /**
     * Both the connect and the read timeout of each request, in ms.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface IRouteReceiver {
        /** The route's line and its driving time in seconds; called on the request's thread. */
        void success(ArrayList<IGeoPoint> route, int totalTime);

        void failed();
    }

    public interface IAddressListener {
        /** Called on the main thread, and only when an address was found. */
        void onResult(String address);
    }

    public static void getMapQuestRoute(final Context context, final ArrayList<RoutePoint> route, final IRouteReceiver routeReceiver) {
        // Network work cannot run on the main thread. Both success and failed are called on this
        // thread, so a receiver that touches views posts to the main thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = requestRoute(context, route);
                    routeReceiver.success(getShapePoints(result), result.getInt("time"));
                } catch (Exception e) {
                    Logger.error(e);
                    routeReceiver.failed();
                }
            }
        }).start();
    }

    /**
     * The address at the point (street and house). Nothing is reported when the request fails or
     * the server knows no address there.
     */
    public static void reverseGeocode(final Context context, final GeoPoint geoPoint, final IAddressListener addressListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = get(context.getString(R.string.route_server_url) + "/geocoding/v1/reverse?location="
                            + coords(geoPoint.getLatitude(), geoPoint.getLongitude()));
                    // Only the first location of the first result is used; an empty results array
                    // throws here, which is logged and reports nothing.
                    JSONArray locations = answer.getJSONArray("results").getJSONObject(0).getJSONArray("locations");
                    final String address = locations.length() > 0 ? locations.getJSONObject(0).optString("street") : "";
                    if (!Utils.isEmpty(address)) {
                        // The listener is called on the main thread so it can update views
                        // directly.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                addressListener.onResult(address);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }).start();
    }

    /**
     * Asks for the route from the first point through the others, in their order, and returns the
     * server's route object. Blocks; throws when the request or the server fails.
     */
    public static JSONObject requestRoute(Context context, ArrayList<RoutePoint> route) throws IOException, JSONException {
        StringBuilder url = new StringBuilder(context.getString(R.string.route_server_url))
                .append("/directions/v2/route?unit=k&fullShape=true");
        for (int i = 0; i < route.size(); i++) {
            // The first point is the start (from), each later one a further stop (to), in list
            // order; with a single point only from is sent.
            url.append(i == 0 ? "&from=" : "&to=").append(coords(route.get(i).lat, route.get(i).lon));
        }
        return get(url.toString()).getJSONObject("route");
    }

    /** The route's line: its shape points, given as latitude, longitude pairs. */
    public static ArrayList<IGeoPoint> getShapePoints(JSONObject route) throws JSONException {
        JSONArray shape = route.getJSONObject("shape").getJSONArray("shapePoints");
        ArrayList<IGeoPoint> result = new ArrayList<IGeoPoint>();
        // i + 1 < length stops before an odd trailing value, so a broken pair is dropped: [55.75,
        // 37.61, 55.76, 37.62] gives two points.
        for (int i = 0; i + 1 < shape.length(); i += 2) {
            result.add(new GeoPoint(shape.getDouble(i), shape.getDouble(i + 1)));
        }
        return result;
    }

    private static String coords(double lat, double lon) {
        // Locale.US keeps the decimal point a dot whatever the device's locale; 6 decimals are
        // about 0.1 m of latitude.
        return String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }

    /** GETs the URL and returns its JSON answer; an answer whose info.statuscode is not 0 throws. */
    private static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Error statuses (400 and up) keep their body in the error stream, which can be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            if (in != null)
                in.close();

            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            JSONObject info = answer.optJSONObject("info");
            // A missing info object counts as success; a non-zero statuscode throws with the
            // server's messages before the HTTP status is looked at.
            if (info != null && info.optInt("statuscode") != 0)
                throw new IOException("route server: " + info.optInt("statuscode") + " " + info.optJSONArray("messages"));
            if (code >= 400)
                throw new IOException("route server: HTTP " + code);
            return answer;
        } finally {
            // Runs in every case, including the throws above.
            connection.disconnect();
        }
    }
}
