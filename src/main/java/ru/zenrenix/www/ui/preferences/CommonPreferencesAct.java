/*
 * Base for the settings screens. It applies the saved theme and screen settings on creation and
 * refreshes the subclass through update on every resume and on every change message from
 * Preferences. It recreates itself when the theme or language differs from the values read at
 * creation. Subclasses supply update to refresh summaries and setViewControls to attach listeners;
 * both run from onResume.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

public abstract class CommonPreferencesAct extends PreferenceActivity {

	private int theme;

	protected abstract void setViewControls();

	protected abstract void update();

	private String lang;

	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the inflated views use it; the same
		// values are kept for the comparison in checkNeedReCreateAct.
		setTheme(Preferences.getTheme());
		getCurrentPreferences();
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	protected void onStart() {

		// Without a main activity the screen closes itself, then either starts the service or, if
		// there is none, ends the process.
		if (Core.getMainActivity() == null) {

			try {
				finish();
			} catch (NullPointerException e) {
				Logger.error(e);
			}

			if (Core.getTMService() != null) {
				Core.getTMService().start();
			} else {
				System.exit(0);
			}
		}

		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Когда закрываем окно, сообщаем о закрытии настроек
		if (isFinishing()) {
			// The handler is dropped only when the screen is really closing; on a plain pause it
			// stays, and onResume replaces it anyway.
			Preferences.preferencesWasClosed();
			Preferences.setChangeHandler(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();

		// Any message from Preferences triggers a full update, whatever it contains.
		Preferences.setChangeHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				update();
			}
		});

		setViewControls();
		checkNeedReCreateAct();
	}

	private void getCurrentPreferences() {
		theme = Preferences.getTheme();
		lang = Preferences.getString("lang", "default");
	}

	private void checkNeedReCreateAct() {
		if (theme != Preferences.getTheme() || !Preferences.getString("lang", "default").equals(lang)) {
			reCreateActivity();
		}
	}

	protected void reCreateActivity() {
		// Starts the same subclass again with the original extras, then finishes this instance, so
		// the new theme or language takes effect.
		Intent intent = new Intent(getBaseContext(), getClass());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		startActivity(intent);
		finish();
	}
}
