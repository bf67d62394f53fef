/*
 * Forwards headset plug broadcasts to the card reader screen and reports the dongle as ready only
 * when the "state" extra is 1. attach replaces the target activity, and deattach drops it so that
 * later broadcasts are ignored.
 */
package ru.zenrenix.www.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetStateReceiver extends BroadcastReceiver {
	CardReaderAct activity;
	
	public HeadsetStateReceiver(CardReaderAct activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && activity != null) {    
			// An absent extra gives -1, which counts as not ready.
			int st =  intent.getIntExtra("state", -1);
			activity.setDongleReady(st == 1);
		}

	}

	public void deattach() {
			activity = null;
	}
	
	public void attach(CardReaderAct activity) {
		this.activity = activity;
	}
	
	
}
