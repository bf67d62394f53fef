/*
 * Builds the functional settings screen from an XML resource and keeps two summaries current: the
 * printer line, built from Preferences.isUsePrinter and the printer name, and the use_zello line,
 * whose off state also calls Core.stopZello(). setViewControls makes the route-export and
 * card-reader entries open their own screens, and enables use_gs only on newer Android versions.
 * The static show method launches this screen.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class PreferencesFunctionalAct extends CommonPreferencesAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_functional);
    }

    @Override
    protected void update() {
        findPreference("printerNameForType").setSummary(getPrinterSummary());
        // When the option is off, the summary is cleared and Core.stopZello() is called on every
        // update pass, not only when the value changes.
        if (Preferences.getUseZello()) {
            findPreference("use_zello").setSummary(R.string.pref_use_zello_hint);
        } else {
            findPreference("use_zello").setSummary("");
            Core.stopZello();
        }
    }

    @Override
    protected void setViewControls() {
        findPreference("exportRoute").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                return RoutePreferencesAct.show(PreferencesFunctionalAct.this);
            }
        });
        findPreference("cardReaderPreferences").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return CardReaderPreferencesAct.show(PreferencesFunctionalAct.this);
            }
        });
        // ICE_CREAM_SANDWICH_MR1 is API level 15, so on older devices use_gs stays listed but
        // cannot be changed.
        findPreference("use_gs").setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    private String getPrinterSummary() {
        if (Preferences.isUsePrinter()) {
            // Joins the pref_use text and the printer name with one space. For example, if
            // pref_use were "Use" and the name "P1", the summary would be "Use P1".
            return String.format("%s %s", getString(R.string.pref_use), Preferences.getPrinterName());
        } else {
            return getString(R.string.pref_not_use_printer);
        }
    }

    /**
     * Returns true once startActivity returns. Only ActivityNotFoundException is caught and turned
     * into false; any other exception reaches the caller.
     */
    public static boolean show(Context context) {
        boolean result = false;
        try {
            Intent settings = new Intent(context, PreferencesFunctionalAct.class);
            // REORDER_TO_FRONT brings an already running instance of this screen forward instead
            // of stacking a second copy.
            settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(settings);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
