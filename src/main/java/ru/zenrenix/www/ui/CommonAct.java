/*
 * Base activity for the app's screens. It applies the saved theme and locale, and if either has
 * changed by the next resume it restarts itself with the same extras. It records itself in Core as
 * the foreground activity between onResume and onPause, and runs an analytics session from onStart
 * to onStop. It also turns certain hardware key presses into the alarm, dismisses registered
 * dialogs on finish, and checks for banned apps on each resume. Subclasses also get helpers for
 * view visibility, text, the alarm button, blinking buttons and opening the dialer.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.ui.preferences.PreferencesFunctionalAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.ImgButton;

public class CommonAct extends Activity
{
        /**
         * Event time of the last Enter key-down, compared when Volume Up arrives.
         */
        private long keyDownEnterEventTime = 0;
        /**
         * Created on first registration through setAlertDialog and emptied of showing dialogs in
         * finish().
         */
        private ArrayList<AlertDialog> alertDialogs = null;
        /**
         * Theme and language as captured in onCreate; checkNeedReCreateAct compares them with the
         * current preferences.
         */
        private int theme ;
        private String lang;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
        		// The theme is set before super.onCreate so it applies to the window. The
        		// preference snapshot is taken at the same point.
        		setTheme(Preferences.getTheme());
        		getCurrentPreferences();

                super.onCreate(savedInstanceState);

                // When the main activity is gone, this screen closes and the rest of the setup is
                // skipped.
                if (appUnloadedFromMemory()){
                	return;
                }
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                if(Preferences.getNoScreenTimeout()) {
                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
        }

        /**
         * Both overloads ignore a missing view, and hiding uses GONE, so the view frees its layout
         * space.
         */
        protected void setViewVisibility(int resourceId, boolean visible)
        {
                View view = findViewById(resourceId);
                setViewVisibility(view, visible);
        }

    protected void setViewVisibility(View view, boolean visible)
        {
                if(view != null)
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    protected void setTextInTextView(int idTextView, int resourceIdText)
    {
        String text = getString(resourceIdText);
        setTextInTextView(idTextView, text);
    }

    protected void setTextInTextView(int idTextView, String text)
    {
        View view = findViewById(idTextView);
        // An id that is missing or belongs to a view other than a TextView is ignored.
        if(view != null && view instanceof TextView)
            ((TextView)view).setText(text);
    }

    /**
     * Null is ignored. A dialog added twice is still dismissed only once, because finish checks
     * isShowing.
     */
    public void setAlertDialog(AlertDialog dialog)
    {
        if(dialog == null)
            return;
        if(alertDialogs == null)
            alertDialogs = new ArrayList<AlertDialog>();

        alertDialogs.add(dialog);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
        {
                // The camera key raises the alarm directly, and Core.alarm's result decides
                // whether the key is consumed.
                if (keyCode == KeyEvent.KEYCODE_CAMERA)
                {
                        return Core.alarm();
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                        keyDownEnterEventTime = event.getEventTime();
                }
                else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                {
                        // Example: Enter at 5000 ms and Volume Up at 5800 ms give 800, so the
                        // alarm is raised. Volume Up at 6200 ms gives 1200, and the key goes on to
                        // default handling.
                        long interval = event.getEventTime() - keyDownEnterEventTime;
                        if(interval <= 1000) // Enter followed by Volume Up within a second raises the alarm
                        {
                               
                                return Core.alarm();
                        }
                }
                return super.onKeyDown(keyCode, event);
        }
   
        @Override
        protected void onPause()
        {
                super.onPause();
                // Cleared here and set again in onResume, so Core only ever points at a resumed
                // activity.
                Core.setActivityOnFirstPlane(null);
        }

        @Override
        protected void onResume()
        {
                super.onResume();
                checkBannedAppList();
           		// Restarts the screen when the theme or language was changed while it was in the
           		// background.
           		checkNeedReCreateAct();
                Core.setActivityOnFirstPlane(this);

                // The flag is cleared before the dialog is shown, so the warning appears once each
                // time the flag is set.
                if(Core.needUpdateGoogleService && Preferences.isUseGoogleService()){
                	Core.needUpdateGoogleService = false;
                	showWarningNeedUpdateGoogleService();
                }
        }

    @Override
    public void finish() {
        // After finishing, any showing dialogs are dismissed so none stay attached to the closing
        // window.
        super.finish();
        if(alertDialogs != null && !alertDialogs.isEmpty())
        {
            for(AlertDialog dialog : alertDialogs)
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleManager wraps the base context, so resources resolve in the app's chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    private void showWarningNeedUpdateGoogleService(){

    	DialogMsg.IDialogQuestionListener listener = new  DialogMsg.IDialogQuestionListener() {

			@Override
			public void onResult(boolean isOk) {
				// OK opens the market page for Google Play services; cancel opens the functional
				// preferences screen.
				if(isOk){
					Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setData(Uri.parse("market://details?id=com.google.android.gms"));
		            startActivity(i);
				}
				else{
					PreferencesFunctionalAct.show(CommonAct.this);
				}
				
			}
		};
    	
		new DialogMsg(CommonAct.this).showMessageWithOkAndCancel(R.string.warning, R.string.warn_need_install_or_update_gms, R.string.warn_can_off_use_gs, R.string.s_update,R.string.btn_setting, listener);

    }
    
    
    /**
     * Returns true when the main activity is gone: this screen is finished, with a
     * NullPointerException logged if one occurs. Then the service is started if it exists, or the
     * process exits.
     */
    private boolean appUnloadedFromMemory(){
        if (Core.getMainActivity() == null){
            try {
                finish();
            } catch (NullPointerException e) {
               Logger.error(e);
            }

            if (Core.getTMService() != null) Core.getTMService().start();
            else
                System.exit(0);

            return true;
        }
    	return false;
    }
    
	private void checkBannedAppList() {
		// A non-null name means a banned app was found. Any answer to the dialog closes the
		// application.
		String bannedAppName = ServerSettings.getBannedAppList().getBannedAppName(getApplication());
		if (bannedAppName != null) {
			DialogMsg.IDialogQuestionListener listener = new DialogMsg.IDialogQuestionListener() {
				@Override
				public void onResult(boolean isOk) {
					Core.closeApplication();
				}
			};
	
			new DialogMsg(this).showMessageWithOk(R.string.err_banned_app_found_title
					, getString(R.string.err_banned_app_found_msg, bannedAppName) + "\n" + getString(R.string.err_continue_uninstall_app)
					, listener);
		}
	}
    
	protected void setBlinkedInImgButton(View button){ 
		// Only an ImgButton that is enabled and visible blinks; anything else is ignored.
		if(button==null || !(button instanceof ImgButton) || !button.isEnabled() || button.getVisibility() != View.VISIBLE)
			return;
    	
    	((ImgButton)button).startBlink(10);
   }
   public void configureAlarmButton(){
		ImgButton btn = (ImgButton) findViewById(R.id.alarmBtn);
		configureAlarmButton(btn);
   }
   
   /**
    * The alarm button is enabled only after successful authorisation and shown only when the
    * server allows it. Long-press mode also needs the topmost view, which is used for the
    * animation. Each mode clears the other mode's listener, so configuring again switches modes
    * without leaving the old handler attached.
    */
   public void configureAlarmButton(ImgButton btn){
		View rootView = findViewById(R.id.topmostView);
		if(btn!=null){
			btn.setEnabled(Core.getSuccessAuth());
			btn.setVisibility(ServerSettings.isAccessAlarmButton() ? View.VISIBLE : View.GONE);
			if(ServerSettings.isAccessAlarmButton()){
				btn.setLongClickable(ServerSettings.isUseLongPressAlarm() && rootView != null);
				if(ServerSettings.isUseLongPressAlarm() && rootView != null){
					btn.setAnimView(rootView);
					btn.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							return Core.alarm();
						}
					});
					btn.setOnClickListener(null);
				}
				else{
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Core.alarm();
						}
					});
					btn.setOnLongClickListener(null);
				}
			}
		}
   }

	private void getCurrentPreferences(){
		theme = Preferences.getTheme();
		lang = Preferences.getLang();
	}

	
	private void checkNeedReCreateAct(){
		// Either a different theme or a different language triggers the restart.
		if(!((Preferences.getTheme()==theme) && Preferences.getLang().equals(lang)))
			reCreateActivity();
	}

	protected void reCreateActivity(){
	    // Starts a fresh instance of the same class with the same extras, then finishes this one.
	    Intent intent = new Intent(getBaseContext(), getClass());
	    Bundle extras = getIntent().getExtras();

        if (extras != null) 
            intent.putExtras(extras);
	    
        startActivity(intent);
	    finish();
	}

    public void call(String phone){
        if (TextUtils.isEmpty(phone))
            return;

        // The number is normalised by Utils. If it is empty before or after that step, nothing
        // happens.
        phone = Utils.getValidNumberPhone(phone);
        if (TextUtils.isEmpty(phone))
            return;

        Uri uri = Uri.parse(getString(R.string.tel) + phone);
        // Opens the dialer rather than calling directly. The new-task flag is needed because the
        // intent is started from the application context.
        Intent intent = new Intent("android.intent.action.DIAL").setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplication().startActivity(intent);
    }
}
