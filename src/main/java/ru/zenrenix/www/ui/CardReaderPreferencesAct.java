/*
 * Shows the card-reader settings screen loaded from an XML resource. It also sets the summary of
 * the "cardReader" entry to match the stored choice. While the screen is in the foreground it
 * registers a handler with Preferences so the summary is refreshed on each change. When it
 * finishes it removes the handler and reports the close. It also traps the camera key to raise an
 * alarm and opens and closes an analytics session with the start and stop of the screen.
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

public class CardReaderPreferencesAct extends PreferenceActivity{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that it applies to the views built
		// there.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		addPreferencesFromResource(R.xml.card_reader_preferences);
		if (Preferences.getNoScreenTimeout()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		update();
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // A new handler replaces the previous one on each resume.
	    Preferences.setChangeHandler(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				update();
			}	    
	    });
	}

	@Override
	protected void onPause()
	{
	    super.onPause();
	    // A pause that is not a finish leaves the handler registered until the next resume.
	    if (isFinishing())
	    {
	        Preferences.setChangeHandler(null);
	        Preferences.preferencesWasClosed();
	    }
	}

    @SuppressWarnings("deprecation")
	private void update() throws NullPointerException {
    	Preference ptext;
		try {
			ptext = findPreference("cardReader");
		    // Stored "1" selects the two_can summary and "2" the life_pay summary. Any other
		    // value, including a missing key that reads as "", shows the not-used summary.
		    if(Preferences.getPreferences().getString("cardReader", "").equals("1")){
		    	ptext.setSummary(R.string.pref_card_reader_use_two_can);
		     } else {
		    	 if(Preferences.getPreferences().getString("cardReader", "").equals("2")){		    	 		
		    		 ptext.setSummary(R.string.pref_card_reader_use_life_pay);
		    	 }else{
		    		 ptext.setSummary(R.string.pref_card_reader_not_use);
		    	 }
		     }
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
    
	@Override
	public boolean onKeyDown(int keyCod, KeyEvent event) {
		if (keyCod==KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			// Returning true consumes the camera key so its default action does not run.
			return true;
		}
		return super.onKeyDown(keyCod, event);
	}
	
	@Override
	protected void onStart() {
    		// With no main context set in Core, the whole process exits before the screen starts.
    		if (Core.getMainContext()==null) System.exit(0);		
	        super.onStart();
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
