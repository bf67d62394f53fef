/*
 * Provides a dialog preference whose view lets the user type or browse for a sound file path, play
 * it back, and save the path as the persisted string when the dialog is confirmed. The Browse
 * button opens the file browser and registers this preference with the hosting SoundPreferencesAct
 * through setWaiterBrowseFile; setFile writes a path into the text field. The registration is
 * cleared whenever the dialog closes.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BrowseFileAct;
import ru.zenrenix.www.ui.preferences.SoundPreferencesAct;

public class SoundPreference extends DialogPreference
{
	/**
	 * Assigned only in onCreateDialogView, so setFile and onDialogClosed rely on the dialog view
	 * having been created first.
	 */
	private EditText edit;

	public SoundPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SoundPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView()
	{
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_sound, null);

		edit = (EditText)view.findViewById(R.id.editText);

		// Shows the stored path, or an empty field when nothing has been persisted yet.
		edit.setText(getPersistedString(""));

		// Captured because inside the listener, this refers to the anonymous OnClickListener.
		final SoundPreference preference = this;
		view.findViewById(R.id.browseButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both casts require the preference to be hosted by a SoundPreferencesAct.
				BrowseFileAct.show((Activity)getContext());

				((SoundPreferencesAct)getContext()).setWaiterBrowseFile(preference);
			}
		});

		view.findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new player is created per click with the field's text as the path; an
				// IOException from setDataSource or prepare shows the play-error toast.
				MediaPlayer mp = new MediaPlayer();
                String file = edit.getText().toString();
				try
				{
					mp.setDataSource(file);
					mp.prepare();
					mp.start();
				}
                catch (IOException e)
                {
					Core.showToast(R.string.err_play);
				}
			}
		});

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// The browse registration is cleared on every close, confirmed or cancelled.
		super.onDialogClosed(positiveResult);

		((SoundPreferencesAct)getContext()).setWaiterBrowseFile(null);

		// Cancelling leaves the persisted value untouched; only a positive result stores the
		// field's text and calls notifyChanged.
		if (positiveResult)
		{
			if (shouldPersist())
			{
				persistString(edit.getText().toString());
			}
			notifyChanged();
		}
	}

	public void setFile(String file)
	{
		edit.setText(file);
	}
}
