package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.List;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.OrderViewAct;

/** What Network makes of the server's orders: their text, and the states the current order moves between. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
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

    @Test
    public void anOrderIsParsedFromTheServersStringField() throws Exception {
        login();
        Network.getInstance().sendParkingOrdersReq(3); // Центр, no free orders: what comes next is its list
        assertNotNull(server.waitLog("PARK_ORDERS(10) park=3 0 orders", 5000));
        String hourly = "\u0001ул. Мира, 1\u0002Анна\u0003Вокзал\u000525.12.30 09:30\u0006счётчик\u0007Час"
                + "\u0008Вход\r\nсо двора\u0009450,5\nH\u000b+7999\u000e";
        String country = "\u0001пр. Победы, 15\u0003пос. Заречный\u0009900\nO";
        byte[] text = (hourly + "\u0004" + country + "\u0004").getBytes(Charset.forName("windows-1251"));
        raw(bytes(10).s(2).i(text.length).i(7001).i(7002).raw(text), uni(32, new Bytes().s(2).i(7001).b(1).i(0).i(0).i(7002).b(0).i(0).i(0)));
        assertTrue(TestHost.waitFor(() -> Core.getOrdersList().size() == 2 && Core.getOrdersList().get(0).id == 7001
                && Core.getOrdersList().get(0).isPrior, 5000)); // uni 32 comes last: the list is whole

        List<OrderListItem> list = Core.getOrdersList();
        OrderListItem o = list.get(0);
        assertEquals("ул. Мира, 1", o.sourceAddress);
        assertEquals("Анна", o.customer);
        assertEquals("Вокзал", o.destAddress);
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm").parse("25.12.30 09:30").getTime(), o.preTimeMsec);
        assertEquals("счётчик", o.counterName);
        assertEquals("Час", o.counterTariff);
        assertEquals("Вход\nсо двора", o.comments); // \r is the line break; the \n after it is skipped
        assertEquals(450.5f, o.amount, 0);
        assertTrue(o.isHourly && !o.isCountry && o.isPrior);
        assertEquals("+7999", o.clientPhone); // an unknown control character is dropped
        assertTrue(list.get(1).isCountry && !list.get(1).isHourly && !list.get(1).isPrior);
        assertEquals("", list.get(1).customer);
        assertEquals(0, list.get(1).preTimeMsec);
    }

    @Test
    public void theCurrentOrderMovesOnlyForwardAndAnOfferNotAnsweredInTimeIsDropped() throws Exception {
        login();
        server.command("offer 102 5001");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.NewOrder, 5000));
        Network.getInstance().sendConfirmIncomingOrder(Orders.getCurrentOrder(), (byte) 5);
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.Accepted, 5000));

        raw(bytes(28)); // the server: at place
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.AtPlace, 5000));
        byte[] text = "\u0001ул. Ленина, 1".getBytes(Charset.forName("windows-1251"));
        raw(bytes(20).i(5001).i(text.length).b(2).b(0).raw(text), uni(32, new Bytes().s(1).i(5001).b(0).i(0).i(0)));
        assertNotNull(server.waitLog("ORDER_EXTRA", 5000));
        TestHost.waitFor(() -> false, 300); // the order came again as accepted: it stays at place
        assertEquals(OrderState.AtPlace, Orders.getCurrentOrderState());
        raw(bytes(29)); // the server: inside; the app confirms it
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.Inside, 5000));
        assertNotNull(server.waitLog("app> INSIDE(29)", 5000));
        raw(bytes(28)); // at place again: not from inside
        TestHost.waitFor(() -> false, 300);
        assertEquals(OrderState.Inside, Orders.getCurrentOrderState());

        server.command("finish 5001");
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() == null, 5000));
        // offered for 4 s, of which the app keeps 3 back: one second to answer
        raw(bytes(20).i(5006).i(text.length).b(0).b(4).raw(text), uni(32, new Bytes().s(1).i(5006).b(0).i(0).i(0)));
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrderState() == OrderState.NewOrder, 5000));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        OrderViewAct offer = Robolectric.buildActivity(OrderViewAct.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderViewAct.class).putExtra("view", 2)).setup().get();
        assertTrue(TestHost.waitFor(offer::isFinishing, 3000));
        assertEquals(OrderState.None, Orders.getCurrentOrderState());
        assertEquals(null, Orders.getCurrentOrder());
        assertFalse(server.log().toString().contains("ORDER_CONFIRM(21) minutes=5 order=5006"));
    }

    /** The end of order 5002 is still kept (not confirmed) when the app starts anew, and the server sends the order again. */
    @Test
    public void anOrderKeptFromBeforeARestartComesAgainAsTheCurrentOne() throws Exception {
        login();
        org.robolectric.util.ReflectionHelpers.setField(Network.getInstance(), "currentOrder", null); // as after a restart
        OrderBox kept = new OrderBox();
        kept.setOrderId(5002);
        new OrderStorage(RuntimeEnvironment.getApplication()).saveOrderBox(1, kept);
        byte[] text = "\u0001ул. Ленина, 1".getBytes(Charset.forName("windows-1251"));
        raw(bytes(20).i(5002).i(text.length).b(2).b(0).raw(text), uni(32, new Bytes().s(1).i(5002).b(0).i(0).i(0)));
        assertNotNull(server.waitLog("app> INCOMING_ORDER_ACK(20)", 5000));
        assertTrue(TestHost.waitFor(() -> Orders.getCurrentOrder() != null && Orders.getCurrentOrder().id == 5002, 5000));
    }

    /** Start-waiting for an order while the driver has none is ignored. */
    @Test
    public void startWaitingWithoutACurrentOrderIsIgnored() throws Exception {
        login();
        org.robolectric.util.ReflectionHelpers.setStaticField(Orders.class, "currentOrder", null); // as after a restart
        raw(uni(122, new Bytes().i(5003)));
        TestHost.waitFor(() -> false, 300); // the main thread handles it without an order to mark
    }

    /** Driver 102 starts the app anew (no messages of an earlier test in its memory) and logs in. */
    private static void login() throws Exception {
        server.clearLog();
        TestHost.startApp();
        org.robolectric.util.ReflectionHelpers.setField(Network.getInstance(), "mMessageBox", new ru.zenrenix.www.utils.MessageBox());
        Preferences.getPreferences().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("login", "102").putString("carid", "55").commit();
        Preferences.setPassword("2222");
        Robolectric.buildActivity(MainAct.class).setup();
        assertNotNull(server.waitLog("srv> NO_ORDER_AFTER_AUTH", 15000));
        assertTrue(TestHost.waitFor(() -> Core.getSuccessAuth() && Core.getOnShift(), 5000));
        server.clearLog();
    }

    /** The dispatcher sends the messages' bytes as they are. */
    private static void raw(Bytes... messages) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (Bytes m : messages) {
            for (byte b : m.toByteArray()) {
                hex.append(String.format(" %02x", b & 255));
            }
        }
        assertEquals("ok", server.command("raw 102" + hex));
    }

    private static Bytes bytes(int id) {
        return new Bytes().b(id);
    }

    /** Uni message: 43, short id, int body size, body. */
    private static Bytes uni(int id, Bytes body) {
        return bytes(43).s(id).i(body.size()).raw(body.toByteArray());
    }

    /** Little-endian numbers, as the protocol has them. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes b(int v) {
            write(v);
            return this;
        }

        Bytes s(int v) {
            return b(v).b(v >> 8);
        }

        Bytes i(int v) {
            return s(v).s(v >> 16);
        }

        Bytes raw(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }
}
