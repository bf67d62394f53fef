/*
 * Preference screen for the park grid's row and column counts in portrait and landscape, loaded
 * from the park_preferences XML. update copies the current counts from Preferences into each
 * item's summary. It runs once in onCreate and again whenever the handler registered in onResume
 * receives a message. Theme, screen-on flag, camera alarm and the Flurry session are handled as on
 * the device preference screen.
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

public class ParkPreferencesAct extends PreferenceActivity
{

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		addPreferencesFromResource(R.xml.park_preferences);

		if(Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Called after addPreferencesFromResource, since findPreference needs the loaded
		// hierarchy.
		update();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A new handler is registered on each resume, so the summaries refresh whenever
		// Preferences sends it a change message.
		Preferences.setChangeHandler(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				update();
			}
		});
	}

	private void update()
	{
		// The "" + concatenation turns each count into summary text.
		Preference pref = findPreference("portParkRows");
		pref.setSummary("" + Preferences.getPortParkRows());

		pref = findPreference("portParkCols");
		pref.setSummary("" + Preferences.getPortParkCols());

		pref = findPreference("landParkRows");
		pref.setSummary("" + Preferences.getLandParkRows());

		pref = findPreference("landParkCols");
		pref.setSummary("" + Preferences.getLandParkCols());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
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
		// With no main context in Core, the screen finishes and the process exits before
		// super.onStart.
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
