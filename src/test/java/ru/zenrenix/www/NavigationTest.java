/*
 * Checks the built-in osmdroid map and the outside navigators chosen by the routeApp setting.
 * Before each test it grants location permission and runs TMService and MainAct. GPS fixes are fed
 * through Robolectric's location manager, the screens the app asks for are built from the recorded
 * intents by started, and the map moves on only when frame draws the window. Routing and dispatch
 * servers run only in the tests that need them and are stopped in finally blocks. The current
 * order lives in statics of Orders, so noOrder clears it around each test.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import dispatch.DispatchServer;
import routing.RoutingServer;
import ru.zenrenix.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.tmnavigator.routing.RoutePath;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.OrderViewAct;

/**
 * The built-in map (osmdroid) and the navigator apps of the route settings: the menu's map at my
 * position, an order's points on it and a way from the routing service's stand-in, Yandex
 * Navigator's intent, the CityGuide export from the dispatch stand-in's route; the rules of the
 * route handed out and of the export files.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * My position in degrees, matched against the map's centre within 1e-4 and against the
     * location overlay within 1e-6.
     */
    private static final double MY_LAT = 55.7500, MY_LON = 37.6215;

    /**
     * Export files go under a folder JUnit creates and deletes for each test.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Before
    public void startApp() {
        // Granted before TMService is created, so the service may listen for location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TestHost.startApp();
        // the service of this run, whose GPS listens to this run's location manager
        Robolectric.buildService(TMService.class).create();
        Robolectric.buildActivity(MainAct.class).setup();
        // Requests made while MainAct starts are dropped, so started sees only what each test
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // noOrder is also the @After method; calling it here clears any order left in the statics
        // before the test begins.
        noOrder();
    }

    /** No current order before and after each test (Orders keeps it in a static). */
    @After
    public void noOrder() {
        Orders.setCurrentOrder(null);
        Orders.setCurrentOrderState(Enums.OrderState.None);
    }

    private static void useNavigator(String app) {
        // routeApp names the navigator that route requests go to; commit writes it at once.
        Preferences.getPreferences().edit().putString("routeApp", app).commit();
    }

    /** The GPS receiver reports the position. */
    private static void fix(double lat, double lon) {
        // The fix comes from the GPS provider with 5 m accuracy and the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners on the application's location manager,
        // which is why TMService is created first.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /**
     * MapPoint carries float coordinates, hence values such as 55.7485f in the route.
     */
    private static TMDriverClasses.MapPoint point(float lat, float lon) {
        TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    /** Order 5001 is the driver's, accepted, and its route came (as Network hands message 39 on). */
    private static void acceptedOrderWithRoute() {
        // Only the id and the two addresses are set; the addresses become the titles of the map's
        // markers.
        OrderListItem order = new OrderListItem();
        order.id = 5001;
        order.sourceAddress = "ул. Ленина, 1";
        order.destAddress = "Аэропорт";
        Orders.setCurrentOrder(order);
        Orders.setCurrentOrderState(Enums.OrderState.Accepted);
        // Two points, pickup then destination, the order in which markers and exports list them.
        Orders.setRoute(new TMDriverClasses.MapPoint[] {point(55.7485f, 37.6230f), point(55.4100f, 37.9000f)});
    }

    /** A tap on the button, long after the last one (ImgButton takes no second tap within 500 ms). */
    private static void tap(View button) {
        // Resetting lastClickTime and idling one second both keep the throttle from swallowing the
        // tap.
        ReflectionHelpers.setStaticField(ImgButton.class, "lastClickTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.performClick();
    }

    /** The screen the app asked Android for, created by the host. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Class<T> cls) {
        // Takes a pending start request and fails unless it is for cls; the intent's extras and
        // data reach the built screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Depth-first search from v for a TextView whose text equals text exactly, returning the first
     * match or null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static MapView mapView(MapActivity map) {
        // The map widget is the first child of the R.id.map container, not the container itself.
        return (MapView) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(0);
    }

    /**
     * The first overlay of that class, or null while the map has none; the tests poll on that
     * null.
     */
    private static <T extends Overlay> T overlay(MapView view, Class<T> cls) {
        for (Overlay o : view.getOverlays())
            if (cls.isInstance(o))
                return cls.cast(o);
        return null;
    }

    /** Android draws a frame: the map's animation moves on. */
    private static void frame(Activity activity) {
        // Draws the decor view into a bitmap of its own size, which runs the map's drawing and so
        // moves its animation on.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theMenusNavigationOpensTheMapCentredOnMyPosition() throws Exception {
        useNavigator("TMNavigator");
        Preferences.getPreferences().edit().putString("login", "102").commit();
        fix(MY_LAT, MY_LON);
        ParkListAct parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
        // The more button opens the menu; the navigation entry is found by its text, and its
        // parent takes the click.
        parks.findViewById(R.id.moreBtn).performClick();
        ((View) withText(parks.getWindow().getDecorView(), Core.getString(R.string.menu_navigation)).getParent()).performClick();

        MapActivity map = started(MapActivity.class);
        MapView view = mapView(map);
        // Each poll draws a frame so the map's animation can reach my position; the centre must
        // come within 1e-4 degrees of the fix.
        assertTrue(TestHost.waitFor(() -> {
            frame(map);
            return Math.abs(view.getMapCenter().getLatitude() - MY_LAT) < 1e-4
                    && Math.abs(view.getMapCenter().getLongitude() - MY_LON) < 1e-4;
        }, 5000));
        // The location overlay holds the fix itself, checked more tightly, to 1e-6.
        assertEquals(MY_LAT, overlay(view, MyLocationNewOverlay.class).getMyLocation().getLatitude(), 1e-6);
    }

    @Test
    public void anOrdersRouteShowsItsPointsAndALongPressOnOneDrawsTheRoutingServicesWay() throws Exception {
        // The routing server listens on the port of the app's route_server_url, so the app's
        // requests reach it unchanged.
        RoutingServer routing = new RoutingServer(Uri.parse(Core.getString(R.string.route_server_url)).getPort(),
                "stubs/routing/places.txt");
        routing.start();
        try {
            useNavigator("TMNavigator");
            fix(MY_LAT, MY_LON);
            acceptedOrderWithRoute();
            Orders.showOrderViewAct(Core.getMainActivity(), Enums.OrderViewActEnum.CurrentOrder);
            // With the built-in map chosen, the route button of the current order's screen asks
            // for MapActivity.
            tap(started(OrderViewAct.class).findViewById(R.id.routeButton));

            MapActivity map = started(MapActivity.class);
            MapView view = mapView(map);
            MyOsmOverlay points = overlay(view, MyOsmOverlay.class);
            // Two markers, titled with the order's addresses in route order.
            assertEquals(2, points.size());
            assertEquals("ул. Ленина, 1", points.getItem(0).getTitle());
            assertEquals("Аэропорт", points.getItem(1).getTitle());

            // the finger on the pickup's marker, drawn above its point
            frame(map);
            // The pickup marker's pixel position; the press lands 10 px above it, where the marker
            // is drawn.
            Point at = view.getProjection().toPixels(points.getItem(0).getPoint(), null);
            // The long press goes straight to the overlay, which asks the routing server for a
            // way; RoutePath appears once the answer is drawn.
            points.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0), view);
            assertTrue(TestHost.waitFor(() -> overlay(view, RoutePath.class) != null, 5000));
            List<String> asked = routing.log();
            // Exactly one request, for the route's 2 points.
            assertEquals(1, asked.size());
            assertTrue(asked.get(0), asked.get(0).startsWith("route 2 points"));
            // The log line ends in its count of shape points, and replaceAll keeps only that
            // number; for "route 2 points ... 57 shape points" it leaves 57, which must equal the
            // points of the drawn path.
            String shape = asked.get(0).replaceAll(".* (\\d+) shape points", "$1");
            assertEquals(Integer.parseInt(shape), overlay(view, RoutePath.class).getNumberOfPoints());
        } finally {
            // Stopped in finally so the port is freed even when an assert fails.
            routing.stop();
        }
    }

    @Test
    public void yandexNavigatorIsSentToThePickupBeforeTheClientIsIn() {
        useNavigator("YandexNavigator");
        acceptedOrderWithRoute();
        Orders.showOrderViewAct(Core.getMainActivity(), Enums.OrderViewActEnum.CurrentOrder);
        // With an outside navigator chosen, the route button sends an intent to its package
        // instead of opening the map.
        tap(started(OrderViewAct.class).findViewById(R.id.routeButton));

        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ru.yandex.yandexnavi", out.getPackage());
        // Before the client is in, in state Accepted, the target is the pickup; 37.6230f comes out
        // as 37.623.
        assertEquals("55.7485", out.getData().getQueryParameter("lat_to"));
        assertEquals("37.623", out.getData().getQueryParameter("lon_to"));
    }

    @Test
    public void theCityGuideFileIsWrittenWhenTheDispatchServerSendsTheOrdersRoute() throws Exception {
        // The export path is set in the preferences; nothing is written there until the route
        // arrives.
        File export = new File(files.getRoot(), "route.txt");
        useNavigator("CityGuide");
        Preferences.getPreferences().edit().putString("exportCityGuideFile", export.getPath()).commit();
        // This test runs its own server and logs in as driver 102 with car 55.
        DispatchServer server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
        try {
            Preferences.getPreferences().edit().putString("address", "127.0.0.1")
                    .putString("port", String.valueOf(server.getPort())).putString("login", "102")
                    .putString("carid", "55").commit();
            Preferences.setPassword("2222");
            // Core.connect opens the connection directly, without building MainAct again.
            Core.connect();
            assertTrue(TestHost.waitFor(Core::getSuccessAuth, 15000));
            // offer gives order 5001 to driver 102; the wait lasts until the app holds it as the
            // current order, so the route command below has an order to go with.
            server.command("offer 102 5001");
            assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == 5001, 5000));
            server.command("route 5001");
            // A file longer than zero bytes shows the export has been written.
            assertTrue(TestHost.waitFor(() -> export.length() > 0, 5000));
            // Each line is lat;lon;name, the coordinates with five decimals.
            assertEquals(List.of("55.74850;37.62300;ул. Ленина, 1", "55.41000;37.90000;Аэропорт"),
                    Files.readAllLines(export.toPath()));
        } finally {
            server.stop();
        }
    }

    private static RoutePoints route(RoutePoint... points) {
        // The points keep the order given.
        return new RoutePoints(List.of(points));
    }

    @Test
    public void theBuiltInMapGetsEveryPointAndAnOutsideNavigatorTheTargetOfTheOrdersState() {
        // A plain Activity is enough to start navigators from; its shadow records the intents.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RoutePoint pickup = new RoutePoint(55.7485, 37.6230, "ул. Ленина, 1");
        // Coordinates 0,0 mark a point with no location; each navigator deals with it differently
        // below.
        RoutePoint unknown = new RoutePoint(0, 0, "?");
        RoutePoint stop = new RoutePoint(55.7560, 37.6300, "Вокзальная пл., 3");
        RoutePoint dest = new RoutePoint(55.4100, 37.9000, "Аэропорт");

        // the map: every point, in its URI, whatever point the caller names
        useNavigator("TMNavigator");
        // Index 0 is passed, yet the map's URI carries all three points, the unknown one too,
        // numbered from 0: name_1 is "?", and lat_2 is the destination's 55.41.
        Core.startNavigator(screen, 0, route(pickup, unknown, dest));
        Uri map = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("3", map.getQueryParameter("size"));
        assertEquals("?", map.getQueryParameter("name_1"));
        assertEquals("Аэропорт", map.getQueryParameter("name_2"));
        assertEquals("55.41", map.getQueryParameter("lat_2"));

        // Yandex: before the client is in, the pickup; once he is in, the destination through the stops
        useNavigator("YandexNavigator");
        // In state Accepted the pickup is the target even though the unknown point comes first.
        NavigatorManager.startNavigator(screen, route(unknown, pickup, stop, dest), true, Enums.OrderState.Accepted);
        assertEquals("55.7485", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("lat_to"));
        // In state Inside the target is the destination, 55.41, and the stop becomes via 0; the
        // unknown point gives no via, so lat_via_1 is absent.
        NavigatorManager.startNavigator(screen, route(pickup, unknown, stop, dest), true, Enums.OrderState.Inside);
        Uri inside = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("55.41", inside.getQueryParameter("lat_to"));
        assertEquals("55.756", inside.getQueryParameter("lat_via_0"));
        assertNull(inside.getQueryParameter("lat_via_1"));
        // a hidden destination is left out: the last stop is the target
        NavigatorManager.startNavigator(screen, route(pickup, stop, dest), false, Enums.OrderState.Inside);
        assertEquals("55.756", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("lat_to"));
        // the point the caller names, for an outside navigator
        Core.startNavigator(screen, 1, route(pickup, stop, dest));
        assertEquals("55.756", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("lat_to"));
        // no point with coordinates: nothing goes out, the driver is told
        NavigatorManager.startNavigator(screen, route(unknown), true, Enums.OrderState.Inside);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(Core.getString(R.string.no_route_order_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theExportFilesHoldThePointsWithCoordinates() throws Exception {
        // The navitel folder does not exist yet; the export has to create it for the file to be
        // read below.
        File navitel = new File(files.getRoot(), "navitel/route.gpx");
        File cityGuide = new File(files.getRoot(), "route.txt");
        useNavigator("CityGuide");
        Preferences.getPreferences().edit().putString("exportNavitelFile", navitel.getPath())
                .putString("exportCityGuideFile", cityGuide.getPath()).commit();

        // One call writes both files; the point with latitude 0 is left out of both, and the last
        // name holds angle brackets and a newline.
        NavigatorManager.exportRoute(route(new RoutePoint(55.7485, 37.6230, "ул. Ленина, 1"),
                new RoutePoint(0, 37.6, "?"), new RoutePoint(55.41, 37.9, "Аэропорт <A>\nвход 2")), 5001);

        // The text file turns the newline into a space and keeps < and > as they are.
        assertEquals(List.of("55.74850;37.62300;ул. Ленина, 1", "55.41000;37.90000;Аэропорт <A> вход 2"),
                Files.readAllLines(cityGuide.toPath()));
        String gpx = Files.readString(navitel.toPath());
        // The GPX route is named by order id 5001 with coordinates to five decimals; in the name,
        // < and > become entities while the newline stays.
        assertTrue(gpx, gpx.contains("<rte><name>5001</name>\n"
                + "<rtept lat=\"55.74850\" lon=\"37.62300\"><name>ул. Ленина, 1</name></rtept>\n"
                + "<rtept lat=\"55.41000\" lon=\"37.90000\"><name>Аэропорт &lt;A&gt;\nвход 2</name></rtept>\n</rte>"));
    }
}
