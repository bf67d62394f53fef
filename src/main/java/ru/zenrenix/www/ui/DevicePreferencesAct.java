/*
 * Preference screen loaded from the device_preferences XML, themed and kept awake according to
 * stored preferences. The camera key raises Core's alarm, and each start and stop is wrapped in a
 * Flurry analytics session.
 */
package ru.zenrenix.www.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class DevicePreferencesAct extends PreferenceActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so it takes effect when the window is
		// created.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		addPreferencesFromResource(R.xml.device_preferences);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The camera key is consumed here and never reaches the default handling.
		if(keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			Core.alarm();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		// If Core has no main context, the screen closes and the whole process exits before
		// super.onStart runs.
		if(Core.getMainContext() == null)
		{
			finish();
			System.exit(0);
		}

		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
