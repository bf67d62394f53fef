/*
 * Drives the app's messaging against a local DispatchServer, which is started anew for each test,
 * and checks the rules of DrvMessages through direct calls. Each end-to-end test logs in as driver
 * 101. Before each test, the static state of DrvMessages and ImgButton is put back by reflection
 * so nothing carries over from one test to the next. After each test, the app leaves the
 * connection before the server stops. Robolectric only records the screens the app asks Android to
 * start, so opened finds each request and builds that screen.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MessageChainsAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;

/** The driver's messages with the dispatcher, against the dispatch stand-in, as driver 101; and the rules of DrvMessages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Created anew in freshApp for each test; port 0 lets it take a free port, which login reads
     * back through getPort.
     */
    private DispatchServer server;

    /**
     * newOpponents is cleared in place rather than replaced, since getStaticField hands back the
     * list DrvMessages itself holds.
     */
    @Before
    public void freshApp() throws Exception {
        // what a new process starts with: no messages, nothing unread, no templates' version
        ReflectionHelpers.setStaticField(DrvMessages.class, "versionTemplates", 0);
        ((List<?>) ReflectionHelpers.getStaticField(DrvMessages.class, "newOpponents")).clear();
        // Empties the unread list so the greeting sent at login is entry 0 and the dispatcher's
        // message makes the count 2.
        DrvMessages.dropNewMessages();
        // With the three screen references cleared, no screen built in an earlier test is left
        // registered with DrvMessages.
        DrvMessages.setIncomingMessageAct(null);
        DrvMessages.setMessageChainsActivity(null);
        DrvMessages.setPersonalMessagesActivity(null);
        // the clock starts again with each test: the buttons' throttle forgets the last test's taps
        ReflectionHelpers.setStaticField(ImgButton.class, "lastClickTime", 0L);
        // The same data file also feeds NavigationTest and OrderFiltersTest, so driver 101's login
        // and password 1111 are accepted by it.
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
    }

    /**
     * The app leaves the server before the test ends: the connection's thread, dropped, would read
     * the settings while Robolectric resets them for the next test, and die.
     */
    @After
    public void stopServer() throws Exception {
        // stop comes before disconnect; the wait then polls until the connection state reads 1,
        // for at most 5000 ms.
        Network.getInstance().stop();
        Network.getInstance().disconnect();
        TestHost.waitFor(() -> Network.getInstance().getConnectionServerState() == 1, 5000);
        // A condition that never holds turns waitFor into a plain 300 ms pause before the server
        // is taken down.
        TestHost.waitFor(() -> false, 300);
        // The server stops last, once the app has left it.
        server.stop();
    }

    @Test
    public void theServersGreetingPopsUpAndTheMessagesButtonShowsItsChainMarkedNew() throws Exception {
        // login leaves the parks screen up; the greeting the server sends at login is what asks
        // for IncomingMessageAct.
        ParkListAct parks = login();
        opened(IncomingMessageAct.class);
        // The greeting is entry 0 because freshApp emptied the unread list before this login.
        assertEquals("Добро пожаловать на смену", DrvMessages.getNewMessages().get(0).text);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a button lets one tap through in half a second
        parks.findViewById(R.id.messagesBtn).performClick();
        // The tap asks Android for MessageChainsAct, and opened builds it from that request.
        ListView chains = opened(MessageChainsAct.class).findViewById(R.id.list);
        // One chain only, the greeting's sender with opponent "@", still marked new since the
        // chain screen alone does not mark it read.
        assertEquals(1, chains.getAdapter().getCount());
        DrvMessages.MessageChain chain = (DrvMessages.MessageChain) chains.getAdapter().getItem(0);
        assertEquals("@", chain.opponent);
        assertTrue(chain.hasNew);
    }

    @Test
    public void theDriversAnswerToTheDispatcherReachesTheStandInAndIsMarkedDelivered() throws Exception {
        login();
        // The server is told to send driver 101 a message from the opponent named in the command.
        server.command("msg 101 Диспетчер Где вы?");
        // the greeting and the dispatcher's message pop up together
        assertTrue(TestHost.waitFor(() -> DrvMessages.getNewMessages().size() == 2, 5000));
        ListView popup = opened(IncomingMessageAct.class).findViewById(R.id.list);
        // Row 0 is the greeting, row 1 the dispatcher's message; the row's view is built from the
        // adapter because performItemClick needs a view to pass on.
        popup.performItemClick(popup.getAdapter().getView(1, null, popup), 1, 1);
        PersonalMessagesAct chat = opened(PersonalMessagesAct.class);
        assertEquals("Диспетчер", chat.getOpponent());

        ((EditText) chat.findViewById(R.id.msgEdit)).setText("Еду");
        chat.findViewById(R.id.btnSend).performClick();
        // Waits up to 5 s for the server's log to show the app's outgoing message, with the
        // opponent and the text joined by a colon.
        assertTrue(TestHost.waitFor(() -> server.log().toString().contains("app> MESSAGE(15) \"Диспетчер:Еду\""), 5000));
        // Index 1 is the driver's answer, after the dispatcher's message at 0; the wait shows that
        // delivered turns true after the send rather than at once.
        assertTrue(TestHost.waitFor(() -> DrvMessages.getPersonalMessages("Диспетчер").get(1).delivered, 5000));
        // rowTime reads row 1's time text, where the chat shows the delivery mark as a suffix.
        assertTrue(rowTime(chat, 1).endsWith(" delivered"));
    }

    @Test
    public void aServerTemplateFillsTheFieldAndAnEmptyFieldSendsNothing() throws Exception {
        login();
        // Three templates must have come from the server before the dialog opens, else item 1
        // would not be there.
        assertTrue(TestHost.waitFor(() -> DrvMessages.getAllTemplates().size() == 3, 5000));
        // The chat is built directly with the opponent extra, the same one the app's own intents
        // carry, instead of through a popup.
        PersonalMessagesAct chat = Robolectric.buildActivity(PersonalMessagesAct.class,
                new Intent().putExtra("opponent", "Диспетчер")).setup().get();
        EditText edit = chat.findViewById(R.id.msgEdit);
        chat.findViewById(R.id.btnTemplates).performClick();
        // Item 1, the second template, fills the message field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Буду через 5 минут", edit.getText().toString());

        // The field holds only spaces, which counts as empty; the log is cleared so any send after
        // this point would show.
        edit.setText("  ");
        server.clearLog();
        chat.findViewById(R.id.btnSend).performClick();
        TestHost.waitFor(() -> false, 500);
        // waitLog returns null when the line has not appeared within its 1 ms limit; the 500 ms
        // pause before it already gave a send time to arrive.
        assertNull(server.waitLog("app> MESSAGE(15)", 1));
        assertTrue(DrvMessages.getPersonalMessages("Диспетчер").isEmpty());
    }

    @Test
    public void theChainsAreThereAgainAfterTheAppIsRestarted() throws Exception {
        login();
        server.command("msg 101 Диспетчер Где вы?");
        // Two chains, one for the greeting's sender and one for the dispatcher.
        assertTrue(TestHost.waitFor(() -> DrvMessages.getMessageChains().size() == 2, 5000));
        // closeApplication ends the app, and building MainAct again starts it as after a restart,
        // so the chains below come from what was saved.
        Core.closeApplication();

        Robolectric.buildActivity(MainAct.class).setup();
        List<String> chains = new ArrayList<>();
        for (DrvMessages.MessageChain chain : DrvMessages.getMessageChains()) {
            chains.add(chain.opponent + ": " + chain.lastText);
        }
        // containsAll ignores order; the collected list is the assertion's message, so a failure
        // shows what came back.
        assertTrue(chains.toString(), chains.containsAll(List.of("@: Добро пожаловать на смену", "Диспетчер: Где вы?")));
    }

    @Test
    public void chainsGroupByOpponentLatestFirstCountingTheirMessagesAndUnreadTillTheChatIsOpened() {
        // No server runs here: startApp and loadMessages give a store to which messages are added
        // directly, with their times in ms.
        TestHost.startApp();
        DrvMessages.loadMessages();
        DrvMessages.addIncomingMessage("17", "first", 1000_000L);
        DrvMessages.addIncomingMessage("Диспетчер", "second", 2000_000L);
        DrvMessages.addIncomingMessage("17", "third", 3000_000L);
        // send stores the driver's own message in the chain even with no connection, as lastText
        // shows below.
        DrvMessages.send("Диспетчер", "fourth");

        List<DrvMessages.MessageChain> chains = DrvMessages.getMessageChains();
        // Latest first: the send happens now, later than chain 17's last message at 3000000 ms, so
        // the dispatcher's chain leads; toString is the opponent with its message count in
        // brackets, 2 here.
        assertEquals("Диспетчер (2)", chains.get(0).toString());
        assertEquals("fourth", chains.get(0).lastText);
        assertEquals("17 (2)", chains.get(1).toString());
        assertEquals("third", chains.get(1).lastText);
        // Each chain holds an unread incoming message, "second" and "third" respectively.
        assertTrue(chains.get(0).hasNew && chains.get(1).hasNew);

        // Marking 17's messages read clears only its flag; the dispatcher's stays set.
        DrvMessages.removeUnreadedMessages("17");
        chains = DrvMessages.getMessageChains();
        assertTrue(chains.get(0).hasNew);
        assertFalse(chains.get(1).hasNew);
    }

    @Test
    public void autoDeleteDropsTheMessagesOlderThanItsHoursAtLoadAndDeleteAllDropsEvery() {
        TestHost.startApp();
        DrvMessages.loadMessages();
        long now = System.currentTimeMillis();
        // Times are relative to now, 48 h and 1 h back, so a 24 h limit keeps exactly one.
        DrvMessages.addIncomingMessage("Диспетчер", "two days old", now - 48 * 3600_000L);
        DrvMessages.addIncomingMessage("Диспетчер", "an hour old", now - 3600_000L);
        // Saved first, because the age limit is applied when messages are loaded, not when they
        // are added.
        DrvMessages.saveMessages();

        // The setting holds hours as a string; commit writes it before loadMessages reads it.
        Preferences.getPreferences().edit().putString("auto_delete_message_time", "24").commit();
        DrvMessages.loadMessages();
        List<String> texts = new ArrayList<>();
        for (DrvMessages.PersonalMessage m : DrvMessages.getPersonalMessages("Диспетчер")) {
            texts.add(m.text);
        }
        assertEquals(List.of("an hour old"), texts);

        // With 0 hours every message is older than the limit, so all go and isNotNullMessages
        // turns false.
        DrvMessages.autoDeleteMsgsByTime(0);
        assertFalse(DrvMessages.isNotNullMessages());
    }

    /** Driver 101 logs in; the parks screen is up. */
    private ParkListAct login() throws Exception {
        // The address, port and login are stored before MainAct is built, which connects using
        // them.
        TestHost.startApp();
        Preferences.getPreferences().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("login", "101").commit();
        Preferences.setPassword("1111");
        Robolectric.buildActivity(MainAct.class).setup();
        // Login is over once the server logs its NO_ORDER_AFTER_AUTH reply, within 15 s, and the
        // app's own auth flag is set.
        assertNotNull(server.waitLog("srv> NO_ORDER_AFTER_AUTH", 15000));
        assertTrue(TestHost.waitFor(Core::getSuccessAuth, 5000));
        // The parks screen is built by the test, not found among the recorded start requests.
        return Robolectric.buildActivity(ParkListAct.class).setup().get();
    }

    /**
     * Builds the row's view from the adapter and reads its timeText, which carries the time and
     * any delivery mark.
     */
    private static String rowTime(PersonalMessagesAct chat, int row) {
        ListView list = chat.findViewById(R.id.list);
        return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.timeText)).getText().toString();
    }

    /** The screen of that class the app opened last, created and shown as Android does. */
    private static <T extends Activity> T opened(Class<T> cls) throws Exception {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] found = {null};
        TestHost.waitFor(() -> {
            // Each pass drains every start request recorded so far and keeps the last one for cls;
            // requests for other screens are dropped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 5000);
        // waitFor's result is not checked here; this assert names the screen that never opened.
        assertNotNull(cls.getSimpleName() + " opened", found[0]);
        // Building from the found intent gives the screen the extras the app put on it.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }
}
