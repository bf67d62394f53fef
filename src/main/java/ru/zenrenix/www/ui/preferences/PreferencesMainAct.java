/*
 * Builds the main connection settings screen. Optional server address and port sections are added
 * first when resource flags allow them, followed by the login, password, car id and language
 * entries. update shows stored values as summaries and never displays the password itself. The
 * change listeners switch the app language and store a new password, and one click entry calls
 * Utils.setSettingFromSMS.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class PreferencesMainAct extends CommonPreferencesAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of addPreferencesFromResource calls sets the on-screen order: address, then
        // port, then the main block.
        if(getResources().getBoolean(R.bool.is_available_address)) {
            addPreferencesFromResource(R.xml.preferences_address);
        }
        if(getResources().getBoolean(R.bool.is_available_port)) {
            addPreferencesFromResource(R.xml.preferences_port);
        }
        addPreferencesFromResource(R.xml.preferences_main);
    }

    @Override
    protected void update() {
        // The same flags must be checked here, because findPreference returns null for a key whose
        // XML was not added, and setSummary on it would throw.
        if(getResources().getBoolean(R.bool.is_available_address)) {
            findPreference("address").setSummary(Preferences.getServerAddress());
        }
        if(getResources().getBoolean(R.bool.is_available_port)) {
            findPreference("port").setSummary(Preferences.getServerPort());
        }
        findPreference("login").setSummary(Preferences.getLogin());
        // The summary depends only on whether the stored hash is 0: 0 means no password, and any
        // other value means one was entered.
        findPreference("password")
                .setSummary(Preferences.getInt("passwordHash", 0) == 0 ? R.string.s_password_is_empty
                        : R.string.s_password_is_entered);
        findPreference("carid").setSummary(Preferences.getString("carid", "0"));
        // The summary shows the entry label of the selected language, not its raw value.
        // Afterwards the password field's text is emptied so its dialog always opens blank.
        final ListPreference listPreference = (ListPreference) findPreference("lang");
        listPreference.setSummary(listPreference.getEntry());
        ((EditTextPreference) findPreference("password")).setText("");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void setViewControls() {
        findPreference("lang").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Compares against the language the resources are currently using, not the stored
                // preference, so the app is rebuilt only when the displayed language would differ.
                String oldValue = getResources().getConfiguration().locale.getLanguage();
                if (!oldValue.equals(newValue.toString())) {
                    // The language is set on the application before recreating, so the rebuilt
                    // activity loads its strings in the new locale.
                    Core.getApplication().setLocalLanguage(newValue.toString());
                    reCreateActivity();
                }
                return true;
            }
        });
        findPreference("password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The raw text goes to Preferences.setPassword; the summary in update reads only
                // the stored "passwordHash" value.
                Preferences.setPassword(newValue.toString());
                return true;
            }
        });
        findPreference("setSettingFromSMSMainAct").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning true marks the click as handled.
                        Utils.setSettingFromSMS();
                        return true;
                    }
                });
    }

    /**
     * Returns false only on ActivityNotFoundException; REORDER_TO_FRONT brings an existing
     * instance forward.
     */
    public static boolean show(Context context) {
        boolean result = false;
        try {
            Intent settings = new Intent(context, PreferencesMainAct.class);
            settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(settings);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
