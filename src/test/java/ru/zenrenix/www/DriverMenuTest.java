/*
 * Robolectric tests that log in as driver 101 against a new DispatchServer for each test. Each
 * test works the parks screen's "More" menu or sends a command through the server, then checks
 * what the server logged or what the app showed. Screens are reached by text: tap and find locate
 * a visible TextView and click it or its nearest clickable parent. opened drains the intents the
 * app has started and builds the activity of the wanted class from the last one, because under
 * Robolectric the app's startActivity calls are only recorded. Teardown disconnects the app before
 * it stops the server.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ui.BalanceAct;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;

/**
 * The jobs of the parks screen's menu and the server's notices, against the dispatch stand-in, as
 * driver 101 (balance 150.50): news, shifts, balance, orders history, profile, dispatcher call, alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverMenuTest {
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
        // the clock starts again with each test: the buttons' throttle forgets the last test's taps
        ReflectionHelpers.setStaticField(ImgButton.class, "lastClickTime", 0L);
    }

    /**
     * The app leaves the server before the test ends: the connection's thread, dropped, would read
     * the settings while Robolectric resets them for the next test, and die.
     */
    @After
    public void stopServer() throws Exception {
        // stop and disconnect come first, then the wait for connection state 1, so that the server
        // is gone only after the app has left it.
        Network.getInstance().stop();
        Network.getInstance().disconnect();
        TestHost.waitFor(() -> Network.getInstance().getConnectionServerState() == 1, 5000);
        // The condition is never true, so this is a plain 300 ms pause that lets the connection's
        // thread wind down.
        TestHost.waitFor(() -> false, 300);
        server.stop();
        // Lifts any block set during the test, such as the one the block test receives, so that it
        // does not carry into the next test.
        Core.setDriverBlock(false, 0);
    }

    @Test
    public void theNewsAreSignalledAfterLoginAndTheOneReadIsNoLongerNew() throws Exception {
        // a new install: no news kept
        ReflectionHelpers.setStaticField(News.class, "version", -1);
        ReflectionHelpers.setStaticField(News.class, "versionLoaded", false);
        ReflectionHelpers.setStaticField(News.class, "loaded", false);
        ParkListAct parks = login();
        // Reporting news right after login is what opens this MessageForm.
        assertEquals("There is news", text(opened(MessageForm.class), R.id.messageText));

        tap(parks, "More");
        tap(parks, "News");
        ListView list = opened(NewsListAct.class).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Opening item 0 asks the server for it (NEWS_ITEM_REQ) and marks it read; item 1, left
        // unopened, must stay new.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(serverLogged("app> NEWS_ITEM_REQ(uni 53) value=1", 5000));
        NewsAct item = opened(NewsAct.class);
        assertEquals("Новые тарифы", text(item, R.id.headText));
        assertEquals("С понедельника действуют новые тарифы.\nПодробности у диспетчера.", text(item, R.id.bodyText));
        assertFalse(((News.NewsItem) list.getAdapter().getItem(0)).isNew);
        assertTrue(((News.NewsItem) list.getAdapter().getItem(1)).isNew);
    }

    @Test
    public void aShiftBoughtOnTheNextDaysPlanIsSoldBackFromTheHistory() throws Exception {
        ParkListAct parks = login();
        ShiftPlanAct plan = openPlan(parks);
        // The next day's plan is expected to hold two shifts; the wait covers the server's reply
        // to the page change.
        click(plan, R.id.btnNext);
        assertTrue(TestHost.waitFor(() -> Shifts.getPlanCount() == 2, 5000));
        ListView rows = plan.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Shift 202 costs the difference in balance: 150.50 before, 50.5 after, so 100 is taken.
        assertTrue(serverLogged("BUY_SHIFT(uni 14) id=202 result=0 balance=50.5", 5000));
        assertEquals("Shift bought", text(opened(MessageForm.class), R.id.messageText));

        tap(parks, "More");
        tap(parks, "Shift history");
        ShiftHistAct hist = opened(ShiftHistAct.class);
        ListView bought = hist.findViewById(R.id.list);
        // Row 0 of the history is the shift just bought, so selling it logs id=202 and brings the
        // balance back to 150.5.
        assertEquals(3, bought.getAdapter().getCount());
        bought.performItemClick(bought.getAdapter().getView(0, null, bought), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(serverLogged("SELL_SHIFT(uni 16) id=202 result=0 balance=150.5", 5000));
        assertTrue(TestHost.waitFor(hist::isFinishing, 5000));
        assertEquals("Shift returned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlanPagesADayOnAndBackButNotBeforeToday() throws Exception {
        ShiftPlanAct plan = openPlan(login());
        // Local midnight of today in epoch seconds: the plan opens on it, and the next page is
        // asked for at today + 86400.
        int today = (int) LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(today, Shifts.getPlanDateUnix());
        assertEquals(1, Shifts.getPlanCount());
        // The plan can't go before today, so "previous" is disabled on the first page and enabled
        // again one day on.
        assertFalse(plan.findViewById(R.id.btnPrev).isEnabled());

        click(plan, R.id.btnNext);
        assertTrue(serverLogged("SHIFTS_PLAN_REQ(uni 13) value=" + (today + 86400), 5000));
        assertTrue(TestHost.waitFor(() -> Shifts.getPlanCount() == 2, 5000));
        assertTrue(plan.findViewById(R.id.btnPrev).isEnabled());

        click(plan, R.id.btnPrev);
        assertTrue(TestHost.waitFor(() -> Shifts.getPlanDateUnix() == today && Shifts.getPlanCount() == 1, 5000));
        assertFalse(plan.findViewById(R.id.btnPrev).isEnabled());
    }

    @Test
    public void aShiftDearerThanTheBalanceIsNotBoughtAndTheDriverIsToldWhy() throws Exception {
        ShiftPlanAct plan = openPlan(login());
        // The balance is set to 10 below the first shift's price, so the server answers result=3
        // and the app shows its message.
        server.command("balance 101 10");
        ListView rows = plan.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(serverLogged("BUY_SHIFT(uni 14) id=201 result=3", 5000));
        assertEquals("Not enough balance to buy the shift", text(opened(MessageForm.class), R.id.messageText));
    }

    @Test
    public void theBalanceAskedFromTheMenuShows() throws Exception {
        ParkListAct parks = login();
        tap(parks, "More");
        tap(parks, "Balance");
        assertEquals("Balance: 150.50", text(opened(BalanceAct.class), R.id.balanceText));
    }

    @Test
    public void withLifePayATypedSumTopsUpTheBalanceInItsAppAndAZeroSumCannot() throws Exception {
        ParkListAct parks = login();
        // Set after login but before the balance screen opens, so the screen reads it when it is
        // built and shows the top-up button.
        Preferences.getPreferences().edit().putBoolean("useLifePayReader", true).commit();
        tap(parks, "More");
        tap(parks, "Balance");
        BalanceAct balance = opened(BalanceAct.class);
        assertTrue(balance.findViewById(R.id.btnPutBalance).isShown());
        ((TextView) balance.findViewById(R.id.editBalance)).setText("0");
        // A zero sum must leave the top-up button disabled.
        assertFalse(balance.findViewById(R.id.btnPutBalance).isEnabled());
        ((TextView) balance.findViewById(R.id.editBalance)).setText("200");
        // With checkActivities on, Robolectric won't start an intent that no installed app
        // handles; the screen must then stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no LifePay app: the screen stays
        click(balance, R.id.btnPutBalance);
        assertFalse(balance.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(balance, R.id.btnPutBalance);
        Intent lifePay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app's data URI is expected to carry the crew and driver, URL-encoded, plus the
        // amount typed as 200.0, the currency and the app_id.
        assertEquals("lifepay://?description=Crew+17%2C+driver+Ivanov+Ivan&amount=200.0&currency=643&app_id=balance",
                lifePay.getDataString());
        assertTrue(balance.isFinishing());
    }

    @Test
    public void anOrderFreeAgainIsAnnouncedWithTheSoundForTheSetSecondsAndWaitingOnesAreReminded() throws Exception {
        server.stop();
        // Restarted on data with offerSeconds and freeCurOrdersPeriod given here, so that the
        // offer ends and the reminder comes within the test.
        server = new DispatchServer(0, TestHost.dispatchDataWith("offerSeconds = 1", "freeCurOrdersPeriod = 4"));
        server.start();
        TestHost.mediaPlayer();
        login();
        // This period is what each notice carries as its msgf_delay, hence the "for 5" expected
        // below.
        Preferences.getPreferences().edit().putString("freeOrderShowMessagePeriod", "5").commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // offered to driver 102, who is not on line: the offer runs out and the order is free again
        server.command("offer 102 5001");
        // its notice for 5 s, and a reminder of the orders that have waited the server's period since login
        java.util.List<String> notices = new java.util.ArrayList<>();
        // Every pass drains all the started intents and keeps each one's text and delay, until two
        // notices have been collected or 10 s have passed.
        TestHost.waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                notices.add(i.getStringExtra("msgf_text") + " for " + i.getIntExtra("msgf_delay", 0));
            }
            return notices.size() >= 2;
        }, 10000);
        // The park line ends with "\r\n" as the app builds it, before " for 5" is added here.
        assertTrue(notices.toString(), notices.contains("New orders\nВокзал: 1\r\n for 5"));
        assertTrue(notices.toString(), notices.stream().anyMatch(n -> n.contains("Orders without park: 2")));
        assertTrue(TestHost.soundsPlayed().contains("inv1"));
    }

    @Test
    public void yesterdaysOrdersShowWithTheTotalOfTheDoneOnesAndOneOpens() throws Exception {
        ParkListAct parks = login();
        tap(parks, "More");
        tap(parks, "Order history");
        OrderHistAct hist = opened(OrderHistAct.class);
        // The history opens on today, which has no orders; one page back reaches yesterday's
        // three.
        assertEquals(0, Orders.getOrdersHistoryList().size());

        click(hist, R.id.btnPrev);
        assertTrue(TestHost.waitFor(() -> Orders.getOrdersHistoryList().size() == 3, 5000));
        // the order broken off (300) is not in the total
        assertEquals("Total: 650", text(hist, R.id.sumText));
        ListView rows = hist.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertNotNull(find(opened(OrderViewAct.class), "Order 4001"));
    }

    @Test
    public void theProfileShowsTheDriversCrewCarAndGroup() throws Exception {
        ParkListAct parks = login();
        tap(parks, "More");
        tap(parks, "Profile");
        assertEquals("Driver: Ivanov Ivan\nCrew: 17\nCar: Lada Vesta\nColour: белый\nPlate: А101АА77\nGroup: Эконом",
                text(opened(MessageForm.class), R.id.messageText));
    }

    @Test
    public void callingTheDispatcherDialsThePhoneTheServerSent() throws Exception {
        ParkListAct parks = login();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(parks, "More");
        tap(parks, "Call dispatcher");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number is the one the server sent, not one kept in the app.
        assertEquals("tel:+79990001122", dial.getDataString());
    }

    @Test
    public void theAlarmButtonReachesTheServerAndItsDeliveryShows() throws Exception {
        ParkListAct parks = login();
        click(parks, R.id.alarmBtn);
        assertTrue(serverLogged("app> ALARM(26)", 5000));
        assertEquals("The dispatcher has received your alarm", text(opened(MessageForm.class), R.id.messageText));
    }

    @Test
    public void anotherDriversAlarmShowsHisNameCrewPhoneAndPlace() throws Exception {
        login();
        // The server sends driver 102's alarm to driver 101, whose app opens DriverAlarmAct with
        // 102's details.
        server.command("alarm 102 101");
        DriverAlarmAct alarm = opened(DriverAlarmAct.class);
        assertEquals("Driver: Петров Пётр", text(alarm, R.id.nameText));
        assertEquals("Crew: 23", text(alarm, R.id.crewText));
        assertEquals("Phone: +79991110102", text(alarm, R.id.phoneText));
        assertEquals("Place: 55.757, 37.615", text(alarm, R.id.placeText));
    }

    @Test
    public void aBlockFromTheServerCountsDownOnTheParksScreen() throws Exception {
        ParkListAct parks = login();
        server.command("block 101 90");
        // A block of 90 s shows as 01:30; within 5 s it must count down to 01:29 or less, which
        // the regex checks.
        assertTrue(TestHost.waitFor(() -> "Blocked, 01:30 left".equals(text(parks, R.id.blockText)), 5000));
        assertTrue(parks.findViewById(R.id.blockText).isShown());
        assertTrue(TestHost.waitFor(() -> text(parks, R.id.blockText).matches("Blocked, 01:2\\d left"), 5000));
    }

    @Test
    public void rushHourTooManyConnectionsAndALoginElsewhereAreTold() throws Exception {
        login();
        server.command("rush on");
        assertEquals("Rush hour has begun", text(opened(MessageForm.class), R.id.messageText));

        server.command("collision 101");
        assertEquals("Someone else has logged in with your account", text(opened(MessageForm.class), R.id.messageText));

        // the app logs in again; then the server has too many connections for the account
        server.clearLog();
        assertTrue(serverLogged("srv> NO_ORDER_AFTER_AUTH", 15000));
        server.command("overflow 101");
        assertTrue(TestHost.waitFor(() -> "Too many connections for this account".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** Runs the app's main looper until the stand-in has logged the text. */
    private boolean serverLogged(String text, long timeoutMs) throws InterruptedException {
        // Matches on a substring of any log line, so the caller's text may be only part of a line.
        return TestHost.waitFor(() -> server.log().stream().anyMatch(line -> line.contains(text)), timeoutMs);
    }

    /** Driver 101 logs in; the parks screen is up. */
    private ParkListAct login() throws Exception {
        TestHost.startApp();
        Preferences.getPreferences().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("login", "101").commit();
        Preferences.setPassword("1111");
        Robolectric.buildActivity(MainAct.class).setup();
        // The server's last login line comes first, then Core must report success, before the
        // parks screen is built.
        assertNotNull(server.waitLog("srv> NO_ORDER_AFTER_AUTH", 15000));
        assertTrue(TestHost.waitFor(Core::getSuccessAuth, 5000));
        return Robolectric.buildActivity(ParkListAct.class).setup().get();
    }

    private ShiftPlanAct openPlan(ParkListAct parks) throws Exception {
        tap(parks, "More");
        tap(parks, "Buy a shift");
        return opened(ShiftPlanAct.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen of that class the app opened last, created and shown as Android does. */
    private static <T extends Activity> T opened(Class<T> cls) throws Exception {
        // A one-element array lets the lambda below record the intent it found.
        Intent[] found = {null};
        TestHost.waitFor(() -> {
            // Intents for other classes are drained and dropped along the way. The last matching
            // one wins, so the newest screen of that class is the one built.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull(cls.getSimpleName() + " opened", found[0]);
        // setup runs create, start and resume, as if Android had shown the screen.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** A click a second after the last one (the app's buttons let one tap through in half a second). */
    private static void click(Activity a, int id) {
        // Idling the main looper for a second moves the clock past the button throttle before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
    }

    /** A tap on what shows the text. */
    private static void tap(Activity a, String text) throws Exception {
        // Waits up to 5 s for the text to show, because menus and lists may fill only after a
        // server reply.
        TestHost.waitFor(() -> find(a, text) != null, 5000);
        View v = find(a, text);
        assertNotNull(text + " shows", v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Text is often inside a row or button that handles the click, so the walk climbs to the
        // nearest clickable ancestor; if none is found, the top view is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs what the click posted to the main looper, so the next step sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // Only visible TextViews with exactly this text match. The search is depth-first, so the
        // first match in view order is returned.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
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
}
