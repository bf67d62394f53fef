/*
 * Drives ZelloAct against the com.zello.sdk classes, which read their contacts and events from the
 * data file named in a system property. Each test clears the static Zello bridges, starts the app,
 * and turns Zello on for login 101. It then builds the activity and advances the paused main
 * looper, so the SDK's scheduled sign-in, channel selection and incoming message run in virtual
 * time. The data file gives the channel "Taxi drivers" with 3 users, five contacts in all, and one
 * incoming message.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zello.sdk.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.zenrenix.www.ui.ZelloAct;

/** The Zello screen with Zello on in the settings, driving the SDK's stand-in (its sample contacts). */
@RunWith(RobolectricTestRunner.class)
public class ZelloTest {
    private ZelloAct act;

    @Before
    public void zelloOn() {
        // a fresh app process: no Zello bridge yet
        ReflectionHelpers.setStaticField(Zello.class, "instance", null);
        ReflectionHelpers.setStaticField(Core.class, "zello", null);
        // This must be set before startApp and the activity, which reach the Sdk; dropDataFile
        // clears it after each test.
        System.setProperty(Sdk.DATA_FILE_PROPERTY, "stubs/java/com/zello/sdk/zello-sdk.txt");
        TestHost.startApp();
        // This is written after startApp, because Preferences needs the context that startApp sets
        // in Core.
        Preferences.getPreferences().edit().putString("login", "101").putBoolean("use_zello", true).commit();
    }

    @After
    public void dropDataFile() {
        System.clearProperty(Sdk.DATA_FILE_PROPERTY);
    }

    /** On a device with the Zello app: opens the screen, lets it sign in and select the first channel. */
    private void openSignedIn() {
        // Without the launcher activity the screen reports that the app is not installed, as the
        // last test checks.
        TestHost.installZelloApp();
        open();
    }

    private void open() {
        act = Robolectric.buildActivity(ZelloAct.class).setup().get();
        // Work queued on the main looper runs only when it is idled. The 6000 ms cover the sign-in
        // and the selection of the first channel.
        idle(6000);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void touchTalk(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and (10, 10) lies inside the button. Each call
        // sends a single action, so a press is DOWN, then UP in a second call.
        act.findViewById(R.id.talk).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        // 500 ms lets the screen show the SDK's reply.
        idle(500);
    }

    @Test
    public void theScreenShowsTheSelectedChannelAndItsStatus() {
        openSignedIn();
        assertEquals("Taxi drivers", text(R.id.contact_name));
        assertEquals("3 users", text(R.id.contact_status));
        assertEquals(View.VISIBLE, act.findViewById(R.id.talk_screen).getVisibility());
    }

    @Test
    public void talkPressedSendsAMessageAndReleasedEndsIt() {
        openSignedIn();
        touchTalk(MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, act.findViewById(R.id.message_info).getVisibility());
        assertEquals("Taxi drivers", text(R.id.message_name));
        assertEquals("Sending", text(R.id.message_status));

        touchTalk(MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.message_info).getVisibility());
    }

    @Test
    public void anotherContactChosenIsShown() {
        openSignedIn();
        act.findViewById(R.id.change_contact).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the data file's five contacts; item 1 is "Dispatcher".
        assertEquals(5, list.getListView().getCount());
        shadowOf(list).clickOnItem(1);
        idle(500);
        // Choosing an item closes the list.
        assertFalse(list.isShowing());
        assertEquals("Dispatcher", text(R.id.contact_name));
        assertEquals("On duty", text(R.id.contact_status));
    }

    @Test
    public void anIncomingMessageShowsItsSender() {
        openSignedIn();
        // the data file's message comes in through the channel 12 s after the sign-in
        idle(7000);
        // open() already ran 6 s; 6 + 7 = 13 s passes the 12 s after sign-in at which the message
        // arrives.
        assertEquals(View.VISIBLE, act.findViewById(R.id.message_info).getVisibility());
        // The channel name comes first, then the sender after a backslash; the Java literal
        // escapes it as \\.
        assertEquals("Taxi drivers \\ Dispatcher", text(R.id.message_name));
        assertEquals("Receiving", text(R.id.message_status));
    }

    @Test
    public void withoutTheZelloAppTheScreenSaysItIsNotInstalled() {
        open();
        // Without installZelloApp the screen hides the talk controls and shows the not-installed
        // text.
        assertEquals(View.VISIBLE, act.findViewById(R.id.app_state).getVisibility());
        assertEquals(act.getString(R.string.ptt_app_not_installed), text(R.id.app_state));
        assertEquals(View.GONE, act.findViewById(R.id.talk_screen).getVisibility());
        assertTrue(act.findViewById(R.id.contact_not_selected).getVisibility() == View.VISIBLE);
    }
}
