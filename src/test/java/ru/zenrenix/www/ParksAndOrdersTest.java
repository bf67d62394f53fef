/*
 * Robolectric tests of the parks and orders work, logged in as driver 102, who is on shift,
 * against a new DispatchServer for each test. A test acts on the parks screen, on order cards and
 * on menus, then checks the server's state through server.command or its log, and checks the app's
 * screens and Core, Orders and toasts. Every controller built by opened is recorded in screens, so
 * that close and the polling test can move a screen through its lifecycle. main and parksScreen
 * are kept so that a test can send the app to the background. Teardown waits for the app's
 * outgoing messages, replaces its box and disconnects before the server stops.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.ContextMenuActivity;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.ui.TaximeterAct;
import ru.zenrenix.www.utils.MessageBox;

/** The parks and orders jobs, from the parks screen against the dispatch stand-in, as driver 102 (on shift). */
@RunWith(RobolectricTestRunner.class)
public class ParksAndOrdersTest {
    private static DispatchServer server;
    /**
     * Kept so a test can pause and stop the login screen to put the app in the background.
     */
    private static ActivityController<MainAct> main;
    private static ActivityController<ParkListAct> parksScreen;
    /**
     * Every screen built through opened is added here, so close and pause/resume can reach its
     * controller.
     */
    private static final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    /** Each test has its own dispatcher with the data file's orders (the app logs in again anyway). */
    @Before
    public void startServer() throws Exception {
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
        // the clock starts again with each test: the taps' throttles forget the last test's taps
        ReflectionHelpers.setStaticField(ParkButton.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(ImgButton.class, "lastClickTime", 0L);
        // Zeroed together with the throttles so the order card's minutes timing also starts fresh
        // in each test.
        ReflectionHelpers.setStaticField(OrderViewAct.class, "timeShowOrHideMinutes", 0L);
        // Clears the screen that Core holds as in front from the last test.
        Core.setActivityOnFirstPlane(null);
    }

    /**
     * Once what the app sent has been acknowledged. The next test is a new start of the app, whose
     * memory holds no messages to send again (Network outlives a test here, so its box is emptied).
     */
    @After
    public void stopServer() throws Exception {
        MessageBox box = ReflectionHelpers.getField(Network.getInstance(), "mMessageBox");
        // The wait's result is not checked: after 3 s the box is replaced whether or not it has
        // emptied.
        TestHost.waitFor(box::isEmpty, 3000);
        ReflectionHelpers.setField(Network.getInstance(), "mMessageBox", new MessageBox());
        // the app lets go of the connection before its server goes
        Network.getInstance().stop();
        Network.getInstance().disconnect();
        TestHost.waitFor(() -> Network.getInstance().getConnectionServerState() == 1, 5000);
        server.stop();
    }

    @Test
    public void registeringOnAParkShowsPositionOneOnItsTileAndLeavingTakesItOff() throws Exception {
        ParkListAct parks = login();
        pickInParkMenu(parks, "Аэропорт", "Sign up");
        assertTrue(TestHost.waitFor(() -> Core.getInstance().getMyParkingPosition() == 1, 5000));
        // The tile's parkStat is expected as "1#1:1" once the driver holds position 1 there.
        assertEquals("1#1:1", ReflectionHelpers.getField(tile(parks, "Аэропорт"), "parkStat"));
        assertTrue(server.command("parks").contains("2 Аэропорт cars=[] queue=[102]"));

        pickInParkMenu(parks, "Аэропорт", "Leave the park");
        // The expected match is the Аэропорт line with an empty queue, followed straight away by
        // the next park's line.
        assertTrue(TestHost.waitFor(() -> server.command("parks").contains("queue=[]\n3"), 5000));
        assertTrue(TestHost.waitFor(() -> Core.getInstance().getMyCurrentParking() == -1, 5000));
    }

    @Test
    public void theCarsOfAParkAreListedWhoIsOnLineMarkedAndOneOpensTheChatWithThatCrew() throws Exception {
        ParkListAct parks = login();
        server.command("park 102 1");
        pickInParkMenu(parks, "Вокзал", "Cars");
        ListView cars = opened(CrewsListAct.class).findViewById(R.id.list);
        // Row 2 is this driver's own crew, 23, marked online because he is connected.
        assertEquals("23 Петров Пётр (online)", rowText(cars, 2));
        // Row 0 is crew 41, so the chat must open with that crew as its opponent.
        cars.performItemClick(cars.getChildAt(0), 0, 0);
        assertEquals("41 Белая Лада", opened(PersonalMessagesAct.class).getOpponent());
    }

    @Test
    public void aCrewStateChosenFromTheMenuReachesTheServerAndTheParksScreen() throws Exception {
        ParkListAct parks = login();
        tap(parks, "More");
        tap(parks, "Set state");
        ListView states = opened(SetCrewStateAct.class).findViewById(R.id.list);
        // The second state in the list is expected to reach the server as state=2 and to show on
        // the parks screen as Перерыв.
        states.performItemClick(states.getChildAt(1), 1, 1);
        assertTrue(TestHost.waitFor(() -> server.command("drivers").contains("102 Петров Пётр [23] shift=on state=2"), 5000));
        assertTrue(TestHost.waitFor(() -> find(parks, "State: Перерыв") != null, 5000));
    }

    @Test
    public void aFreeOrderOutsideParksIsTakenForTenMinutesAndAnotherQueuedWhileBusy() throws Exception {
        ParkListAct parks = login();
        // The tile's label carries the count of orders; once one is taken it drops from 2 to 1, as
        // the later tap expects.
        tap(parks, "Orders without park\n(2)");
        OrderViewAct order = openRow(opened(OrdersListAct.class), 0);
        assertNotNull(find(order, "Order 5003"));
        tap(order, "Minutes");
        tap(order, "10");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.Accepted, 5000));
        assertEquals(5003, Orders.getCurrentOrder().id);
        // Taken for 10 minutes, order 5003 becomes the current one and shows as accepted on the
        // server.
        assertTrue(server.command("orders").contains("5003 park=-1 driver=102 accepted"));

