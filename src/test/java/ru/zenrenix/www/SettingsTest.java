/*
 * Drives the preference screens through Robolectric to check how the connection settings end up in
 * Preferences. The helper enter() opens one EditTextPreference's dialog, types a value, confirms
 * it and drains the main looper, so every assertion reads values the preference has already
 * stored. Each test builds MainAct first. The SMS test grants READ_SMS before the screen opens and
 * runs the SMS import twice: first with an unrelated text, then with key=value pairs. The last
 * test checks whether ParkListAct starts PreferencesAct, depending on what is stored.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.ui.preferences.PreferencesMainAct;
import ru.zenrenix.www.utils.Utils;

/** Entering the connection settings or taking them from an SMS, and what the parks screen does with empty ones. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The key must name an EditTextPreference, or the cast fails. A value typed into the field is
     * stored only when the positive button is pressed, so setText alone would leave the setting
     * unchanged.
     */
    private static void enter(PreferencesMainAct screen, String key, String text) {
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        pref.performClick(screen.getPreferenceScreen());
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click and the dialog's closing queued on the main looper, so the next
        // enter() or assertion sees the committed value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteredSettingsKeepThePasswordOnlyAsItsHash() {
        Robolectric.buildActivity(MainAct.class).setup();
        PreferencesMainAct screen = Robolectric.buildActivity(PreferencesMainAct.class).setup().get();

        enter(screen, "address", "127.0.0.1");
        enter(screen, "port", "7777");
        enter(screen, "login", "101");
        // The password goes through the same dialog as the other keys, but the assertions below
        // expect it only as an int hash under passwordHash.
        enter(screen, "password", "1111");
        enter(screen, "carid", "55");

        assertEquals("127.0.0.1", Preferences.getServerAddress());
        assertEquals("7777", Preferences.getServerPort());
        assertEquals("101", Preferences.getLogin());
        // There is no dedicated getter for carid, so it is read with a default of "0". That
        // default would also come back if nothing had been stored.
        assertEquals("55", Preferences.getString("carid", "0"));
        assertEquals(Utils.hashString("1111"), Preferences.getInt("passwordHash"));
        // The raw shared preferences are checked directly, so the plain digits must not be found
        // under "password", whatever the getters return.
        assertNotEquals("1111", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("password", ""));
    }

    @Test
    public void settingsFromSmsFillTheConnectionSettingsAndAPlainSmsLeavesThemAsTheyWere() {
        Robolectric.buildActivity(MainAct.class).setup();
        // The permission is granted before the screen is built, so the import triggered below is
        // allowed to read the inbox.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PreferencesMainAct screen = Robolectric.buildActivity(PreferencesMainAct.class).setup().get();

        TestHost.receiveSms("See you at the taxi rank at 8");
        screen.findPreference("setSettingFromSMSMainAct").performClick(screen.getPreferenceScreen());
        // After the unrelated SMS, every value is still the empty default: empty strings for
        // address, port and login, and 0 for the hash.
        assertEquals("", Preferences.getServerAddress());
        assertEquals("", Preferences.getServerPort());
        assertEquals("", Preferences.getLogin());
        assertEquals(0, Preferences.getInt("passwordHash"));

        // Semicolon-separated key=value pairs. After the same click, the four values land where
        // the entered ones did, and the password again appears only as its hash.
        TestHost.receiveSms("address=127.0.0.1;port=7777;login=101;password=1111");
        screen.findPreference("setSettingFromSMSMainAct").performClick(screen.getPreferenceScreen());
        assertEquals("127.0.0.1", Preferences.getServerAddress());
        assertEquals("7777", Preferences.getServerPort());
        assertEquals("101", Preferences.getLogin());
        assertEquals(Utils.hashString("1111"), Preferences.getInt("passwordHash"));
    }

    @Test
    public void emptySettingsOpenTheSettingsScreenAndOneFilledValueDoesNot() {
        Robolectric.buildActivity(MainAct.class).setup();
        TestHost.startApp();
        // Clears the queue, so the only started activity looked at is the one ParkListAct starts
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ParkListAct parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
        Intent next = shadowOf(parks).getNextStartedActivity();
        assertEquals(PreferencesAct.class.getName(), next.getComponent().getClassName());

        // Only login is written, straight into the default shared preferences. One non-empty value
        // is enough to keep the parks screen from opening the settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", "101").commit();
        parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
        assertNull(shadowOf(parks).getNextStartedActivity());
    }
}
