/*
 * Settings screen, loaded from the nav_preferences XML, that adjusts the map type entry depending
 * on whether the custom tile host string resource is set, and links an entry to the system
 * location settings. With a custom host the map type is locked and labelled as custom; otherwise
 * its summary mirrors the selected entry.
 */
package ru.zenrenix.tmnavigator.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.CommonPreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class PreferencesActivity extends CommonPreferencesAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.nav_preferences);
    }

    @Override
    protected void update() {
        final String customUrlTile = this.getString(R.string.custom_tile_host);

        ListPreference mapType = (ListPreference) this.findPreference("mapType");

        // The summary is refreshed only when there is no custom host, so the custom label set in
        // setViewControls is not overwritten.
        if (Utils.isEmpty(customUrlTile)) {
            mapType.setSummary(mapType.getEntry());
        }
    }

    @Override
    protected void setViewControls() {
        // Вид карты не меняется пользователем, если задан собственный сервер тайлов
        final String customUrlTile = this.getString(R.string.custom_tile_host);

        if (!Utils.isEmpty(customUrlTile)) {
            this.findPreference("mapType").setEnabled(false);

            this.findPreference("mapType").setSummary(R.string.nav_str_custom);
        }

        this.findPreference("openGPS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException ex) {
                    Logger.error(ex);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
