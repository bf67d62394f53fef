/*
 * Route preferences sub-screen. It loads its tree from XML and shows the chosen navigation app and
 * two export file paths as summaries. update() runs in onCreate and again on every message from
 * the change handler installed in onResume.
 */
package ru.zenrenix.www.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class RoutePreferencesAct extends PreferenceActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the inflated views use it.
        setTheme(Preferences.getTheme());

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        addPreferencesFromResource(R.xml.route_preferences);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }        
        
        update();
    }

    @Override protected void onResume() {
        super.onResume();

        // Installed on each resume; any message from Preferences triggers a full update() so the
        // summaries reflect the change.
        Preferences.setChangeHandler(new Handler() {
           @Override public void handleMessage(Message msg) {
        	   update();
           }
        });
    }

    private void update() {

        Preference preference = findPreference("routeApp");
        // Each of the four known navigation apps shows the "use app" label, a space and that app's
        // name. Any other value shows the not-used text.
        switch(Preferences.getNavigatorApp()) {
            case  TMNavigator:
                preference.setSummary(Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_tm_navigate));
              break;
            case CityGuide:
                preference.setSummary(Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_city_guide));
              break; 
            case Shturmann:
                preference.setSummary(Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_shturmann));
              break;
            case YandexNavigator:
                preference.setSummary(Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_yandex_navigate));
            break;              
            default:
                preference.setSummary(R.string.pref_route_not_use);
        }
		
        // Export file summaries show the stored paths directly.
        preference = findPreference("exportNavitelFile");
        preference.setSummary(Preferences.getExportNavitelFile());
        
        // When nothing is stored, this path falls back to the consts_default_export_cityguid_file
        // resource.
        preference = findPreference("exportCityGuideFile");
        preference.setSummary(Preferences.getString("exportCityGuideFile", Core.getString(R.string.consts_default_export_cityguid_file)));
        

    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // The camera key raises Core.alarm() and is consumed; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            res = true;
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override protected void onStart() {
        // Without a main context from Core, the activity finishes and the process exits before
        // super.onStart runs.
        if(Core.getMainContext() == null) {
            finish();
            System.exit(0);
        }
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
