package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.CombinedOrdersAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.TaximeterAct;

/** A combined order (one trip, several clients) from the stand-in, run from the taximeter. */
@RunWith(RobolectricTestRunner.class)
public class CombinedOrdersTest {
    private static DispatchServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is not fixed here; other tests read it back with getPort() when they log in.
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The last screen of the class the app asked Android to start, started. */
    private static <T extends Activity> T started(Class<T> cls) {
        // Pending main-looper work runs first, so starts it posts are recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // This drains the whole queue and keeps the last match; starts of other screens are
        // dropped and later calls will not see them.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                last = next;
            }
        }
        assertNotNull(cls.getSimpleName() + " started", last);
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, last).setup().get();
    }

    /** A tap a second after the last one (the app's buttons let through one tap in half a second). */
    private static void tap(android.view.View button) {
        // Advancing the clock by a second gets past the half-second throttle, whatever the last
        // tap was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.performClick();
    }

    private static Intent currentOrderView() {
        return new Intent(RuntimeEnvironment.getApplication(), OrderViewAct.class).putExtra("view", 2);
    }

    @Test
    public void aCombinedOrderTakenOpensFromTheTaximeterWithBothClientsAndTheNextClientReachesTheServer() throws Exception {
        OrderFiltersTest.login(server);
        server.command("offer 101 5007");
        // The id and both combined clients must be present in the same poll; the wait gives up
        // after 5000 ms.
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == 5007
                && Orders.getCurrentOrder().combinedOrders.size() == 2, 5000));

        // taken for 10 minutes, as the order screen's minutes do; at place, then the clients get in
        Network.getInstance().sendConfirmIncomingOrder(Orders.getCurrentOrder(), (byte) 10);
        // The at-place tap needs the order already Accepted.
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == Enums.OrderState.Accepted, 5000));
        // Each button gets its own OrderViewAct built from currentOrderView(), so the second
        // screen is set up after the first tap was handled.
        tap(Robolectric.buildActivity(OrderViewAct.class, currentOrderView()).setup().get().findViewById(R.id.atPlaceButton));
        tap(Robolectric.buildActivity(OrderViewAct.class, currentOrderView()).setup().get().findViewById(R.id.insideButton));
        tap(started(TaximeterAct.class).findViewById(R.id.btn_order));

        // This fails unless the btn_order tap started the combined screen.
        CombinedOrdersAct combined = started(CombinedOrdersAct.class);
        ListView rows = combined.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // getView with no recycled view inflates the first row, and its btn_fast belongs to client
        // 7001.
        tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_fast));
        assertNotNull(server.waitLog("client 7001: at place", 5000));
        // the stand-in sends the order back changed: that client is at place, the other one not yet
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder().combinedOrders.getByID(7001).gprsState
                == Enums.GPRSOrderStateEnum.AtPlace, 5000));
        // The tap changes only its own row's client, so 7002 stays Accepted.
        assertEquals(Enums.GPRSOrderStateEnum.Accepted, Orders.getCurrentOrder().combinedOrders.getByID(7002).gprsState);
    }
}
