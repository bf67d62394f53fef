/*
 * Builds the route export settings screen from an XML resource and shows the chosen navigator app
 * and the two export file settings as summaries. It adds no listeners of its own, and the static
 * show method launches it.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class RoutePreferencesAct extends CommonPreferencesAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.route_preferences);
    }

    @Override
    protected void update() {
        // The navigator summary uses toString() of whatever Preferences.getNavigatorApp returns,
        // so that method's output is what the user sees.
        findPreference("routeApp").setSummary(Preferences.getNavigatorApp().toString());
        findPreference("exportNavitelFile").setSummary(Preferences.getExportNavitelFile());
        findPreference("exportCityGuideFile").setSummary(Preferences.getExportCityGuideFile());
    }

    /**
     * Left empty because the entries here need no click or change handling beyond the preferences'
     * own behaviour.
     */
    @Override
    protected void setViewControls() {
    }

    public static boolean show(Context context) {
        boolean result = false;
        try {
            Intent settings = new Intent(context, RoutePreferencesAct.class);
            settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(settings);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }

}
