/*
 * Preferences screen for the driver app. It loads the main preference tree from XML, keeps each
 * entry's summary in step with the stored values, and opens several sub-screens. update() fills
 * the summaries and attaches the click and change listeners. It runs once in onCreate and again
 * whenever the handler installed in onResume gets a message from Preferences. The version check
 * and download are run by CheckVersion and UpdateUtil. Their results come back as broadcasts,
 * which the receiver registered between onResume and onPause turns into dialogs and toasts.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.CheckVersion;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.UpdateUtil;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.broadcast.Action;

public class PreferencesAct extends PreferenceActivity {

    /**
     * Built once, when the class loads, from the external storage root; exportToSdcard writes the
     * APK backup under it. Because it is public and static, other code can read it without an
     * instance.
     */
    public static String sGlobalDownloadPath = Environment.getExternalStorageDirectory() + "/TMDriver/downloads/";
    /**
     * Holds this activity for the anonymous listener classes below, where their own this would be
     * the listener, not the activity.
     */
    private Context activity;
    public boolean isAuth = false;
    
    /**
     * Version name used in the update dialog title and in the download progress message. It is
     * static, so setNewVersionName can write it without a reference to this activity.
     */
    public static String sNewVersionName;
    /**
     * Public and static so that code outside this activity can reach the download progress dialog.
     * It starts null and is assigned here only in onCreateDialog.
     */
    public static ProgressDialog sDownloadDialog;
    public static final int DIALOG_UPDATE_PROGRESS = 0;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 1;
    private AlertDialog.Builder mAlertDialogBuilder;
    private ProgressDialog mUpdateDialog;
    private IntentFilter mIntentFilter;
    /**
     * Gate for onCreateDialog. It is set to true just before each showDialog call and reset once a
     * dialog is built, so a call to onCreateDialog with no click before it returns null instead of
     * a new progress dialog.
     */
    private boolean isShowDialog = false;
    
    public static String getNewVersionName() {
        return sNewVersionName;
    }
    public static void setNewVersionName(String newVersion) {
        sNewVersionName = newVersion;
    }

    
    /**
     * Turns the results of the update check and the download into UI. A newer version opens the
     * confirm dialog; no update or a failed download shows a toast; the two dismiss actions close
     * the matching managed progress dialog.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Action.TMDRIVER_NEED_TO_UPDATE)) {
                    onCreateUpdateDialog();
                } else if (intent.getAction().equals(Action.TMDRIVER_DONT_UPDATE)) {
                    Core.showToast(getString(R.string.this_is_last_version));
                } else if(intent.getAction().equals(Action.DIALOG_UPDATE_DISMISS)) {
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                } else if(intent.getAction().equals(Action.DIALOG_DOWNLOAD_DISMISS)) {
                    dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                }  else if(intent.getAction().equals(Action.DOWNLOAD_FAILED)) {
                    Core.showToast(getString(R.string.download_failed));
                }
            
            }
        };
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that the inflated views use it.
        setTheme(Preferences.getTheme());

        super.onCreate(savedInstanceState);
        activity = this;
        // While this screen is in front, the hardware volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        addPreferencesFromResource(R.xml.preferences);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        // Holds the five actions that updateReceiver handles. The filter is built once here and
        // reused for each registration in onResume.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Action.TMDRIVER_NEED_TO_UPDATE);
        mIntentFilter.addAction(Action.TMDRIVER_DONT_UPDATE);
        mIntentFilter.addAction(Action.DIALOG_UPDATE_DISMISS);
        mIntentFilter.addAction(Action.DIALOG_DOWNLOAD_DISMISS);
        mIntentFilter.addAction(Action.DOWNLOAD_FAILED);
        
        // The "auth" extra defaults to false both when the key is absent and when the intent
        // carries no extras at all.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            isAuth = extras.getBoolean("auth", false);
        }
        else
        {
            isAuth = false;
        }
        // Summaries are filled before the screen is first shown; later refreshes come from the
        // change handler.
        update();
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        registerReceiver(updateReceiver, mIntentFilter);
        // Any message from Preferences, whatever its content, triggers a full update(), so the
        // summaries reflect values changed elsewhere.
        Preferences.setChangeHandler(new Handler() {
           @Override public void handleMessage(Message msg) {
        	   update();
           }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateReceiver);
        // The change handler is cleared and Preferences is told the screen was closed only when
        // the activity is really finishing. A pause caused by opening a sub-screen from here does
        // neither.
        if (isFinishing()) {
            Preferences.setChangeHandler(null);
            Preferences.preferencesWasClosed();
        }
    }

    /**
     * Reads each displayed value from Preferences.getPreferences() and writes it into the matching
     * summary, then attaches the listeners. Rerunning it replaces the listeners rather than adding
     * more. The whole body sits in one try, so an exception at any step is logged and skips every
     * later summary and listener. One example is a key missing from the XML, which makes
     * findPreference return null.
     */
    private void update() throws NullPointerException {
        try
        {
            // The address summary, and the port summary below, show the stored string, or nothing
            // when none is stored.
            Preference preference = findPreference("address");
            if (Preferences.getPreferences().getString("address", "") == "") {
                preference.setSummary("");
            }
            else {
                preference.setSummary(Preferences.getPreferences().getString("address", ""));
            }
        
            preference = findPreference("port");
            if (Preferences.getPreferences().getString("port", "") == "") {
                preference.setSummary("");
            }
            else {
                preference.setSummary(Preferences.getPreferences().getString("port", ""));
            }
        
            preference = findPreference("login");
            preference.setSummary(Preferences.getPreferences().getString("login", ""));
    
            // A value under "password" other than the sentinel "-1" is passed through
            // Utils.hashString and handed to Preferences.setPassword. The summary below looks only
            // at the integer "passwordHash" and shows "***" unless it is -1, so the password text
            // is never displayed.
            if (Preferences.getPreferences().contains("password") && Preferences.getPreferences().getString("password", "-1").equals("-1") == false) {
                Preferences.setPassword(Utils.hashString(Preferences.getPreferences().getString("password", "-1")));
            }
    
            preference = findPreference("password");
            if (Preferences.getPreferences().getInt("passwordHash", -1) == -1) {
                preference.setSummary("");
            }
            else {
                preference.setSummary("***");
            }
        
            // The car id summary falls back to "0" when nothing is stored.
            preference = findPreference("carid");
            preference.setSummary(Preferences.getPreferences().getString("carid", "0"));
            
            // Only the stored value "0" means the light theme; any other value, including a
            // missing key read as "", shows dark. The font entry below follows the same rule with
            // normal and big.
            preference = findPreference("theme");
            if (Preferences.getPreferences().getString("theme", "").equals("0")) {
                preference.setSummary(R.string.pref_theme_light);
            }
            else {
                preference.setSummary(R.string.pref_theme_dark);
            }
            
            preference = findPreference("font");
            if (Preferences.getPreferences().getString("font", "").equals("0")) {
                preference.setSummary(R.string.pref_font_norm);
            }
            else {
                preference.setSummary(R.string.pref_font_big);
            }
            
            // Three cases: an empty value shows the not-notify text, "0" shows the show-all text,
            // and any other value is shown as seconds. For example, "30" gives pref_show + "30" +
            // s_sec.
            preference = findPreference("freeOrderShowMessagePeriod");
            if (Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "").equals("")) {
                preference.setSummary(R.string.pref_not_notify);
            }
            else if (Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "").equals("0")) {
                preference.setSummary(getString(R.string.pref_show) + getString(R.string.pref_show_all));
            }
            else {
                preference.setSummary(getString(R.string.pref_show) + Preferences.getPreferences().getString("freeOrderShowMessagePeriod", "") + getString(R.string.s_sec));
            }
            
            // Values "0" to "3" each select a summary string, and a missing key is read as "0".
            // Any other value leaves the summary as it was.
            preference = findPreference("printerNameForType");
            if (Preferences.getPreferences().getString("printerNameForType", "0").equals("0")) {
                preference.setSummary(R.string.pref_not_use_printer);
            }
            else if (Preferences.getPreferences().getString("printerNameForType", "0").equals("1")) {
                preference.setSummary(R.string.pref_use_p200_printer);
            }
            else if (Preferences.getPreferences().getString("printerNameForType", "0").equals("2")) {
                preference.setSummary(R.string.pref_use_p25_printer);
            }
            else if (Preferences.getPreferences().getString("printerNameForType", "0").equals("3")) {
                preference.setSummary(R.string.pref_use_ocpp_printer);
            }

            // Each sub-screen is started with FLAG_ACTIVITY_BROUGHT_TO_FRONT. Returning true marks
            // the click as handled.
            preference = findPreference("parks");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {   
                        Intent i = new Intent(activity, ParkPreferencesAct.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(i);
                        return true;
                    }
            });

            preference = findPreference("sound");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {   
                        Intent i = new Intent(activity, SoundPreferencesAct.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(i);
                        return true;
                    }
            });
            
            preference = findPreference("device");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {   
                        Intent i = new Intent(activity, DevicePreferencesAct.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(i);
                        return true;
                    }
            });
  
            preference = findPreference("zello");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {   
                        Intent i = new Intent(activity, ZelloPreferencesAct.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(i);
                        return true;
                    }
            });
            
            preference = findPreference("cardReader");
            // Only results 0 or 1 from Utils.checkVersion, which compares the OS release with
            // "2.2.1", enable the card reader entry. For any other result the entry is disabled
            // and setUseCardReader(0) resets the stored choice.
            int resultCheck = Utils.checkVersion(Build.VERSION.RELEASE, "2.2.1");
            if (resultCheck == 0 || resultCheck == 1) {
                preference.setEnabled(true);
                // The two known reader types each get their own summary; any other enum value
                // shows the not-used text.
                switch(Preferences.getCardReaderEnum()) {
                    case TwoCan: {
                        preference.setSummary(R.string.pref_card_reader_use_2_can);
                        break;
                    }
                    case LifePay: {
                        preference.setSummary(R.string.pref_card_reader_use_life_pay);
                        break;
                    }
                    default: {
                        preference.setSummary(R.string.pref_card_reader_not_use);
                    }
                }
            }
            else {
                preference.setEnabled(false);
                Preferences.setUseCardReader(0);
            }
            
            
            preference = findPreference("setSettingFromSMS");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Settings are applied from SMS, and update() then reruns at once so the
                        // summaries show the new values.
                        Utils.setSettingFromSMS();
                        update();
                        return true;
                    }
            });
  
            
            preference = findPreference("exportRoute");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {   
                        Intent i = new Intent(activity, RoutePreferencesAct.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(i);
                        return true;
                    }
            });

            // The summary joins the current-version label with the app_version resource string.
            preference = findPreference("appUpdater");
             String strVer;
            strVer = getString(R.string.current_version) + getString((R.string.app_version));
            preference.setSummary(strVer); 
                    
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The flag must be set before showDialog; otherwise onCreateDialog returns
                        // null and no progress dialog appears. CheckVersion then starts, and its
                        // outcome arrives as one of the broadcasts handled by updateReceiver.
                        isShowDialog = true;
                        showDialog(DIALOG_UPDATE_PROGRESS);
                        CheckVersion checkVersion = new CheckVersion(PreferencesAct.this);
                        checkVersion.execute();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            
            preference = findPreference("recoveryTm");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        
                        // Opens the APK browser. If the activity cannot be resolved, the exception
                        // is printed and the click still counts as handled.
                        startActivity(new Intent(PreferencesAct.this, ApkBrowseActivity.class));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            
            preference = findPreference("lang");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new language value be stored; the long toast shows
                    // the pref_lang_summary text.
                    Core.showToastLong(R.string.pref_lang_summary, Toast.LENGTH_LONG);

                    return true;
                }
            });            
            
            
        }
        catch (Exception e)
        {
        	// Any failure inside update() ends here. It is logged rather than rethrown, so the
        	// screen stays open with whatever was set before the failure.
        	Logger.error(e);
		}
    }
    
    /**
     * Built and shown directly on each NEED_TO_UPDATE broadcast, not through showDialog, so it is
     * not tied to a managed dialog id.
     */
    private void onCreateUpdateDialog() {
        mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(getString(R.string.new_version_caption) + sNewVersionName);
        String newVersionText;

        // Without mounted external storage, the message is prefixed with the no-card notice,
        // because the backup below writes to external storage.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            newVersionText = getString(R.string.no_sdcard_need_copy) + getString(R.string.new_version_text);
        } else {
            newVersionText = getString(R.string.new_version_text);
        }

        mAlertDialogBuilder
        .setMessage(newVersionText)
        .setCancelable(true)
        .setPositiveButton(getString(R.string.s_download),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The current APK is backed up first. A failed backup only shows a toast,
                        // and the download still starts.
                        exportToSdcard();

                        isShowDialog = true;
                        showDialog(DIALOG_DOWNLOAD_PROGRESS);
                        // UpdateUtil is given this activity and the download_url resource, then
                        // started with execute().
                        UpdateUtil updateUtil = new UpdateUtil(PreferencesAct.this, getString(R.string.download_url));
                        updateUtil.execute();

                    }

                })
        .setNegativeButton(getString(R.string.s_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        
        AlertDialog alertDialog = mAlertDialogBuilder.create();
        
        // show it
        alertDialog.show();
    }

    /**
     * Android calls this when showDialog asks for an id that has no cached dialog yet. Each case
     * builds and shows a cancelable progress dialog, but only while isShowDialog is true.
     * Otherwise, and for unknown ids, it returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            
            case DIALOG_UPDATE_PROGRESS: { //Диалог проверки обновлений
                if(isShowDialog) {
                    mUpdateDialog = new ProgressDialog(this);
                    mUpdateDialog.setMessage(getString(R.string.update_checking));
                    mUpdateDialog.setCancelable(true);
                    mUpdateDialog.show();
                    isShowDialog = false;
                    return mUpdateDialog;
                }
                break;
            }
            
            case DIALOG_DOWNLOAD_PROGRESS: { //Диалог скачивания
                if(isShowDialog) {
                    // Kept in the static field so that code outside this activity can reach this
                    // horizontal progress dialog.
                    sDownloadDialog = new ProgressDialog(this);
                    sDownloadDialog.setMessage(getString(R.string.downloading) + getString(R.string.app_name) + " " + sNewVersionName);
                    sDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    sDownloadDialog.setCancelable(true);
                    sDownloadDialog.show();
                    isShowDialog = false;
                    return sDownloadDialog;
                }
              break;
            }
            default:
        	    break;
        }   
        
        return null;    
    }
    
    /**
     * Copies the installed APK (the application's sourceDir) in 1024-byte chunks to
     * sGlobalDownloadPath + app label + "_" + app_version + ".apk". With label "Driver" and
     * version "3.1", the target is sGlobalDownloadPath + "Driver_3.1.apk". The download folder is
     * not created here. If it is missing, opening the output stream throws FileNotFoundException
     * and the failure toast is shown.
     */
    private void exportToSdcard() {
        try {
            String exportTo = sGlobalDownloadPath + getApplication().getApplicationInfo().loadLabel(getPackageManager()).toString() + "_" + getString(R.string.app_version) + ".apk";
            File importApk = new File(getApplication().getApplicationInfo().sourceDir);
            File exportApk = new File(exportTo);
            FileInputStream inputStream = new FileInputStream(importApk);
            FileOutputStream outputStream = new FileOutputStream(exportApk);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop. Only the bytes actually read
            // are written, so a short final chunk is copied exactly.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,read);
            }
            inputStream.close();
            outputStream.close();
            
            Core.showToastLong(getString(R.string.backup_successful) + exportTo, Toast.LENGTH_LONG);
        } catch (FileNotFoundException e) {
            Core.showToastLong(getString(R.string.backup_unsuccessful), Toast.LENGTH_LONG);
        } catch (IOException e) {
            Core.showToastLong(getString(R.string.backup_unsuccessful), Toast.LENGTH_LONG);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // The camera key raises Core.alarm() and is consumed; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            res = true;
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
    
    @Override protected void onStart() {
        // Without a main context from Core, the activity finishes and the process exits, so
        // super.onStart and the analytics session are never reached.
        if(Core.getMainContext() == null) {
            finish();
            System.exit(0);
        }
        super.onStart();
        // Starts a Flurry analytics session, which onStop ends.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    /**
     * super.onStop runs first, then the analytics session opened in onStart is ended.
     */
    @Override protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
