/*
 * Park grid settings loaded from park_preferences. Each refresh copies the four stored row and
 * column counts into their items' summaries; there are no listeners to attach.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class ParkPreferencesAct extends CommonPreferencesAct {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.park_preferences);
	}

	@Override
	protected void setViewControls() {

	}

	@Override
	protected void update() {
		// Concatenating with an empty string turns the int into the summary text, so 4 becomes
		// "4".
		findPreference("portParkRows").setSummary("" + Preferences.getPortParkRows());
		findPreference("portParkCols").setSummary("" + Preferences.getPortParkCols());

		findPreference("landParkRows").setSummary("" + Preferences.getLandParkRows());
		findPreference("landParkCols").setSummary("" + Preferences.getLandParkCols());
	}

	public static boolean show(Context context) {
		boolean lbSuccess = true;

		try {
			context.startActivity(new Intent(context, ParkPreferencesAct.class));
		} catch (ActivityNotFoundException e) {
			lbSuccess = false;
		}

		return lbSuccess;
	}
}
