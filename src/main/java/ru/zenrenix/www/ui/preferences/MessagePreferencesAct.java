/*
 * Message settings: a summary shows whether deletion by age is on and with what value, and a
 * delete-all item asks for confirmation in a yes/no dialog. After deletion, update runs again so
 * the item's enabled state matches the messages that remain.
 */
package ru.zenrenix.www.ui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class MessagePreferencesAct extends CommonPreferencesAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.message_preferences);
	}

	/**
	 * Id passed to showDialog and matched in onCreateDialog; any other id goes to the superclass.
	 */
	private final int DIALOG_ID_DELETE_ALL_MESSAGE = 1;

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;
		// The activity caches a dialog after its first build, so these listeners are created once
		// per activity instance.
		if (id == DIALOG_ID_DELETE_ALL_MESSAGE) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.pref_delete_all_message) + "?");
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Messages are deleted with a time argument of 0 and saved before the refresh,
					// so the enabled state reflects the stored result.
					DrvMessages.autoDeleteMsgsByTime(0);
					DrvMessages.saveMessages();
					dialog.cancel();
					update();
				}
			});

			builder.setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			result = builder.create();

		} else {
			result = super.onCreateDialog(id);
		}
		return result;

	}

	@Override
	protected void update() {
		if (Preferences.isUseAutoDeleteMessageTime()) {
			// The format string receives the configured time as its only argument.
			findPreference("auto_delete_message_time").setSummary(
					String.format(getString(R.string.pref_use_auto_delete), Preferences.getAutoDeleteMessageTime()));
		} else {
			findPreference("auto_delete_message_time").setSummary(R.string.pref_not_use_auto_delete);
		}

		// Enabled only while DrvMessages.isNotNullMessages returns true.
		findPreference("delete_all_message").setEnabled(DrvMessages.isNotNullMessages());
	}

	@Override
	protected void setViewControls() {

		findPreference("delete_all_message").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				showDialog(DIALOG_ID_DELETE_ALL_MESSAGE);

				return true;
			}
		});

	}

	public static boolean show(Context context) {
		boolean lbSuccess = true;

		try {
			context.startActivity(new Intent(context, MessagePreferencesAct.class));
		} catch (ActivityNotFoundException e) {
			lbSuccess = false;
		}

		return lbSuccess;
	}
}
