/*
 * Drives the app end to end on Robolectric against an in-process DispatchServer. Each test logs
 * in, steers the app's screens by tapping views found by their text, and feeds GPS fixes while
 * advancing the main looper's clock. The helpers share static state: the server, the latitude
 * offset and the login count. Tests therefore build on the clock and position left by earlier
 * ones. pass and passUntil advance simulated time and sleep briefly so the connection's own thread
 * can answer. screen and opened turn the app's started-activity intents into live activities,
 * since Robolectric does not launch them by itself.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.BorderMenuActivity;
import ru.zenrenix.www.ui.DeviceListActivity;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.TaximeterAct;
import ru.zenrenix.www.utils.OrderStorage;

/**
 * Trips against the dispatch stand-in, whose tariff 1 is a script for the app's VM: 50 to start,
 * 20 a km, 5 a minute waited. Core is instrumented so that the phone's clock is the main looper's:
 * minutes of a trip pass in moments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.zenrenix.www.Core")
public class TaximeterTest {
    /**
     * Shared by all tests; two tests replace it, and each must leave a running server here, since
     * later tests read its port and log.
     */
    private static DispatchServer server;
    /**
     * Degrees north of 55.75, added to by drive and never reset, so each fix of each test lies
     * further north than the fixes before it.
     */
    private static double lat;
    /**
     * Logins so far; each login idles the clock one hour more than the previous login did.
     */
    private static int logins;
    /**
     * Controller of the taximeter opened by startBorderTrip, kept so that a test can pause and
     * stop it as Android would.
     */
    private static ActivityController<TaximeterAct> taximeterScreen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; login reads its port through getPort and writes it into the
        // app's preferences.
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aBorderTripFromTheMenuFollowsTheScriptAndEndsWithItsSum() throws Exception {
        TaximeterAct taximeter = startBorderTrip();
        TaximeterData td = Core.getTaximeterData();
        // 2 km in 300 s gives 30 fixes 10 s apart at 2000 / 300 = 6.67 m/s; the sum is then 50 +
        // 20 × 2 = 90.
        drive(2.0, 300);
        assertEquals(2.0, td.getTripDistance(), 0.03);
        assertEquals(300, td.getTripTimeSec(), 2);
        assertEquals(50 + 20 * td.getTripDistance(), td.getSum(), 0.01);

        // a minute of stoppage costs 5; a paused taximeter counts nothing
        float driven = td.getSum();
        ((ImgButton) taximeter.findViewById(R.id.stoppingBtn)).doLongClick();
        // Between the two long clicks of the stopping button, 60 s of waiting pass, which the
        // script bills as one minute at 5.
        pass(60);
        ((ImgButton) taximeter.findViewById(R.id.stoppingBtn)).doLongClick();
        assertEquals(driven + 5, td.getSum(), 0.01);
        tap(taximeter, "Pause");
        int time = td.getTripTimeSec();
        // Once paused, another 60 s must change neither the sum nor the trip time.
        pass(60);
        assertEquals(driven + 5, td.getSum(), 0.01);
        assertEquals(time, td.getTripTimeSec());

        ((ImgButton) taximeter.findViewById(R.id.calcBtn)).doLongClick();
        BillAct bill = opened(BillAct.class);
        String texts = texts(bill.getWindow().getDecorView());
        // The bill's texts in view order, each ended by '|' as texts writes them; for 2.0 km the
        // rows read "2.00" and "40.00".
        String km = String.format("%.2f", td.getTripDistance());
        assertTrue(texts, texts.contains("|Посадка|50.00|Путь, км|" + km + "|" + String.format("%.2f", 20 * td.getTripDistance())
                + "|Ожидание, мин|1.0|5.00|" + td.getSumStr() + "|"));
        float sum = td.getSum();
        bill.findViewById(R.id.goodTermBtn).performClick();
        // The server's log is polled in real time for the trip's end, carrying the exact float sum
        // that the bill showed.
        assertTrue(TestHost.waitFor(() -> server.log().toString().contains("TRIP_END border sum=" + sum), 10000));
    }

    /** Border trips not yet sent are kept in files named by their ids: those of a new run take other ids than the kept ones. */
    @Test
    public void borderTripsKeptBeforeARestartAreNotOverwritten() {
        // Two storages on the same application model two runs of the app.
        OrderStorage before = new OrderStorage(RuntimeEnvironment.getApplication());
        OrderStorage after = new OrderStorage(RuntimeEnvironment.getApplication()); // the app started anew
        HashSet<Integer> ids = new HashSet<>();
        // Two border trips are saved through each storage; any id reused within or across the runs
        // would leave fewer than four in the set.
        for (OrderStorage storage : new OrderStorage[] {before, before, after, after}) {
            ids.add(keptBorderTrip(storage));
        }
        assertEquals(4, ids.size());
    }

    private static int keptBorderTrip(OrderStorage storage) {
        OrderBox box = new OrderBox();
        box.setBorderAspect(true);
        // The id is read back from the box after it has been saved.
        storage.saveOrderBox(0, box);
        return box.getOrderId();
    }

    @Test
    public void anOrderTakenFromTheDispatcherStartsTheTaximeterInsideAndIsTerminatedWithItsSum() throws Exception {
        login();
        clientInCar();
        TaximeterAct taximeter = opened(TaximeterAct.class);
        tap(taximeter, "Start");
        TaximeterData td = Core.getTaximeterData();
        drive(1.0, 120);
        // 1 km in 120 s is 12 fixes at 8.33 m/s; the sum is 50 + 20 × 1 = 70, allowing 0.5 either
        // way.
        assertEquals(70, td.getSum(), 0.5);

        ((ImgButton) taximeter.findViewById(R.id.calcBtn)).doLongClick();
        // The sum is read before the bill is used, so that the logged TRIP_END can be matched
        // against it exactly.
        float sum = td.getSum();
        BillAct bill = opened(BillAct.class);
        assertTrue(texts(bill.getWindow().getDecorView()).contains("|Client: Анна|"));
        bill.findViewById(R.id.goodTermBtn).performClick();
        assertTrue(TestHost.waitFor(() -> server.log().toString().contains("TRIP_END order 5001 sum=" + sum + " success=1"), 10000));
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() == null, 10000));
    }

    @Test
    public void aTypedSumBelowTheOrdersIsRefusedWhenTheServerForbidsItAndTheOrdersSumEndsIt() throws Exception {
        // The class's server is set aside and restored in finally, so later tests get it back even
        // when an assertion fails.
        DispatchServer all = server;
        // The same data with those two settings changed, as built by TestHost.dispatchDataWith.
        server = new DispatchServer(0, TestHost.dispatchDataWith("useTaximeter = 0", "handSumNotLess = 1"));
        server.start();
        try {
            login();
            clientInCar();
            // With these settings, the client-in-car step opens the hand sum screen instead of the
            // taximeter.
            HandSumAct hand = opened(HandSumAct.class);
            ((TextView) hand.findViewById(R.id.editText)).setText("100");
            tap(hand, "Paid");
            // 100 is refused with a toast; 450 then ends the order and is logged as 450.0.
            assertEquals("The sum is too small", ShadowToast.getTextOfLatestToast());
            ((TextView) hand.findViewById(R.id.editText)).setText("450");
            tap(hand, "Paid");
            assertTrue(TestHost.waitFor(() -> server.log().toString().contains("TRIP_END order 5001 sum=450.0 success=1"), 10000));
        } finally {
            server.stop();
            server = all;
        }
    }

    @Test
    public void thePositionsReachTheServerEveryPeriodAndTheAlarmCarriesTheLast() throws Exception {
        login();
        // 0.5 km in 60 s gives 6 fixes; the last one sets the position that the server must
        // receive.
        drive(0.5, 60);
        pass(16);
        // Built from floats, (float) of the latitude and 37.62f, joined by a comma, so that it
        // matches the text the server logs.
        String last = (float) (55.75 + lat) + "," + 37.62f;
        // Advances up to 10 s more, until the server logs that position for driver 101.
        assertTrue(passUntil(() -> server.log().toString().contains("position of 101: " + last), 10));
        ParkListAct parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
        // A second of simulated time lets the new parks screen settle before the alarm button is
        // clicked.
        pass(1);
        parks.findViewById(R.id.alarmBtn).performClick();
        // No fix is sent between the two checks, so the alarm must carry the same last position.
        assertTrue(passUntil(() -> server.log().toString().contains("alarm of 101 at " + last), 10));
    }

    @Test
    public void aTripComesBackOnTheTaximeterWithItsFiguresAfterTheAppRestarts() throws Exception {
        startBorderTrip();
        drive(1.0, 120);
        TaximeterData before = Core.getTaximeterData();
        // the driver leaves the taximeter (it saves the trip), then the app's process ends
        taximeterScreen.pause().stop();
        double km = before.getTripDistance();
        int time = before.getTripTimeSec();
        float sum = before.getSum();
        // Dropping the service and starting the app again stands for the restart; the new
        // TaximeterData must be another object, yet hold the same figures.
        Core.setTMService(null);
        TestHost.startApp();
        TaximeterData after = Core.getTaximeterData();
        assertTrue(after != before);
        String shown = texts(opened(TaximeterAct.class).getWindow().getDecorView());
        assertTrue(shown, shown.contains(after.getSumStr() + "|" + after.getTripTimeSecInStr() + "|"));
        assertEquals(TaximeterState.Started, after.getState());
        assertEquals(km, after.getTripDistance(), 0.001);
        assertEquals(time, after.getTripTimeSec());
        assertEquals(sum, after.getSum(), 0.001);
        // 0.5 km more, counted on from the restored figures, brings the trip to 1.5 km and the sum
        // to 50 + 20 × 1.5 = 80.
        drive(0.5, 60);
        assertEquals(1.5, after.getTripDistance(), 0.03);
        assertEquals(50 + 20 * after.getTripDistance(), after.getSum(), 0.01);
    }

    @Test
    public void aTerminateThatCouldNotBeSentGoesToTheServerWhenItIsBack() throws Exception {
        TaximeterAct taximeter = startBorderTrip();
        drive(0.5, 60);
        // The port is kept, so that a new server can listen where the app's preferences already
        // point.
        int port = server.getPort();
        server.stop();
        // Up to 30 s of simulated time, until the connection state reads 1.
        assertTrue(passUntil(() -> Network.getInstance().getConnectionServerState() == 1, 30));
        ((ImgButton) taximeter.findViewById(R.id.calcBtn)).doLongClick();
        float sum = Core.getTaximeterData().getSum();
        opened(BillAct.class).findViewById(R.id.goodTermBtn).performClick();
        // The end that could not be sent is kept in OrderStorage as one order.
        assertTrue(passUntil(() -> OrderStorage.getInstance().getOrdersCount() == 1, 10));

        server = new DispatchServer(port, "stubs/dispatch/dispatch-data.txt");
        server.start();
        // Up to 120 s are allowed for the app to reconnect and resend; after that the kept order
        // must leave storage.
        assertTrue(passUntil(() -> server.log().toString().contains("TRIP_END border sum=" + sum), 120));
        assertTrue(passUntil(() -> OrderStorage.getInstance().getOrdersCount() == 0, 10));
    }

    @Test
    public void theBillIsPrintedOnThePairedBluetoothPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One enabled adapter with a single bonded device, so the device list's first item is that
        // printer.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P200");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        TaximeterAct taximeter = startBorderTrip();
        Preferences.getPreferences().edit().putString("printerNameForType", "1").commit();
        drive(0.5, 60);
        ((ImgButton) taximeter.findViewById(R.id.calcBtn)).doLongClick();
        BillAct bill = opened(BillAct.class);

        tap(bill, "Find printer");
        opened(DeviceListActivity.class);
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking item 0 picks the only bonded device; the socket it opens is then awaited in
        // real time.
        shadowOf(devices.getListView()).performItemClick(0);
        assertTrue(TestHost.waitFor(() -> BillAct.sBTSocket != null, 5000));
        tap(bill, "Print");
        // Everything the bill wrote to the socket is read from its output sink and decoded as
        // windows-1251 for the comparison.
        InputStream paper = shadowOf(BillAct.sBTSocket).getOutputStreamSink();
        byte[] printed = new byte[paper.available()];
        paper.read(printed);
        assertEquals("Такси, счёт\nПуть, км " + String.format("%.2f", Core.getTaximeterData().getTripDistance())
                + "\nИтого " + Core.getTaximeterData().getSumStr() + "\n", new String(printed, "windows-1251"));
    }

    /** Driver 101 on line and on shift, with the stand-in's tariffs, as MainAct starts the app. */
    private static void login() throws Exception {
        // the phone has been on for a while, longer than in the tests before (each starts the clock
        // again, while the app's buttons keep their last tap's time)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++logins));
        // the screens and the service of a test before are gone
        Core.setActivityOnFirstPlane(null);
        Core.setTMService(null);
        // The location permissions let the app listen for the fixes that drive sends.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TestHost.startApp();
        // The connection preferences point to the local server's port, as driver 101; the password
        // goes through Preferences.setPassword.
        Preferences.getPreferences().edit().putString("address", "127.0.0.1")
                .putString("port", String.valueOf(server.getPort())).putString("login", "101").commit();
        Preferences.setPassword("1111");
        // MainAct's setup starts the connection; the test waits up to 15 s of real time for
        // authorization and for tariff 1 with a non-empty exec script.
        Robolectric.buildActivity(MainAct.class).setup();
        assertTrue(TestHost.waitFor(() -> Core.getSuccessAuth() && TariffStorage.getTariffById(1) != null
                && TariffStorage.getTariffById(1).exec.length > 0, 15000));
        // The server's command puts driver 101 on shift; login returns only once Core reports it.
        server.command("shift 101 on");
        assertTrue(TestHost.waitFor(Core::getOnShift, 5000));
    }

    /** The dispatcher offers order 5001: taken for 10 minutes, at place, the client in the car. */
    private static void clientInCar() throws Exception {
        server.command("offer 101 5001");
        OrderViewAct offer = opened(OrderViewAct.class);
        // The order is accepted by choosing 10 minutes; each later tap reopens OrderViewAct from
        // the intent the app last started, after the order's state is confirmed.
        tap(offer, "Minutes");
        tap(offer, "10");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == Enums.OrderState.Accepted, 10000));
        tap(opened(OrderViewAct.class), "At place");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == Enums.OrderState.AtPlace, 10000));
        tap(opened(OrderViewAct.class), "Client in car");
    }

    /** Border, City from the parks screen's menu: the taximeter, started. */
    private static TaximeterAct startBorderTrip() throws Exception {
        login();
        // "More" then "Border" on the parks screen starts the border menu, which is built here
        // from the intent that was started.
        ParkListAct parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
        tap(parks, "More");
        tap(parks, "Border");
        Intent menu = shadowOf(parks).getNextStartedActivity();
        BorderMenuActivity border = Robolectric.buildActivity(BorderMenuActivity.class, menu).setup().get();
        tap(border, "City");
        // The menu's result is handed back to the parks screen by hand, and the parks screen then
        // starts the taximeter.
        shadowOf(parks).receiveResult(menu, shadowOf(border).getResultCode(), shadowOf(border).getResultIntent());
        taximeterScreen = screen(TaximeterAct.class);
        tap(taximeterScreen.get(), "Start");
        assertEquals(TaximeterState.Started, Core.getTaximeterData().getState());
        return taximeterScreen.get();
    }

    /** North along a meridian: km in seconds, the GPS receiver reporting every 10 s. */
    private static void drive(double km, int seconds) {
        // seconds / 10 is integer division: 300 s gives 30 fixes, while below 10 s no step is
        // taken at all.
        int fixes = seconds / 10;
        // In metres a second: 2 km in 300 s is 6.67.
        float speed = (float) (km * 1000 / seconds);
        // A first fix at the starting position, before any time passes.
        fix(speed);
        for (int i = 0; i < fixes; i++) {
            pass(10);
            // Each step moves km / fixes north, converted at 111.35 km a degree of latitude.
            lat += km / fixes / 111.35;
            fix(speed);
        }
        // A last second lets the app handle the final fix.
        pass(1);
    }

    private static void fix(float speedMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(55.75 + lat);
        l.setLongitude(37.62);
        l.setSpeed(speedMs);
        l.setAccuracy(5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        // Idling the main looper delivers the fix to the app's listeners at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time goes by second by second; the connection's thread keeps up (the server answers a ping every 3 s). */
    private static void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Every third simulated second, a 1 ms real sleep gives the connection's thread a
            // chance to run.
            if (i % 3 == 2) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Time goes by until the condition holds; false after that many seconds. */
    private static boolean passUntil(BooleanSupplier condition, int seconds) {
        // At most seconds × 10 steps of 100 ms each, with a 10 ms real sleep; the condition is
        // checked before each step, so one that already holds costs no time.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    private static <T extends Activity> T opened(Class<T> cls) throws InterruptedException {
        return screen(cls).get();
    }

    /** The screen of that class the app opened last, created and shown as Android does. */
    private static <T extends Activity> ActivityController<T> screen(Class<T> cls) throws InterruptedException {
        // A one-element array, because the lambda can only capture an effectively final variable.
        Intent[] found = {null};
        TestHost.waitFor(() -> {
            // Drains every started intent, keeping the last one for this class; intents for other
            // classes are dropped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 10000);
        // waitFor's result is ignored; this assertion fails when no matching intent turned up
        // within 10 s.
        assertNotNull(cls.getSimpleName() + " opened", found[0]);
        // setup takes the new activity through create, start and resume, until it is visible.
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    /** A user's tap, a second after whatever came before (buttons ignore a second tap within 0.5 s). */
    private static void tap(Activity a, String text) {
        // Each tap comes at least a second after the last one.
        pass(1);
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // The text may sit in a child that is not clickable; the nearest clickable ancestor gets
        // the click.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        assertTrue(text, v.performClick());
        // Idling runs the work that the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Searches depth first in child order, and the first match wins; a view that is not
        // VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so any CharSequence type of text matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The visible texts, each followed by '|'. */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Walks the tree in pre-order and skips empty texts: views reading "A", "" and "B" give
        // "A|B|".
        String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
