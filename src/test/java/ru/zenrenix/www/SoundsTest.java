/*
 * Runs the app against a DispatchServer started for each test and checks the sounds end to end: an
 * offer, a message, a lost connection, a sound file pushed by the server, and files chosen in
 * SoundPreferencesAct. Setup resets SoundStorage's two static version counters to 0, then starts
 * the app with a recording media player. Teardown stops the server and silences the app. login()
 * stores driver 101's connection settings and password, builds MainAct and then ParkListAct, and
 * waits for Core to report a successful auth. logged() and played() are the predicates the tests
 * poll through TestHost.waitFor.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListView;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import dispatch.DispatchServer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ui.BrowseFileAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.preferences.SoundPreferencesAct;

/** The sounds of the app's events, the server's sounds and the sound settings, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    private static final File BELL = new File("stubs/dispatch/sounds/bell.wav");
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        // Built with port 0; the real port is read back through getPort() when login() writes the
        // settings.
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
        // a fresh app process: it knows no server sounds yet
        ReflectionHelpers.setStaticField(SoundStorage.class, "versionSound", 0);
        ReflectionHelpers.setStaticField(SoundStorage.class, "versionSoundPlayRule", 0);
        TestHost.startApp();
        TestHost.mediaPlayer();
    }

    @After
    public void stopServer() {
        server.stop();
        // the app goes quiet, its queued sounds dropped
        SoundManager.setIsPlay(false);
        SoundManager.playQueue();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Driver 101 starts the app (launcher, then the parks screen, which turns sounds on) and logs in. */
    private void login() throws Exception {
        Preferences.getPreferences().edit().putString("address", "127.0.0.1")
                .putString("port", String.valueOf(server.getPort())).putString("login", "101").commit();
        Preferences.setPassword("1111");
        Robolectric.buildActivity(MainAct.class).setup();
        Robolectric.buildActivity(ParkListAct.class).setup();
        // The connection runs on its own thread, so auth is polled for up to 15 s instead of being
        // checked once.
        assertTrue(TestHost.waitFor(Core::getSuccessAuth, 15000));
    }

    private boolean logged(String text) {
        // Matches by substring anywhere in a line, so "app> PROPERTIES_ACK" is found whatever
        // follows it on that line.
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    private static boolean played(String sound) {
        // Built-in sounds are recorded by name, such as "protect"; files are recorded by their
        // path.
        return TestHost.soundsPlayed().contains(sound);
    }

    @Test
    public void anOfferedOrderPlaysTheOrderSound() throws Exception {
        login();
        // The offer is sent only after the app has acknowledged the properties, so it arrives once
        // the login exchange is done.
        assertTrue(TestHost.waitFor(() -> logged("app> PROPERTIES_ACK"), 10000));
        server.command("offer 101 5001");
        assertTrue(TestHost.waitFor(() -> played("protect"), 10000));
    }

    @Test
    public void aNewMessagePlaysTheMessageSound() throws Exception {
        login();
        // the dispatcher's greeting of the data file comes with the login
        assertTrue(TestHost.waitFor(() -> played("r_tele4"), 10000));
    }

    @Test
    public void aLostConnectionPlaysTheDisconnectSoundAfterItsDelay() throws Exception {
        // A delay of "10" is checked on both sides: after 9 s of looper time the power sound is
        // still absent, and after 11 s it has played.
        Preferences.getPreferences().edit().putString("disconnectSoundDelay", "10").commit();
        login();
        server.stop();
        // Looper time is advanced only once the state reads 1, so the 9 s and 2 s idles below are
        // counted from that point.
        assertTrue(TestHost.waitFor(() -> Network.getInstance().getConnectionServerState() == 1, 15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(played("power"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(played("power"));
    }

    @Test
    public void aSoundTheServerPushesIsSavedAndPlaysWhenTheTaximeterStarts() throws Exception {
        login();
        // The file is kept in the app's private files folder and must match bell.wav byte for
        // byte.
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("7.s");
        assertTrue(TestHost.waitFor(() -> SoundStorage.getVersionSound() == 1 && SoundStorage.getVersionSoundPlayRule() == 1, 10000));
        assertArrayEquals(Files.readAllBytes(BELL.toPath()), Files.readAllBytes(saved.toPath()));
        // rule 1 of the data file (Sound[Play] = 7) is played when the taximeter starts: a border trip
        Core.getTaximeterData().startBorder(false, false);
        // The pushed sound is recorded by the saved file's path, not by a built-in name.
        assertTrue(TestHost.waitFor(() -> played(saved.getPath()), 5000));
    }

    @Test
    public void aFileChosenInTheSettingsReplacesTheEventsSound() throws Exception {
        // The copy on external storage is what the file browser lists and what the setting ends up
        // holding.
        File sdcardBell = new File(Environment.getExternalStorageDirectory(), "bell.wav");
        sdcardBell.getParentFile().mkdirs();
        Files.copy(BELL.toPath(), sdcardBell.toPath());
        SoundPreferencesAct settings = Robolectric.buildActivity(SoundPreferencesAct.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        screen.onItemClick(null, null, 0, 0); // Message
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The browse button starts BrowseFileAct for a result; the test builds that activity
        // itself from the started intent.
        dialog.findViewById(R.id.browseButton).performClick();

        Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
        BrowseFileAct picker = Robolectric.buildActivity(BrowseFileAct.class, browse).setup().get();
        ListView files = picker.findViewById(R.id.list);
        files.performItemClick(null, 1, 1); // after ".."
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the settings screen by hand, and OK
        // then stores the chosen path, as the assertion below checks.
        shadowOf(settings).receiveResult(browse, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(sdcardBell.getPath(), Preferences.getMessageSound());
        login();
        // The dispatcher's greeting now plays the chosen file, and the built-in r_tele4 is never
        // heard.
        assertTrue(TestHost.waitFor(() -> played(sdcardBell.getPath()), 10000));
        assertFalse(played("r_tele4"));
    }

    @Test
    public void aMissingFileCannotBePlayedAndItsEventPlaysNothing() throws Exception {
        SoundPreferencesAct settings = Robolectric.buildActivity(SoundPreferencesAct.class).setup().get();
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0); // Order
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editText)).setText("/sdcard/no-such-sound.wav");
        // Playing a path that does not exist shows the err_play toast, yet OK still stores that
        // path as the order sound.
        dialog.findViewById(R.id.playButton).performClick();
        assertEquals(settings.getString(R.string.err_play), ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/sdcard/no-such-sound.wav", Preferences.getOrderSound());

        login();
        // Waits for the greeting's sound, then installs a fresh player, so the list holds only
        // what the offer and the later message produce.
        assertTrue(TestHost.waitFor(() -> played("r_tele4"), 10000));
        TestHost.mediaPlayer();
        server.command("offer 101 5003");
        assertTrue(TestHost.waitFor(() -> logged("app> INCOMING_ORDER_ACK"), 10000));
        // the sound after it still plays: the missing one was skipped
        server.command("msg 101 @ after the order");
        assertTrue(TestHost.waitFor(() -> played("r_tele4"), 10000));
        // Exactly one entry: the offer with the missing order file added nothing to the list.
        assertEquals(java.util.Arrays.asList("r_tele4"), TestHost.soundsPlayed());
    }
}
