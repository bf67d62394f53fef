/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the receiver that tells
 * com.symevan.SwipeHandler when something is plugged into the jack (android.intent.action.HEADSET_PLUG,
 * extra "state" 1) or pulled out (any other state).
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symevan.SwipeHandler;

public class HeadsetReceiver extends BroadcastReceiver {

    private final SwipeHandler handler;
    /** Kept as SwipeHandler gives it; the stand-in does not use it. */
    private final byte flags;

    public HeadsetReceiver(SwipeHandler handler, byte flags) {
        this.handler = handler;
        this.flags = flags;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            return;
        if (intent.getIntExtra("state", 0) == 1)
            SwipeHandler.onDeviceConnected(handler);
        else
            SwipeHandler.onDeviceDisconnected(handler);
    }
}
