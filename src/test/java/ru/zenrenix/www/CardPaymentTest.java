/*
 * Drives card payment of a trip's bill end to end under Robolectric, against a dispatch server and
 * a 2can server that run on free ports for the whole class. Robolectric does not open the screens
 * the app starts, so host() plays Android's part: it drains the started intents, builds the named
 * screens onto the screens stack and pauses the one below, records dispatcher messages and outside
 * intents, and destroys finished screens, resuming the one beneath. Every waitFor runs host()
 * before each check, so waiting also moves the screens along. Swipes and the jack are fed through
 * TestHost, and results are read from visible texts, the servers' logs and the payments the 2can
 * server recorded.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import ru.zenrenix.www.reader.CardReaderAct;
import ru.zenrenix.www.reader.CardReaderData;
import ru.zenrenix.www.reader.SignPaintAct;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.TaximeterAct;
import twocan.TwoCanServer;

/**
 * Paying a finished trip's bill by card: with the 2can reader in the audio jack (the reader SDK's
 * stand-in reads a swipe from a file, the 2can service's stand-in takes the payment) or through the
 * LifePay app; and the rules the reader screen follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentTest {
    /**
     * Two tracks joined by a newline; the tests make other cards by replacing the number, and
     * String.replace changes it in both tracks at once, so the screen shows the new last four
     * digits, as in "... 0002".
     */
    private static final String CARD = "%B4111111111111111^IVANOV/IVAN^2512101000000000000000000000000000000?\n"
            + ";4111111111111111=25121010000000000000?";
    /**
     * Shared by every test of the class; port 0 takes a free port, read back through getPort().
     */
    private static DispatchServer server;
    private static TwoCanServer twoCan;

    /**
     * Stack of the screens host() built, the top one last; only host() adds or removes, so read it
     * after a waitFor.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Text of each MessageForm in start order; JUnit makes a new instance per test, so this and
     * the other lists start empty in each test.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Intents with no component, such as the lifepay link the bill sends out.
     */
    private final List<Intent> intentsOut = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // The dispatch server answers from the data file given here.
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
        twoCan = new TwoCanServer(0);
        twoCan.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        twoCan.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // a new process: no button of the app has been clicked yet
        ReflectionHelpers.setStaticField(ImgButton.class, "lastClickTime", 0L);
        File swipe = File.createTempFile("card-swipe", ".txt");
        swipe.delete();
        System.setProperty("unnamed.swipe.file", swipe.getPath());
    }

    @After
    public void unbindLeftovers() {
        // Android unbinds what the app's closed screens left bound
        for (ServiceConnection c : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())) {
            RuntimeEnvironment.getApplication().unbindService(c);
        }
        // Runs what the unbinds posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCardSwipedOnTheBillIsConfirmedSignedAndPaidAndTheTerminateCarriesThePayment() throws Exception {
        BillAct bill = finishedTrip("use2CanReader");
        // Rounded to whole roubles as the reader screen shows it, e.g. "57.5" becomes 58 through
        // Math.round.
        int sum = Math.round(Float.parseFloat(Core.getTaximeterData().getSumStr()));
        bill.findViewById(R.id.cash_less).performClick();
        CardReaderAct reader = shown(CardReaderAct.class);
        // finishedTrip left the jack empty, so the screen opens on its "not found" page.
        assertTrue(waitFor(() -> texts(reader).contains("Card reader not found")));
        TestHost.plugReader(true);
        assertTrue(waitFor(() -> texts(reader).contains("Insert or swipe the card")));
        TestHost.swipeCard(CARD);
        assertTrue(waitFor(() -> texts(reader).contains("... 1111")));
        assertEquals(String.valueOf(sum), field(reader, R.id.editSumm).getText().toString());

        tap(reader, R.id.btnConfirm);
        SignPaintAct sign = shown(SignPaintAct.class);
        draw(sign.findViewById(R.id.canvas));
        sign.findViewById(R.id.confirmSignButton).performClick();
        assertTrue(waitFor(() -> top() == reader && texts(reader).contains("Send the receipt to the client?")));
        // The signature the pad saved; more than 100 dark pixels shows the stroke drawn by draw()
        // reached the file.
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sign.jpeg").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(darkPixels(saved) > 100);
        field(reader, R.id.editPhone).setText("+79990000009");
        tap(reader, R.id.btnConfirm);
        assertTrue(waitFor(() -> messages.contains("Receipt sent to +79990000009")));
        // The last recorded payment is the one just made, since the test waited for its receipt
        // message.
        TwoCanServer.Payment paid = twoCan.payments().get(twoCan.payments().size() - 1);
        assertEquals(sum, paid.amount);
        assertTrue(paid.signBytes > 0);
        assertEquals("SMS:+79990000009", paid.receiptTo);

        // The bill lists "Paid by card" and the sum as neighbouring texts, which the fenced form
        // of texts() matches whole.
        assertTrue(waitFor(() -> top() == bill && texts(bill).contains("|Paid by card|" + sum + "|")));
        tap(bill, R.id.goodTermBtn);
        // (float) sum prints as the server logs it, e.g. 58 as "58.0"; the payment id ties the
        // bill to the recorded payment.
        assertTrue(waitFor(() -> server.log().toString().contains("card payments of order 0: " + (float) sum + " by card *1111 payment " + paid.id)));
        assertTrue(waitFor(() -> server.log().toString().contains("TRIP_END border sum=" + (float) sum + " success=1")));
    }

    @Test
    public void withLifePayTheSumGoesToItsAppAndItsResultPaysTheBill() throws Exception {
        BillAct bill = finishedTrip("useLifePayReader");
        float sum = Core.getTaximeterData().getSum();
        bill.findViewById(R.id.cash_less).performClick();
        // The tap sends an intent with no component and finishes the bill, so the wait needs both.
        assertTrue(waitFor(() -> !intentsOut.isEmpty() && bill.isFinishing()));
        Uri lifePay = intentsOut.get(0).getData();
        assertEquals("lifepay", lifePay.getScheme());
        assertEquals(sum, Float.parseFloat(lifePay.getQueryParameter("amount")), 0.001);
        assertEquals("643", lifePay.getQueryParameter("currency"));
        assertEquals("Card payment", lifePay.getQueryParameter("description"));

        // The answer comes back as a tmdriver link opened on BillAct in a new task; its pan and
        // number reappear in the server log as "*4111" and "LP-7".
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tmdriver://lifepay?amount=" + sum + "&created=1797170000&pan=4111&number=LP-7"))
                .setClass(RuntimeEnvironment.getApplication(), BillAct.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(waitFor(() -> server.log().toString().contains("card payments of order 0: " + sum + " by card *4111 payment LP-7")));
        assertTrue(waitFor(() -> server.log().toString().contains("TRIP_END border sum=" + sum + " success=1")));
    }

    @Test
    public void aCardTheServiceRefusesShowsTheAppsMessageAndNothingIsPaid() throws Exception {
        CardReaderAct reader = readerOnTheBill();
        // Counted before the swipes, so the declined card can be shown to add nothing.
        int payments = twoCan.payments().size();
        TestHost.plugReader(true);
        assertTrue(waitFor(() -> texts(reader).contains("Insert or swipe the card")));
        // The service refuses this number: the app shows its message and goes back to waiting for
        // a card.
        TestHost.swipeCard(CARD.replace("4111111111111111", "4222222222222222"));
        assertTrue(waitFor(() -> messages.contains("Card not read: Card is not accepted")));
        assertTrue(texts(reader).contains("Insert or swipe the card"));

        // This card is read, and the payment for it is declined.
        TestHost.swipeCard(CARD.replace("4111111111111111", "4000000000000002"));
        assertTrue(waitFor(() -> texts(reader).contains("... 0002")));
        field(reader, R.id.editSumm).setText(""); // a cleared sum: the tap does nothing
        tap(reader, R.id.btnConfirm);
        field(reader, R.id.editSumm).setText("120");
        tap(reader, R.id.btnConfirm);
        assertTrue(waitFor(() -> messages.contains("Payment failed: Card declined")));
        assertTrue(texts(reader).contains("... 0002"));
        // No payment recorded, and the taximeter's card sum stays 0.
        assertEquals(payments, twoCan.payments().size());
        assertEquals(0, Core.getTaximeterData().getBankCardSum(), 0);
        // the driver leaves the reader; opened again from the bill it starts anew, with the bill's sum
        reader.onBackPressed();
        assertTrue(waitFor(() -> top() instanceof BillAct));
        top().findViewById(R.id.cash_less).performClick();
        CardReaderAct again = shown(CardReaderAct.class);
        // The 120 typed before is not kept: the new screen shows the bill's sum, 0 since no trip
        // was run.
        assertEquals("0", field(again, R.id.editSumm).getText().toString());
    }

    @Test
    public void onlyBothTracksAreSentAndWithoutTheirSpaces() throws Exception {
        CardReaderAct reader = readerOnTheBill();
        TestHost.plugReader(true);
        assertTrue(waitFor(() -> texts(reader).contains("Insert or swipe the card")));
        // one track is under the 100 characters of a swipe: it is read, and not sent
        TestHost.swipeCard(CARD.substring(CARD.indexOf(';')));
        File swipe = new File(System.getProperty("unnamed.swipe.file"));
        // The file is gone once the app has taken the swipe.
        assertTrue(waitFor(() -> !swipe.exists()));
        // waitFor returns false only if the condition never held, so the screen stayed on its
        // waiting page for the whole second.
        assertFalse(waitFor(() -> !texts(reader).contains("Insert or swipe the card"), 1000));
        assertEquals("", CardReaderData.currentPI.getConfirmTrack());

        // Spaces put into the name track.
        TestHost.swipeCard(CARD.replace("IVANOV/IVAN", "IVANOV /IVAN   "));
        assertTrue(waitFor(() -> texts(reader).contains("... 1111")));
        // Sent as both tracks without their spaces and without the newline between them.
        assertEquals(CARD.replace("\n", ""), CardReaderData.currentPI.getConfirmTrack());
    }

    @Test
    public void theReaderPagesFollowTheJackAndOnlyTheWaitingOnesGoBack() throws Exception {
        TestHost.startApp();
        Core.getTaximeterData().setSumStr("57.5");
        CardReaderAct reader = readerOnTheBill();
        // the bill's sum, rounded to whole roubles
        assertEquals("58", field(reader, R.id.editSumm).getText().toString());
        assertTrue(texts(reader).contains("Card reader not found"));
        TestHost.plugReader(true);
        assertTrue(waitFor(() -> texts(reader).contains("Insert or swipe the card")));
        TestHost.plugReader(false);
        assertTrue(waitFor(() -> texts(reader).contains("Card reader not found")));
        TestHost.plugReader(true);
        assertTrue(waitFor(() -> texts(reader).contains("Insert or swipe the card")));

        // a cancelled card: the screen waits for the next one
        TestHost.swipeCard(CARD);
        assertTrue(waitFor(() -> texts(reader).contains("... 1111")));
        // Cancel returns to waiting at once, so no wait is needed.
        tap(reader, R.id.btnCancel);
        assertTrue(texts(reader).contains("Insert or swipe the card"));
        TestHost.swipeCard(CARD);
        assertTrue(waitFor(() -> texts(reader).contains("... 1111")));

        // the signature: the reader stops while its pad is shown, and restarts when the screen comes back
        tap(reader, R.id.btnConfirm);
        SignPaintAct sign = shown(SignPaintAct.class);
        // Read while the pad is on top and the reader's screen is stopped.
        assertTrue(texts(reader).contains("The client must sign"));
        draw(sign.findViewById(R.id.canvas));
        sign.findViewById(R.id.confirmSignButton).performClick();
        assertTrue(waitFor(() -> top() == reader && texts(reader).contains("Send the receipt to the client?")));
        // another screen (a dispatcher's message) comes over the reader's and goes: the reader restarts, the page stays
        screens.get(screens.size() - 1).pause().stop();
        screens.get(screens.size() - 1).restart().resume();
        // For the 5 s no other page replaces the receipt question.
        assertFalse(waitFor(() -> !texts(reader).contains("Send the receipt to the client?"), 5000));
        tap(reader, R.id.btnCancel);
        assertTrue(waitFor(() -> top() instanceof BillAct));
    }

    /** Driver 102 (car 55, on shift) logged in with the card reader of that setting; a border trip, finished: its bill. */
    private BillAct finishedTrip(String reader) throws Exception {
        TestHost.startApp();
        // The reader type is the flag named by the argument; the 2can settings point at this
        // class's 2can server.
        Preferences.getPreferences().edit().putString("address", "127.0.0.1").putString("port", String.valueOf(server.getPort()))
                .putString("login", "102").putString("carid", "55").putBoolean(reader, true).putString("accountId", "1001")
                .putString("activateCode", "7777").putString("twoCanUrl", "http://127.0.0.1:" + twoCan.getPort()).commit();
        Preferences.setPassword("2222");
        // An empty jack makes the reader screen open on "Card reader not found".
        TestHost.plugReader(false);
        // Built outside screens, so host() never pauses or finishes it.
        Robolectric.buildActivity(MainAct.class).setup();
        // Waits for authorisation and for tariff 1 with a non-empty exec.
        assertTrue(waitFor(() -> Core.getSuccessAuth() && TariffStorage.getTariffById(1) != null
                && TariffStorage.getTariffById(1).exec.length > 0));
        // Border, City from the parks screen's menu
        Core.getTaximeterData().startBorder(false, false);
        Core.showTaximeter();
        TaximeterAct taximeter = shown(TaximeterAct.class);
        tap(taximeter, R.id.startAndPauseBtn);
        ((ImgButton) taximeter.findViewById(R.id.calcBtn)).doLongClick();
        return shown(BillAct.class);
    }

    /** The 2can reader's screen opened from a bill, the reader not yet in the jack. */
    private CardReaderAct readerOnTheBill() throws Exception {
        TestHost.startApp();
        Preferences.getPreferences().edit().putBoolean("use2CanReader", true).putString("accountId", "1001")
                .putString("activateCode", "7777").putString("twoCanUrl", "http://127.0.0.1:" + twoCan.getPort()).commit();
        TestHost.plugReader(false);
        // Built directly as the first screen, with no trip run; screens below it stay empty.
        screens.add(Robolectric.buildActivity(BillAct.class).setup());
        top().findViewById(R.id.cash_less).performClick();
        return shown(CardReaderAct.class);
    }

    /** Android's part: what the app starts comes on top (service messages are only noted), the screen below pauses and comes back. */
    private void host() {
        // getNextStartedActivity gives the most recent intent first, so inserting at index 0
        // restores start order.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        for (Intent i : started) {
            if (i.getComponent() == null) {
                intentsOut.add(i);
            } else if (i.getComponent().getClassName().equals(MessageForm.class.getName())) {
                messages.add(i.getStringExtra("msgf_text"));
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
                    if (!screens.isEmpty()) {
                        // The screen below stops before the new one is set up on top of it.
                        screens.get(screens.size() - 1).pause().stop();
                    }
                    screens.add(Robolectric.buildActivity(cls, i).setup());
                } catch (ClassNotFoundException e) {
                    // A class that cannot be found fails the test.
                    throw new AssertionError(e);
                }
            }
        }
        // Walks from the top down, so removing index k does not shift the entries still to visit.
        for (int k = screens.size() - 1; k >= 0; k--) {
            if (screens.get(k).get().isFinishing()) {
                boolean wasTop = k == screens.size() - 1;
                screens.remove(k).pause().stop().destroy();
                // Only a finished top resumes the one below: with [bill, reader, pad] and the pad
                // finished, the reader restarts; a finished screen lower down leaves the top as it
                // is.
                if (wasTop && !screens.isEmpty()) {
                    screens.get(screens.size() - 1).restart().resume();
                }
            }
        }
    }

    private Activity top() {
        // Null while no screen is built; shown() then keeps waiting, since isInstance(null) is
        // false.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds unless the caller gives a limit.
        return waitFor(condition, 10000);
    }

    private boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // host() runs before every check, so screens started while waiting are built in time.
        return TestHost.waitFor(() -> {
            host();
            return condition.getAsBoolean();
        }, ms);
    }

    private <T extends Activity> T shown(Class<T> cls) throws InterruptedException {
        assertTrue(cls.getSimpleName() + " shown", waitFor(() -> cls.isInstance(top())));
        return cls.cast(top());
    }

    /** The driver's finger on a button of the screen, a moment after the last one (the app ignores quicker ones). */
    private static void tap(Activity a, int id) {
        // The main looper's clock moves 600 ms, past the 500 ms within which SimpleButton ignores
        // a second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.findViewById(id).performClick();
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** The visible texts of the screen, "|" before and after each. */
    private static String texts(Activity a) {
        // The leading "|" fences every text on both sides, so a check like "|Paid by card|58|"
        // matches whole texts only.
        StringBuilder out = new StringBuilder("|");
        collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Hidden or gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so no "||" appears; buttons are TextViews, so their labels are
        // included.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A signature: one stroke of the finger across the pad. */
    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        // All three events share one down time, making a single stroke of two segments.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 130, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 280, 60, 0));
    }

    private static int darkPixels(Bitmap b) {
        int dark = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // The lowest byte of a pixel's colour is its blue channel; under 100 of 255 counts
                // as dark.
                if ((b.getPixel(x, y) & 0xff) < 100) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
