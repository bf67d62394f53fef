/*
 * Top-level settings screen linking to the main, interface and functional sub-screens, with an
 * item that applies settings from SMS. When the is_available_update resource is true, it can also
 * check for a newer version, download it, and open the APK browser for recovery. CheckVersion and
 * UpdateUtil do that work and report back through broadcasts. The receiver here then offers the
 * update, shows toasts or dismisses the progress dialogs. It is registered only between onResume
 * and onPause, so broadcasts sent while the screen is in the background are missed.
 */
package ru.zenrenix.www.ui.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ApkBrowseActivity;
import ru.zenrenix.www.utils.CheckVersion;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.UpdateUtil;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.broadcast.Action;

public class PreferencesAct extends CommonPreferencesAct {

	/**
	 * Computed once, when the class loads, from the external storage root; ApkBrowseActivity lists
	 * this folder.
	 */
	public static final String GLOBAL_DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/TMDriver/downloads/";

	public final int DIALOG_UPDATE_PROGRESS = 0;
	public final int DIALOG_DOWNLOAD_PROGRESS = 1;

	/**
	 * Static, so the version name taken from the broadcast is still available when the download
	 * dialog is built.
	 */
	private static String sNewVersionName;
	private ProgressDialog sDownloadDialog;

    /**
     * Gate for onCreateDialog: a dialog is built only while this is true, and each build resets it
     * to false, so callers set it right before showDialog.
     */
    private boolean isShowDialog = false;

	private boolean needShowPreferenceMainAct = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		if (getResources().getBoolean(R.bool.is_available_update)) {
			addPreferencesFromResource(R.xml.preferences_update_and_recovery);
		}
		// Read once per instance; onResume acts on it.
		needShowPreferenceMainAct = getIntent().hasExtra("needShowPreferenceMainAct")
				&& getIntent().getBooleanExtra("needShowPreferenceMainAct", false);
	}

    @Override
	protected void onResume() {
		super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Action.TMDRIVER_NEED_TO_UPDATE);
        intentFilter.addAction(Action.TMDRIVER_DONT_UPDATE);
        intentFilter.addAction(Action.DIALOG_UPDATE_DISMISS);
        intentFilter.addAction(Action.DIALOG_DOWNLOAD_DISMISS);
        intentFilter.addAction(Action.DOWNLOAD_FAILED);

        registerReceiver(updateReceiver, intentFilter);

		// Cleared after opening the main settings, so returning to this screen does not open them
		// again.
		if (needShowPreferenceMainAct) {
			PreferencesMainAct.show(PreferencesAct.this);
			needShowPreferenceMainAct = false;
		}
	}

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(updateReceiver);
    }

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            try {
                // dismissDialog throws IllegalArgumentException for an id that was never shown,
                // and the catch below logs that instead of crashing.
                if (intent.getAction().equals(Action.TMDRIVER_NEED_TO_UPDATE)) {
                    sNewVersionName = intent.getStringExtra("versionName");
                    onCreateUpdateDialog(sNewVersionName);
                } else if (intent.getAction().equals(Action.TMDRIVER_DONT_UPDATE)) {
                    Core.showToast(getString(R.string.this_is_last_version));
                } else if (intent.getAction().equals(Action.DIALOG_UPDATE_DISMISS)) {
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                } else if (intent.getAction().equals(Action.DIALOG_DOWNLOAD_DISMISS)) {
                    dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                } else if (intent.getAction().equals(Action.DOWNLOAD_FAILED)) {
                    Core.showToast(getString(R.string.download_failed));
                }
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
		}
	};

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

        if (isShowDialog) {
			switch (id) {
			case DIALOG_UPDATE_PROGRESS:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.update_checking));
				((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).show();
				isShowDialog = false;
				break;
			// showDialog calls this synchronously, so sDownloadDialog is assigned before
			// onCreateUpdateDialog passes it to UpdateUtil.
			case DIALOG_DOWNLOAD_PROGRESS:
				sDownloadDialog = new ProgressDialog(this);
				sDownloadDialog.setMessage(getString(R.string.downloading) + getString(R.string.app_name) + " "
						+ sNewVersionName);
				sDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				sDownloadDialog.setCancelable(true);
				sDownloadDialog.show();
				isShowDialog = false;
				dialog = sDownloadDialog;
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void update() {
	}

	@Override
	protected void setViewControls() {

		findPreference("preferences_main").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				return PreferencesMainAct.show(PreferencesAct.this);
			}
		});

		findPreference("preferences_interface").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				return PreferencesInterfaceAct.show(PreferencesAct.this);
			}
		});

		findPreference("preferences_functional").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				return PreferencesFunctionalAct.show(PreferencesAct.this);
			}
		});

		findPreference("setSettingFromSMS").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.setSettingFromSMS();
				return true;
			}
		});

		if (getResources().getBoolean(R.bool.is_available_update)) {
			// These keys exist only when preferences_update_and_recovery was added in onCreate, so
			// the same resource check guards this block.
			findPreference("appUpdater").setSummary(getString(R.string.current_version) + getString(R.string.app_version));
			findPreference("appUpdater").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// The flag is set before showDialog so a progress dialog is built; the
						// check result arrives later through updateReceiver.
						isShowDialog = true;
						showDialog(DIALOG_UPDATE_PROGRESS);
						CheckVersion checkVersion = new CheckVersion(PreferencesAct.this);
						checkVersion.execute();
					} catch (Exception e) {
						Logger.error(e);
					}
					return true;
				}
			});

            findPreference("recoveryTm").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return ApkBrowseActivity.show(PreferencesAct.this);
                }
            });
        }
	}

	private void onCreateUpdateDialog(final String newVersionName) {
		final String TITLE = getString(R.string.new_version_caption) + newVersionName;
		String message;
		// Without mounted storage, the no-sdcard text is put before the usual message.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			message = getString(R.string.no_sdcard_need_copy) + getString(R.string.new_version_text);
		} else {
			message = getString(R.string.new_version_text);
		}
		DialogMsg dialogMsg = new DialogMsg(PreferencesAct.this);
		dialogMsg.showMessageWithOkAndCancel(TITLE, message, R.string.s_download,
				new DialogMsg.IDialogQuestionListener() {

					@Override
					public void onResult(boolean notCanceled) {
						if (notCanceled) {

							// Data is exported to the SD card before the download begins.
							Core.exportToSdcard(PreferencesAct.this);

                            isShowDialog = true;
                            showDialog(DIALOG_DOWNLOAD_PROGRESS);
							UpdateUtil updateUtil = new UpdateUtil(PreferencesAct.this, R.string.download_url,
									newVersionName, sDownloadDialog);
							updateUtil.execute();
						}
					}
				});
	}

	public static boolean show(Context context) {
		// Defaults to not opening the main settings.
		return show(context, false);
	}

	// Вызов активности, при этом мы указываем активности, надо ли открывать
	// основные настройки или нет.
	public static boolean show(Context context, boolean needShowPreferenceMainAct) {
		// The extra is always set, so onCreate's hasExtra check passes and the boolean decides.
		boolean lbSuccess = true;
		try {
			context.startActivity(new Intent(context, PreferencesAct.class).putExtra("needShowPreferenceMainAct",
					needShowPreferenceMainAct));
		} catch (ActivityNotFoundException e) {
			lbSuccess = false;
		}
		return lbSuccess;
	}
}
