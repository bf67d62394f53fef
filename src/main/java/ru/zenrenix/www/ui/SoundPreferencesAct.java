/*
 * Shows the sound settings screen, where each entry's summary shows the chosen sound or a fallback
 * text. onCreate loads the entries and fills the summaries, and onResume gives Preferences a
 * handler whose messages refill them. A SoundPreference passed to setWaiterBrowseFile gets the
 * "file" extra from the next OK activity result. The camera key raises Core.alarm, and onStart
 * ends the process when Core has no main context.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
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
import ru.zenrenix.www.SoundPreference;

public class SoundPreferencesAct extends PreferenceActivity 
{
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
	  // The theme is set before super.onCreate so that the views built there use it.
	  setTheme(Preferences.getTheme());
    super.onCreate(savedInstanceState);
    // While this screen is shown, the volume keys change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    if (Preferences.getNoScreenTimeout())
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    addPreferencesFromResource(R.xml.sound_preferences);
    // This runs after addPreferencesFromResource because findPreference only finds entries that
    // are already loaded.
    update();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // A new handler is registered on each resume, so summaries are refreshed whenever Preferences
    // sends a change message.
    Preferences.setChangeHandler(
      new Handler()
      {
        @Override
        public void handleMessage(Message msg) 
        {
          update();
        }
      }
    );
  }

  /**
   * An empty string means no file is chosen. Most entries then show pref_sound_defaut, but
   * soundAlert, loseLocationSound and newLocationSound show pref_sound_not.
   */
  private void update()
  {
    Preference p = findPreference("messageSound");
    if (Preferences.getMessageSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getMessageSound());

    p = findPreference("orderSound");
    if (Preferences.getOrderSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getOrderSound());

    p = findPreference("freeOrderSound");
    if (Preferences.getFreeOrderSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getFreeOrderSound());

    p = findPreference("refuseSound");
    if (Preferences.getRefuseSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getRefuseSound());

    p = findPreference("intMessageSound");
    if (Preferences.getIntMessageSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getIntMessageSound());

    p = findPreference("soundAlert");
    if (Preferences.getAlertSound().equals(""))
      p.setSummary(R.string.pref_sound_not);
    else
      p.setSummary(Preferences.getAlertSound());

    p = findPreference("disconnectSound");
    if (Preferences.getDisconnectSound().equals(""))
      p.setSummary(R.string.pref_sound_defaut);
    else
      p.setSummary(Preferences.getDisconnectSound());

    // A delay of -1 shows the "not" text and 0 shows the "all" text. Any other value is joined
    // into the text, so 30 gives pref_sound_disconnect_summer + "30" + s_sec.
    p = findPreference("disconnectSoundDelay");
    if (Preferences.getDisconnectSoundDelay()==-1)
      p.setSummary(R.string.pref_sound_disconnect_summer_not);
    else if (Preferences.getDisconnectSoundDelay()==0)
      p.setSummary(getString(R.string.pref_sound_disconnect_summer_all));
    else
      p.setSummary(getString(R.string.pref_sound_disconnect_summer) + Preferences.getDisconnectSoundDelay() + getString(R.string.s_sec));

    p = findPreference("loseLocationSound");
    if (Preferences.getLoseLocationSound().equals(""))
      p.setSummary(R.string.pref_sound_not);
    else
      p.setSummary(Preferences.getLoseLocationSound());

    p = findPreference("newLocationSound");
    if (Preferences.getNewLocationSound().equals(""))
      p.setSummary(R.string.pref_sound_not);
    else
      p.setSummary(Preferences.getNewLocationSound());
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only OK results are passed on, and only when a preference is waiting. The field is not
    // cleared afterwards.
    if (resultCode==RESULT_OK && waiterBrowseFile!=null)  
      waiterBrowseFile.setFile(data.getStringExtra("file"));  
  }
  
  private SoundPreference waiterBrowseFile;
  public void setWaiterBrowseFile(SoundPreference sp)
  {
    waiterBrowseFile = sp;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The camera key is consumed here and never reaches the default handling.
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
    // Without a main context the activity finishes and the process exits before super.onStart
    // runs.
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
