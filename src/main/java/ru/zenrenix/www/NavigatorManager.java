package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Hands an order route to the navigator app chosen in the route settings (Preferences
 * getNavigatorApp), and writes the route files that Navitel and CityGuide read.
 */
public class NavigatorManager {

    private static final String YANDEX_NAVI_PACKAGE = "ru.yandex.yandexnavi";
    private static final String CITY_GUIDE_PACKAGE = "cityguide.probki.net";

    /**
     * The built-in navigator gets every point and shows them on its map. An outside navigator gets
     * the points that have coordinates: before the client is inside it is led to the pickup
     * point, after that to the last point through the stops. Without isShowDestination the last
     * point of the route is left out.
     */
    public static void startNavigator(Activity activity, RoutePoints route, boolean isShowDestination, Enums.OrderState state) {
        // The route is copied, so dropping the last point leaves the caller's route unchanged.
        RoutePoints points = new RoutePoints();
        if (route != null)
            points.addAll(route);
        // A one-point route keeps its point even without isShowDestination, so there is still
        // somewhere to go.
        if (!isShowDestination && points.size() > 1)
            points.remove(points.size() - 1);

        Intent intent;
        switch (Preferences.getNavigatorApp()) {
            case TMNavigator:
                intent = new Intent(activity, MapActivity.class);
                intent.setData(getMapUri(points));
                break;
            case YandexNavigator:
            case CityGuide:
            case Shturmann:
                points = getPointsWithCoords(points);
                if (points.isEmpty()) {
                    Core.showToast(R.string.no_route_order_data);
                    return;
                }
                intent = getOutsideNavigatorIntent(points, state.isInsideOrBorder());
                break;
            default:
                // Any other navigator choice opens nothing.
                return;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            // The chosen navigator is not installed.
            Core.showToast(R.string.nav_app_not_found);
        }
    }

    /**
     * Writes the route's points that have coordinates: a GPX route for Navitel when its file is
     * set, and the CityGuide file when CityGuide is the chosen navigator.
     */
    public static void exportRoute(RoutePoints route, int orderId) {
        // A null or empty route still writes the files, with no points.
        RoutePoints points = getPointsWithCoords(route);

        if (!Utils.isEmpty(Preferences.getExportNavitelFile())) {
            StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<gpx version=\"1.1\" creator=\"NavigatorManager\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                    .append("<rte><name>").append(orderId).append("</name>\n");
            for (RoutePoint p : points) {
                // Locale.US keeps a dot as the decimal separator whatever the device language;
                // five decimals are about a metre.
                gpx.append(String.format(Locale.US, "<rtept lat=\"%.5f\" lon=\"%.5f\"><name>", p.lat, p.lon))
                        .append(xmlText(p.name)).append("</name></rtept>\n");
            }
            writeFile(Preferences.getExportNavitelFile(), gpx.append("</rte>\n</gpx>\n").toString());
        }

        switch (Preferences.getNavigatorApp()) {
            case CityGuide:
                // one point a line: latitude;longitude;name
                StringBuilder text = new StringBuilder();
                for (RoutePoint p : points) {
                    text.append(String.format(Locale.US, "%.5f;%.5f;", p.lat, p.lon))
                            .append(p.name == null ? "" : p.name.replace('\n', ' ')).append("\n");
                }
                writeFile(Preferences.getExportCityGuideFile(), text.toString());
                break;
            default:
                break;
        }
    }

    /** The URI that MapActivity reads: size, then lat_i, lon_i and name_i of each point. */
    private static Uri getMapUri(RoutePoints points) {
        // Unlike the outside navigators, MapActivity gets points without coordinates too.
        Uri.Builder builder = new Uri.Builder().scheme("tmnavigator").authority("route")
                .appendQueryParameter("size", String.valueOf(points.size()));
        for (int i = 0; i < points.size(); i++) {
            RoutePoint p = points.get(i);
            builder.appendQueryParameter("lat_" + i, String.valueOf(p.lat))
                    .appendQueryParameter("lon_" + i, String.valueOf(p.lon))
                    .appendQueryParameter("name_" + i, p.name == null ? "" : p.name);
        }
        return builder.build();
    }

    private static Intent getOutsideNavigatorIntent(RoutePoints points, boolean toDestination) {
        // For points A, B, C: before the client is inside, the target is A. After that it is C,
        // with B passed as via point 0.
        RoutePoint target = toDestination ? points.get(points.size() - 1) : points.get(0);
        Intent intent;
        switch (Preferences.getNavigatorApp()) {
            case YandexNavigator:
                // No starting point: the navigator starts from where the car is.
                Uri.Builder builder = Uri.parse("yandexnavi://build_route_on_map").buildUpon()
                        .appendQueryParameter("lat_to", String.valueOf(target.lat))
                        .appendQueryParameter("lon_to", String.valueOf(target.lon));
                // Via points are the ones between the first and the last, numbered from 0. A route
                // of two points has none.
                for (int i = 1; toDestination && i < points.size() - 1; i++) {
                    builder.appendQueryParameter("lat_via_" + (i - 1), String.valueOf(points.get(i).lat))
                            .appendQueryParameter("lon_via_" + (i - 1), String.valueOf(points.get(i).lon));
                }
                intent = new Intent(Intent.ACTION_VIEW, builder.build());
                intent.setPackage(YANDEX_NAVI_PACKAGE);
                break;
            case CityGuide:
                intent = getGeoIntent(target);
                intent.setPackage(CITY_GUIDE_PACKAGE);
                break;
            default:
                // Shturmann is reached through the system's choice of map apps.
                intent = getGeoIntent(target);
                break;
        }
        return intent;
    }

    private static Intent getGeoIntent(RoutePoint target) {
        String coords = String.format(Locale.US, "%.5f,%.5f", target.lat, target.lon);
        // The coordinates are repeated in q so the map app places a marker there, with the name in
        // brackets as its label.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords + "?q="
                + Uri.encode(coords + (Utils.isEmpty(target.name) ? "" : "(" + target.name + ")"))));
    }

    private static RoutePoints getPointsWithCoords(RoutePoints route) {
        RoutePoints result = new RoutePoints();
        if (route != null) {
            for (RoutePoint p : route) {
                if (p != null && !p.isEmptyCoords())
                    result.add(p);
            }
        }
        return result;
    }

    private static String xmlText(String text) {
        // & is replaced first, so the &lt; and &gt; added after it are not escaped a second time.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void writeFile(String path, String text) {
        File file = new File(path);
        // The result of mkdirs is not checked; if the folder is missing, opening the file fails
        // and is logged.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            // Write errors are only logged; the caller learns nothing of them.
            Logger.error(e);
        }
    }
}
