/*
 * Checks which sound SoundManager picks for each SoundEvents value by queueing events and reading
 * the names TestHost records. Before each test, the app is started, a recording media player is
 * installed, playing is switched on and the disconnect delay is set to -1. After each test,
 * playing is switched off and the queue is run, so leftover sounds do not reach the next test.
 * play() queues its events, advances the main looper and returns the recorded list.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.media.SoundEvents;

/** Which sound SoundManager plays for an event: the built-in one, the settings' file, or none. */
@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {
    /**
     * An absolute path: the same string is stored in the settings and comes back as the played
     * name, so the expected lists compare against it directly.
     */
    private static final String BELL = new File("stubs/dispatch/sounds/bell.wav").getAbsolutePath();

    @Before
    public void soundOn() {
        TestHost.startApp();
        TestHost.mediaPlayer();
        SoundManager.setIsPlay(true);
        // a connection of an earlier test that comes and goes plays no disconnect sound here
        Preferences.getPreferences().edit().putString("disconnectSoundDelay", "-1").commit();
    }

    @After
    public void soundOff() {
        SoundManager.setIsPlay(false);
        // The queue is run while playing is off, so queued events are dropped rather than heard by
        // the next test.
        SoundManager.playQueue();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the events one after another; what was heard. */
    private static List<String> play(SoundEvents... events) {
        for (SoundEvents e : events) {
            SoundManager.playEvent(e);
        }
        // Allows 300 ms of looper time per event plus 300 ms; three events get 1200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300L * events.length + 300));
        return TestHost.soundsPlayed();
    }

    @Test
    public void eachEventHasItsBuiltInSound() {
        assertEquals(Arrays.asList("r_tele4", "talk", "power", "protect", "inv1", "basetry", "prize"),
                play(SoundEvents.Message, SoundEvents.InternalMessage, SoundEvents.Disconnect, SoundEvents.IncomingOrder,
                        SoundEvents.FreeOrder, SoundEvents.RefuseOrder, SoundEvents.PrizeOrder));
    }

    @Test
    public void aFileInTheSettingsReplacesTheBuiltInSoundExceptForPrizeOrders() {
        Preferences.getPreferences().edit().putString("messageSound", BELL).putString("freeOrderSound", BELL).commit();
        // Only the message and free-order keys are set, so IncomingOrder still gives its built-in
        // protect, and PrizeOrder still gives prize.
        assertEquals(Arrays.asList(BELL, "protect", BELL, "prize"),
                play(SoundEvents.Message, SoundEvents.IncomingOrder, SoundEvents.FreeOrder, SoundEvents.PrizeOrder));
    }

    @Test
    public void locationEventsPlayOnlyAFileAndCachedPacketsNothing() {
        // With no files set, neither location event is heard, and CachedPacket gives nothing
        // either.
        assertEquals(Arrays.asList(), play(SoundEvents.LoseLocation, SoundEvents.NewLocation, SoundEvents.CachedPacket));
        Preferences.getPreferences().edit().putString("newLocationSound", BELL).commit();
        // Only newLocationSound is set, so LoseLocation stays silent and only one BELL is heard.
        assertEquals(Arrays.asList(BELL), play(SoundEvents.LoseLocation, SoundEvents.NewLocation));
    }

    @Test
    public void theAlertRepeatsInPlaceOfEventsAndSoundOffDropsThem() {
        Preferences.getPreferences().edit().putString("soundAlert", BELL).commit();
        SoundManager.playAlert();
        List<String> heard = play(SoundEvents.Message, SoundEvents.Disconnect);
        // The alert repeats over the idle time, so at least two plays are expected, all of them
        // BELL; the events' own sounds never appear.
        assertTrue(heard.size() >= 2);
        assertEquals(Collections.nCopies(heard.size(), BELL), heard);

        SoundManager.stopEvent();
        SoundManager.setIsPlay(false);
        // A fresh recording player, so the empty list below shows only what the two events produce
        // after stopEvent and sound-off.
        TestHost.mediaPlayer();
        assertEquals(Arrays.asList(), play(SoundEvents.Message, SoundEvents.Disconnect));
    }
}
