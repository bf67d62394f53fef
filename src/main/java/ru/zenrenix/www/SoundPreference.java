/*
 * Dialog preference that stores a sound file path as a string. The dialog shows the persisted path
 * in an editable field, lets the user preview it, and offers a browse button. That button opens
 * BrowseFileAct and registers this preference with the hosting SoundPreferencesAct, which can then
 * fill in the result through setFile. Closing the dialog unregisters it and, on a positive result,
 * persists the field text; the host context is cast to SoundPreferencesAct and must be one.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import ru.zenrenix.www.ui.BrowseFileAct;
import ru.zenrenix.www.ui.SoundPreferencesAct;

public class SoundPreference extends DialogPreference {

  private EditText edit;
  private SoundPreference preference;  
  
  public SoundPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SoundPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected View onCreateDialogView() {
    // Saved so the browse listener can hand this preference to the activity, since inside the
    // anonymous listener this would be the listener.
    preference = this;
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View view = li.inflate(R.layout.dialog_sound, null);
    edit = (EditText) view.findViewById(R.id.editText);
    // An unset preference shows an empty field.
    edit.setText(this.getPersistedString(""));
    ((Button) view.findViewById(R.id.browseButton)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Uses request code 0 for the browse result.
        Intent i = new Intent(getContext(), BrowseFileAct.class);
        ((Activity)getContext()).startActivityForResult(i, 0);
        ((SoundPreferencesAct)getContext()).setWaiterBrowseFile(preference);
      }
    });
    ((Button) view.findViewById(R.id.playButton)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A new player is created on each press and is released when playback completes or the
        // file fails to load. Failures other than IOException are not caught here.
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer player) {
            player.release();
          }
        });
        String file = edit.getText().toString();
        try
        {
          mp.setDataSource(file);
          mp.prepare();
          mp.start();
        }
        catch(IOException e){
          mp.release();
          Core.showToast(R.string.err_play);
        }
      }
    });
    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    ((SoundPreferencesAct)getContext()).setWaiterBrowseFile(null);
    if (positiveResult) {
      if (shouldPersist())
        persistString(edit.getText().toString());
      notifyChanged();
    }
  }

  /**
   * Requires the dialog view to exist, since edit is assigned only in onCreateDialogView; the path
   * is not persisted until the dialog is closed positively.
   */
  public void setFile(String file) {
    edit.setText(file);
  }
}
