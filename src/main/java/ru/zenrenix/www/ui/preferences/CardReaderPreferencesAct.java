/*
 * Card reader settings loaded from card_reader_preferences. On each refresh, the stored TouCan
 * secure code is shown in that item's summary. The two reader options are enabled whenever
 * Utils.checkVersion, comparing the Android release with 2.2.1, returns anything other than 2.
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
import ru.zenrenix.www.utils.Utils;

public class CardReaderPreferencesAct extends CommonPreferencesAct {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.card_reader_preferences);
	}

	@Override
	protected void setViewControls() {

	}

	@Override
	protected void update() {

		// TouCan Secure Code
		Preference preferences = findPreference("touCanSecureCode");
		// findPreference returns null when the key is absent from the loaded XML, so the summary
		// is set only if the item exists.
		if (preferences != null) {
			preferences.setSummary(Core.getString(R.string.pref_toucan_secure_code) + ": "
					+ Preferences.getTouCanSecureCode());
		}

		// Включаем считыватели в зависимости от версии Android
		if (Utils.checkVersion(Build.VERSION.RELEASE, "2.2.1") != 2) {
			findPreference("useLifePayReader").setEnabled(true);
			findPreference("use2CanReader").setEnabled(true);
		}
	}

	public static boolean show(Context context) {
		boolean lbSuccess = true;

		try {
			context.startActivity(new Intent(context, CardReaderPreferencesAct.class));
		} catch (ActivityNotFoundException e) {
			lbSuccess = false;
		}

		return lbSuccess;
	}
}
