/*
 * Builds the interface settings screen from an XML resource and fills summaries for theme, font
 * size and the free-order message period from stored Preferences values. The parks and sound
 * entries open their own screens through those screens' static show methods. A change listener on
 * theme rebuilds the activity so the new theme is applied. The static show method launches this
 * screen and reports whether the start succeeded.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class PreferencesInterfaceAct extends CommonPreferencesAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_interface);
    }

    @Override
    protected void update() {
        // Theme and font are two-way choices, so each summary picks one of two string resources
        // based on a boolean from Preferences.
        findPreference("theme").setSummary(
                Preferences.isDayTheme() ? R.string.pref_theme_light : R.string.pref_theme_dark);
        findPreference("font").setSummary(
                Preferences.isNormFontTheme() ? R.string.pref_font_norm : R.string.pref_font_big);
        findPreference("freeOrderShowMessagePeriod").setSummary(
                getSummaryForOrderShowMessage(Preferences.getFreeOrderShowMessagePeriod()));
    }

    @Override
    protected void setViewControls() {
        findPreference("parks").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return ParkPreferencesAct.show(PreferencesInterfaceAct.this);
            }
        });
        findPreference("sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return SoundPreferencesAct.show(PreferencesInterfaceAct.this);
            }
        });
        findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value is read before the new one is saved, so comparing the two tells
                // whether the choice really changed; "0" is used when nothing is stored yet.
                String oldValue = Preferences.getString("theme", "0");
                if (!oldValue.equals(newValue.toString())) {
                    // Rebuilding only on a real change avoids a restart when the same theme is
                    // picked again.
                    reCreateActivity();
                }
                // Returning true lets the preference accept and store the new value whether or not
                // the activity was rebuilt.
                return true;
            }
        });
    }

    /**
     * Maps the stored period to text: -1 gives the not-notify string, 0 gives pref_show followed
     * by pref_show_all, and any other value gives pref_show, the number and the seconds suffix.
     */
    private String getSummaryForOrderShowMessage(int freeOrderShowMessagePeriod) {
        String result = "";
        switch (freeOrderShowMessagePeriod) {
            // never notify
            case -1:
                result = getString(R.string.pref_not_notify);
                break;
            // show until dismissed
            case 0:
                result = getString(R.string.pref_show) + getString(R.string.pref_show_all);
                break;
            default:
                // The parts are joined with no separator, so a period of 30 gives the pref_show
                // text, then "30", then the s_sec text. Any spacing must come from the resources.
                result = getString(R.string.pref_show) + freeOrderShowMessagePeriod + getString(R.string.s_sec);
        }
        return result;
    }

    /**
     * Returns false only when ActivityNotFoundException is thrown; REORDER_TO_FRONT reuses a
     * running instance of this screen.
     */
    public static boolean show(Context context) {
        boolean result = false;
        try {
            Intent settings = new Intent(context, PreferencesInterfaceAct.class);
            settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(settings);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
