/*
 * Shows the Zello settings screen and keeps the use_zello entry's summary in line with its stored
 * value. The summary is refreshed on create and on each change message from Preferences. It shares
 * the camera-key alarm, the keep-screen-on option and the exit when Core has no main context.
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

public class ZelloPreferencesAct extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    setTheme(Preferences.getTheme());
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    if (Preferences.getNoScreenTimeout())
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    addPreferencesFromResource(R.xml.zello_preferences);
    update();
  }

  private void update()
  {
    // The flag is read straight from the shared preferences, with false as the default. The hint
    // is shown only when the flag is true, and the summary is blank otherwise.
    Preference p = findPreference("use_zello");
    if (Preferences.getPreferences().getBoolean("use_zello", false))
      p.setSummary(R.string.pref_use_zello_hint);
    else
      p.setSummary("");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The handler is replaced on every resume, so change messages call this screen's update.
    Preferences.setChangeHandler(new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        update();
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode==KeyEvent.KEYCODE_CAMERA)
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
    // When Core has no main context, the activity finishes and the process ends before the session
    // starts.
    if (Core.getMainContext()==null)
    {
      finish();
      System.exit(0);
    }
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  };

  @Override
  protected void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }
}
