/*
 * Logs the app in to a dispatch server that runs on a free port for the whole class. connectAs
 * restarts the app through TestHost, writes the server address, port and login into the
 * preferences, sets the password and calls Core.connect(); each test then waits for Core's state
 * or the server's log. The three tests cover a good login with its parks, a wrong password's
 * toast, and reconnecting after the server stops and comes back on the same port.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;

/** Logging in to the dispatch server's stand-in through Network, as Core starts it from the settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Not final: the reconnect test replaces it, and stopServer stops whichever one is current.
     */
    private static DispatchServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void connectAs(String login, String password) {
        TestHost.startApp();
        Preferences.getPreferences().edit().putString("address", "127.0.0.1")
                .putString("port", String.valueOf(server.getPort())).putString("login", login).commit();
        Preferences.setPassword(password);
        Core.connect();
    }

    @Test
    public void loginBringsPropertiesAndTheParksWithTheirCounts() throws Exception {
        connectAs("101", "1111");
        // Login alone is not enough: the wait also needs the three parks from the server's data.
        assertTrue(TestHost.waitFor(() -> Core.getSuccessAuth() && Core.getParkingList().size() == 3, 15000));

        List<ParkingItem> parks = Core.getParkingList();
        assertEquals("Вокзал", parks.get(0).name);
        assertEquals(2, parks.get(0).carsCount);
        assertEquals(2, parks.get(0).orders.length);
        assertEquals(Enums.DriverStates.All, Core.driverStates);
        assertTrue(Core.isNotEmptyDispPhone());
        // waitLog gives null when nothing matching is logged within the 5 s.
        assertTrue(server.waitLog("PROPERTIES_ACK", 5000) != null);
    }

    @Test
    public void wrongPasswordShowsTheAuthErrorText() throws Exception {
        connectAs("101", "bad");
        String text = Core.getString(R.string.auth_err_password);
        // Adding "" turns a missing toast into "null", so the check fails rather than throwing.
        assertTrue(TestHost.waitFor(() -> text.contentEquals(ShadowToast.getTextOfLatestToast() + ""), 15000));
        assertTrue(!Core.getSuccessAuth());
    }

    @Test
    public void theConnectionComesBackWhenTheServerDoes() throws Exception {
        connectAs("101", "1111");
        assertTrue(TestHost.waitFor(Core::getSuccessAuth, 15000));
        int port = server.getPort();
        // The app is left connected to a port that no longer answers.
        server.stop();
        assertTrue(TestHost.waitFor(() -> Network.getInstance().getConnectionServerState() == 1, 15000));
        // Same port as before, since the app keeps reconnecting to the port saved in its
        // preferences.
        server = new DispatchServer(port, "stubs/dispatch/dispatch-data.txt");
        server.start();
        assertTrue(TestHost.waitFor(Core::getSuccessAuth, 20000));
    }
}
