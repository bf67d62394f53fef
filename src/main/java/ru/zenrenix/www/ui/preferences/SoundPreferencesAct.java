/*
 * Builds the sound settings screen from an XML resource and shows each configured sound file as
 * its summary. An empty stored value shows a default or no-sound label instead. A chosen
 * SoundPreference is stored in waiterBrowseFile before a file is picked; onActivityResult then
 * passes the picked file path from the result's "file" extra back to that preference. The static
 * show method launches the screen.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.view.SoundPreference;

public class SoundPreferencesAct extends CommonPreferencesAct {

    /**
     * Holds the single preference waiting for a file-browse result. Only one can be pending at a
     * time, and a later setter call replaces it.
     */
    @SuppressWarnings("unused")
    private SoundPreference waiterBrowseFile; // необходим для корректного определения при вызове onActivityResult

    /**
     * The field is never reset after a result is delivered, so the last preference set here keeps
     * receiving successful results until it is replaced.
     */
    public void setWaiterBrowseFile(SoundPreference waiterBrowseFile) {
        this.waiterBrowseFile = waiterBrowseFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sound_preferences);
    }

    @Override
    protected void update() {
        // Empty string means no file was chosen. The message, order, free-order, refuse,
        // internal-message and disconnect sounds then show the default-sound label.
        if (Preferences.getMessageSound().equals("")) {
            findPreference("messageSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("messageSound").setSummary(Preferences.getMessageSound());
        }
        if (Preferences.getOrderSound().equals("")) {
            findPreference("orderSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("orderSound").setSummary(Preferences.getOrderSound());
        }
        if (Preferences.getFreeOrderSound().equals("")) {
            findPreference("freeOrderSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("freeOrderSound").setSummary(Preferences.getFreeOrderSound());
        }
        if (Preferences.getRefuseSound().equals("")) {
            findPreference("refuseSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("refuseSound").setSummary(Preferences.getRefuseSound());
        }
        if (Preferences.getIntMessageSound().equals("")) {
            findPreference("intMessageSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("intMessageSound").setSummary(Preferences.getIntMessageSound());
        }
        // Unlike the sounds above, an empty alert sound shows the no-sound label. The
        // lose-location and new-location sounds below follow the same rule.
        if (Preferences.getAlertSound().equals("")) {
            findPreference("soundAlert").setSummary(R.string.pref_sound_not);
        } else {
            findPreference("soundAlert").setSummary(Preferences.getAlertSound());
        }
        if (Preferences.getDisconnectSound().equals("")) {
            findPreference("disconnectSound").setSummary(R.string.pref_sound_defaut);
        } else {
            findPreference("disconnectSound").setSummary(Preferences.getDisconnectSound());
        }
        // -1: never notify, 0: notify for the whole disconnect
        if (Preferences.getDisconnectSoundDelay() == -1) {
            // A positive delay is joined without separators: 15 gives the
            // pref_sound_disconnect_summer text, then "15", then the s_sec text.
            findPreference("disconnectSoundDelay").setSummary(
                    R.string.pref_sound_disconnect_summer_not);
        } else if (Preferences.getDisconnectSoundDelay() == 0) {
            findPreference("disconnectSoundDelay").setSummary(
                    getString(R.string.pref_sound_disconnect_summer_all));
        } else {
            findPreference("disconnectSoundDelay").setSummary(
                    getString(R.string.pref_sound_disconnect_summer) + Preferences.getDisconnectSoundDelay()
                            + getString(R.string.s_sec));
        }
        if (Preferences.getLoseLocationSound().equals("")) {
            findPreference("loseLocationSound").setSummary(R.string.pref_sound_not);
        } else {
            findPreference("loseLocationSound").setSummary(Preferences.getLoseLocationSound());
        }
        if (Preferences.getNewLocationSound().equals("")) {
            findPreference("newLocationSound").setSummary(R.string.pref_sound_not);
        } else {
            findPreference("newLocationSound").setSummary(Preferences.getNewLocationSound());
        }

    }

    @Override
    protected void setViewControls() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are forwarded, so a cancelled pick leaves the preference
        // unchanged. The request code is not checked.
        if (resultCode == RESULT_OK) {
            if (waiterBrowseFile != null) {
                // The path is read from the "file" string extra of the returned intent and handed
                // to the waiting preference.
                waiterBrowseFile.setFile(data.getStringExtra("file"));
            }
        }
    }

    /**
     * Unlike the other settings screens, this one starts its activity without REORDER_TO_FRONT. It
     * returns false only when ActivityNotFoundException is thrown.
     */
    public static boolean show(Context context) {
        boolean result = false;
        try {
            context.startActivity(new Intent(context, SoundPreferencesAct.class));
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