        tap(parks, "Orders without park\n(1)");
        OrderViewAct other = openRow(opened(OrdersListAct.class), 0);
        // With 5003 in hand, the next order can only be queued, which the server records as
        // queued.
        tap(other, "Queue");
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedToast("Order taken"), 5000));
        assertTrue(server.command("orders").contains("5006 park=-1 driver=102 queued"));
    }

    @Test
    public void aPriorOrderInAParkShowsItsMarketTariffAndIsTakenByTime() throws Exception {
        ParkListAct parks = login();
        pickInParkMenu(parks, "Аэропорт", "Orders");
        OrderViewAct order = openRow(opened(OrdersListAct.class), 0);
        tap(order, "Market tariff");
        assertNotNull(find(opened(MarketTariffAct.class), "Fixed sum: 1200"));
        tap(order, "By time");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.Accepted, 5000));
        // Read from the whole log joined into one string, so the request line only has to appear
        // somewhere in it.
        assertTrue(server.log().toString().contains("GET_ORDER(11) order=5008 minutes=255"));
    }

    @Test
    public void aParksOrdersAreAskedForEveryFiveSecondsAlsoAfterTheListIsLeftAndComeBackTo() throws Exception {
        ParkListAct parks = login();
        pickInParkMenu(parks, "Аэропорт", "Orders");
        opened(OrdersListAct.class);
        // The list's first request for park 2's orders must get its answer before the lifecycle
        // step.
        assertTrue(TestHost.waitFor(() -> server.log().toString().contains("srv> PARK_ORDERS(10) park=2"), 5000));
        screens.get(screens.size() - 1).pause().resume();
        server.clearLog();
        // Polling is every 5 s, so a 7 s window holds one request. If pausing and resuming started
        // a second timer, there would be two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The result is ignored: this only gives a second request up to 1 s to appear before the
        // exact count below is checked.
        TestHost.waitFor(() -> server.log().stream().filter(l -> l.contains("app> PARK_ORDERS(10)")).count() > 1, 1000);
        assertEquals(1, server.log().stream().filter(l -> l.contains("app> PARK_ORDERS(10)")).count());
    }

    @Test
    public void aFreePriorOrderTakenBecomesMyPriorOrderAndALongPressRefusesIt() throws Exception {
        ParkListAct parks = login();
        tap(parks, "Free pre-orders\n(1)");
        OrdersListAct free = opened(OrdersListAct.class);
        tap(openRow(free, 0), "Take");
        assertNotNull(find(opened(MessageForm.class), "The pre-order is yours"));
        // A taken free pre-order stays under park -2 but is held by driver 102.
        assertTrue(server.command("orders").contains("5004 park=-2 driver=102 held prior"));
        // The free list is closed so the later taps reach the "My pre-orders" screen.
        close(free);

        tap(parks, "More");
        tap(parks, "My pre-orders");
        OrdersListAct mine = opened(OrdersListAct.class);
        assertTrue(TestHost.waitFor(() -> ((ListView) mine.findViewById(R.id.list)).getAdapter().getCount() == 1, 5000));
        ((ImgButton) openRow(mine, 0).findViewById(R.id.refuseButton)).doLongClick();
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedToast("Pre-order cancelled"), 5000));
        assertTrue(server.command("orders").contains("5004 park=-2 free prior"));
    }

    @Test
    public void anOfferedOrderIsNotifiedInTheBackgroundConfirmedWithMinutesAndAnotherOneRefused() throws Exception {
        login();
        // Both screens are paused and stopped, so the offer arrives while no screen is in front
        // and must come as a notification.
        parksScreen.pause().stop();
        main.pause().stop();
        server.command("offer 102 5001");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "New order for you".contentEquals(shadowOf(n).getContentTitle())), 5000));
        OrderViewAct offer = opened(OrderViewAct.class);
        // The refuse button shows the seconds left on the offer in brackets before "Refuse".
        assertTrue(((TextView) offer.findViewById(R.id.refuseButton)).getText().toString().matches("\\(\\d+\\) Refuse"));
        tap(offer, "Minutes");
        tap(offer, "5");
        assertTrue(TestHost.waitFor(() -> server.command("orders").contains("5001 park=1 driver=102 accepted"), 5000));
        server.command("finish 5001");
        // Once the server finishes 5001, the app must drop it as its current order before the next
        // offer.
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() == null, 5000));

        // Earlier started intents are dropped, so the card opened next is the one for the new
        // offer.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        server.command("offer 102 5006");
        ((ImgButton) opened(OrderViewAct.class).findViewById(R.id.refuseButton)).doLongClick();
        assertTrue(TestHost.waitFor(() -> server.command("orders").contains("5006 park=-1 free"), 5000));
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() == null, 5000));
    }

    @Test
    public void theCurrentOrderGoesAtPlaceThenInsideWhereTheTaximeterTakesOverAndTheDriverSetsHisRelease() throws Exception {
        login();
        server.command("offer 102 5003");
        OrderViewAct order = opened(OrderViewAct.class);
        tap(order, "Minutes");
        tap(order, "10");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.Accepted, 5000));
        // Each step re-opens the card, because the app starts a new OrderViewAct when the order
        // changes state.
        order = opened(OrderViewAct.class);
        tap(order, "At place");
        order = opened(OrderViewAct.class);
        tap(order, "Call");
        // The call intent is started from the card itself, so it is read from the card's shadow.
        assertEquals("tel:+79990000003", shadowOf(order).getNextStartedActivity().getData().toString());
        tap(order, "Client absent");
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedToast("Phone number received"), 5000));
        tap(order, "Client in car");
        TaximeterAct taximeter = opened(TaximeterAct.class);
        assertTrue(TestHost.waitFor(() -> server.command("orders").contains("5003 park=-1 driver=102 inside"), 5000));

        tap(taximeter, "Order");
        tap(opened(OrderViewAct.class), "Release");
        DriverReleaseTimeAct release = opened(DriverReleaseTimeAct.class);
        // The release park is chosen by tile, then 25 minutes is typed. The server then logs the
        // release with park=3.
        tile(release, "Центр").performClick();
        ((EditText) release.findViewById(R.id.timeEditText)).setText("25");
        tap(release, "OK");
        assertNotNull(server.waitLog("DRIVER_RELEASE(uni 95) park=3", 5000));
    }

    @Test
    public void anOrderTakenByAnotherDriverOrCancelledByTheDispatcherOrTakenOnABreakShowsTheAppsMessage() throws Exception {
        ParkListAct parks = login();
        tap(parks, "Orders without park\n(2)");
        OrderViewAct order = openRow(opened(OrdersListAct.class), 0);
        // Order 5003 goes to driver 101 while the card is open, so taking it must fail with the
        // app's message and leave no current order.
        server.command("give 5003 101");
        tap(order, "Minutes");
        tap(order, "10");
        assertNotNull(find(opened(MessageForm.class), "The order was given to another driver"));
        assertTrue(order.isFinishing());
        assertEquals(null, Orders.getCurrentOrder());

        server.command("offer 102 5001");
        order = opened(OrderViewAct.class);
        // Cancelled by the dispatcher while its offer card is open: the card must close and the
        // app shows why.
        server.command("cancel 5001");
        assertNotNull(find(opened(MessageForm.class), "The dispatcher cancelled the order"));
        assertTrue(order.isFinishing());

        tap(parks, "Orders without park\n(1)");
        order = openRow(opened(OrdersListAct.class), 0);
        // State 2, the one that the set-state test shows as Перерыв, is set on the server before
        // the take, so the app refuses it as a break.
        server.command("state 102 2");
        tap(order, "Minutes");
        tap(order, "5");
        assertNotNull(find(opened(MessageForm.class), "Orders cannot be taken during a break"));
    }

    /** Driver 102 starts the app and logs in; the parks screen, with the server's parks and his shift. */
    private static ParkListAct login() throws Exception {
        // The log is cleared first, so the wait below sees this login's line, not an earlier one.
        server.clearLog();
        TestHost.startApp();
        Preferences.getPreferences().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("login", "102").putString("carid", "55").commit();
        Preferences.setPassword("2222");
        main = Robolectric.buildActivity(MainAct.class).setup();
        assertNotNull(server.waitLog("srv> NO_ORDER_AFTER_AUTH", 15000));
        // Logged in, on shift and in system state 0, the state the order tests start from.
        assertTrue(TestHost.waitFor(() -> Core.getSuccessAuth() && Core.getOnShift() && CrewStates.getCurrentCrewSystemState() == 0, 5000));
        // Screens started while logging in are dropped, so opened doesn't build one of them later.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        parksScreen = Robolectric.buildActivity(ParkListAct.class).setup();
        return parksScreen.get();
    }

    /** The park's tile, its menu (ContextMenuActivity) and the item picked there, handed back as Android does. */
    private static void pickInParkMenu(ParkListAct parks, String park, String item) throws Exception {
        tile(parks, park).performClick();
        // Tapping a tile starts the park's menu; Robolectric only records that start, so the menu
        // is built here from its intent.
        Intent menu = shadowOf(parks).getNextStartedActivity();
        assertEquals(ContextMenuActivity.class.getName(), menu.getComponent().getClassName());
        ContextMenuActivity cm = Robolectric.buildActivity(ContextMenuActivity.class, menu).setup().get();
        tap(cm, item);
        // The menu's result is handed back to the parks screen by hand, as Android would return
        // it.
        shadowOf(parks).receiveResult(menu, shadowOf(cm).getResultCode(), shadowOf(cm).getResultIntent());
    }

    private static View tile(Activity a, String park) throws Exception {
        View[] found = {null};
        // A tile is found by its ParkingItem tag's name, not by its text; the assignment inside
        // the lambda keeps the match.
        TestHost.waitFor(() -> (found[0] = find(a.getWindow().getDecorView(), v -> v.getTag() instanceof ParkingItem
                && park.equals(((ParkingItem) v.getTag()).name))) != null, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a tile lets through one tap in half a second
        return found[0];
    }

    /** The order card of a list's row, once the server's answer has filled the list. */
    private static OrderViewAct openRow(OrdersListAct list, int row) throws Exception {
        ListView rows = list.findViewById(R.id.list);
        // Waits until the server's answer has filled at least row + 1 rows.
        assertTrue(TestHost.waitFor(() -> rows.getAdapter().getCount() > row, 5000));
        // The row's index is passed as both position and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return opened(OrderViewAct.class);
    }

    private static String rowText(ListView list, int row) throws Exception {
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > row, 5000));
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text)).getText().toString();
    }

    /** The user leaves the screen (back). */
    private static void close(Activity a) {
        // finish alone only marks the screen; driving its recorded controller through pause, stop
        // and destroy completes its lifecycle.
        a.finish();
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The screen of that class the app opened last, created and shown as Android does. */
    private static <T extends Activity> T opened(Class<T> cls) throws Exception {
        Intent[] found = {null};
        TestHost.waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull(cls.getSimpleName() + " opened", found[0]);
        // Recorded, so close and lifecycle steps can find this screen's controller later.
        ActivityController<T> screen = Robolectric.buildActivity(cls, found[0]).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A tap on what shows the text, a second after the last one (the app's buttons let one tap through in half a second). */
    private static void tap(Activity a, String text) throws Exception {
        TestHost.waitFor(() -> find(a, text) != null, 5000);
        View v = find(a, text);
        assertNotNull(text + " shows", v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity a, String text) {
        // Matches only a visible TextView with exactly this text, through the predicate search
        // below.
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View v, java.util.function.Predicate<View> what) {
        // Depth-first: the view itself is tested before its children, and the first match is
        // returned.
        if (what.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
