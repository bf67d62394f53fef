/*
 * Turns SDK Contact and AppState objects, filled in by reflection under the SDK's field names,
 * into AppZelloContact and AppZelloState. It then checks the status texts, icons and talk flags.
 * The activity is only built, never created, so it serves just as a context for strings and
 * drawables. For states, the tests check which text wins when several flags are set at once.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zello.sdk.AppState;
import com.zello.sdk.Contact;
import com.zello.sdk.ContactStatus;
import com.zello.sdk.ContactType;
import com.zello.sdk.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.www.misc.AppZelloContact;
import ru.zenrenix.www.misc.AppZelloState;

/** What the Zello screen says about a contact and about the Zello app's state. */
@RunWith(RobolectricTestRunner.class)
public class ZelloTextsTest {
    private Activity act;

    @Before
    public void setUp() {
        TestHost.startApp();
        // get() without setup() returns an activity that has not been created; the wrappers only
        // need its resources.
        act = Robolectric.buildActivity(Activity.class).get();
    }

    /** A contact as the SDK fills it in. */
    private AppZelloContact contact(ContactType type, ContactStatus status, int users, int total, String message) {
        Contact c = new Contact();
        ReflectionHelpers.setField(c, "name", "c1");
        ReflectionHelpers.setField(c, "displayName", "Contact");
        ReflectionHelpers.setField(c, "type", type);
        ReflectionHelpers.setField(c, "status", status);
        ReflectionHelpers.setField(c, "usersCount", users);
        ReflectionHelpers.setField(c, "usersTotal", total);
        // An empty message leaves the status text to the contact's type and status; a non-empty
        // one replaces it for users.
        ReflectionHelpers.setField(c, "statusMessage", message);
        return new AppZelloContact(act, c);
    }

    private AppZelloState state(String... flags) {
        AppState s = new AppState();
        for (String flag : flags) {
            // "busy" is not a boolean field, so it sets the status to BUSY. Every other flag names
            // a boolean field of AppState and sets it true.
            if (flag.equals("busy")) {
                ReflectionHelpers.setField(s, "status", Status.BUSY);
            } else {
                ReflectionHelpers.setField(s, flag, true);
            }
        }
        // 7 seconds to the next reconnect shows up as "Reconnecting in 7 s".
        ReflectionHelpers.setField(s, "reconnectTimer", 7);
        return new AppZelloState(act, s);
    }

    @Test
    public void channelsTalkOnlyWhenAvailableAndCountTheirUsers() {
        AppZelloContact on = contact(ContactType.CHANNEL, ContactStatus.AVAILABLE, 3, 12, "");
        assertTrue(on.selected && on.canTalk);
        // A channel shows only the users on line (3), not the total of 12.
        assertEquals("3 users", on.contactStatus);
        assertEquals(R.drawable.channel_online, on.imgContactStatus);

        AppZelloContact off = contact(ContactType.CHANNEL, ContactStatus.CONNECTING, 3, 12, "");
        // A channel that is not AVAILABLE cannot talk, and its icon switches to offline.
        assertFalse(off.canTalk);
        assertEquals("Connecting", off.contactStatus);
        assertEquals(R.drawable.channel_offline, off.imgContactStatus);
    }

    @Test
    public void aGroupWithNobodyOnlineIsOffline() {
        AppZelloContact on = contact(ContactType.GROUP, ContactStatus.AVAILABLE, 2, 5, "");
        assertTrue(on.canTalk);
        // A group counts online of total: 2 of 5.
        assertEquals("2 of 5 online", on.contactStatus);

        AppZelloContact empty = contact(ContactType.GROUP, ContactStatus.AVAILABLE, 0, 5, "");
        // With 0 online, an AVAILABLE group is still shown as Offline and cannot talk.
        assertFalse(empty.canTalk);
        assertEquals("Offline", empty.contactStatus);
    }

    @Test
    public void usersShowTheirOwnStatusMessageElseTheStatusAndTalkUnlessOffline() {
        AppZelloContact busy = contact(ContactType.USER, ContactStatus.BUSY, 0, 0, "");
        // A busy user can still be talked to; only offline blocks talk, as the gateway below
        // shows.
        assertTrue(busy.canTalk);
        assertEquals("Busy", busy.contactStatus);
        assertEquals(R.drawable.user_busy, busy.imgContactStatus);

        // The user's own status message replaces the status text.
        assertEquals("On duty", contact(ContactType.USER, ContactStatus.AVAILABLE, 0, 0, "On duty").contactStatus);
        assertFalse(contact(ContactType.GATEWAY, ContactStatus.OFFLINE, 0, 0, "").canTalk);
    }

    @Test
    public void noNameMeansNoContactSelected() {
        // A Contact with no fields set has no name, so nothing is selected.
        AppZelloContact none = new AppZelloContact(act, new Contact());
        assertFalse(none.selected || none.canTalk);
        assertEquals("", none.displayName);
    }

    @Test
    public void theAppStateTextsInTheirOrder() {
        // Without "available", the not-installed text wins even when signed in.
        assertEquals("The radio app is not installed", state("signedIn").state);
        // Signed in outranks signing out: the state text is empty.
        AppZelloState signedIn = state("available", "signedIn", "signingOut", "busy");
        assertTrue(signedIn.available && signedIn.isBusy);
        assertEquals("", signedIn.state);
        // From here down, each line drops the flag that won in the line before. Signing out
        // outranks reconnecting, waiting for the network outranks the countdown, and "available"
        // alone means signing in.
        assertEquals("Signing out…", state("available", "signingOut", "reconnecting").state);
        assertEquals("Waiting to reconnect", state("available", "waitingForNetwork", "reconnecting").state);
        assertEquals("Reconnecting in 7 s", state("available", "reconnecting").state);
        assertEquals("Signing in…", state("available").state);
        // Not signed in, the state reports itself as not available even though the app's flag is
        // set.
        assertFalse(state("available").available);
    }
}
