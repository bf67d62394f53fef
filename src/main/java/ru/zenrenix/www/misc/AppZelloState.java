/*
 * Reduces the SDK AppState to an availability flag, a busy flag and a human-readable state.
 * Conditions are checked in priority order, starting with the client app being absent. Only the
 * signed-in case sets available to true, and it leaves state empty.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.AppState;
import com.zello.sdk.Status;

import ru.zenrenix.www.R;

public class AppZelloState {
    public String state = "";
    public boolean available = false;
    public boolean isBusy = false;

    public AppZelloState(Activity activity, AppState appState) {
        parse(activity, appState);
    }

    private void parse(Activity activity, AppState appState) {
        this.available = false;
        // isBusy is set before the branches, so it reflects the status even when not signed in.
        this.isBusy = appState.getStatus() == Status.BUSY;

        if (!appState.isAvailable()) {
            this.state = activity.getString(R.string.ptt_app_not_installed);

        } else if (appState.isSignedIn()) {
            this.available = true;
            return;

        } else if (appState.isSigningOut()) {
            this.state = activity.getString(R.string.ptt_app_is_signing_out);

        } else if (appState.isWaitingForNetwork()) {
            this.state = activity.getString(R.string.ptt_app_is_waiting_to_reconnect);

        } else if (appState.isReconnecting()) {
            String stateReconnecting = activity.getString(R.string.ptt_app_is_reconnecting);
            // The remaining reconnect time fills %seconds%; for example, a timer of 15 yields
            // "15".
            this.state = stateReconnecting.replace("%seconds%", Integer.toString(appState.getReconnectTimer()));

        } else {
            // Every remaining case, meaning installed and not in any state above, is reported as
            // signing in.
            this.state = activity.getString(R.string.ptt_app_is_signing_in);
        }
    }
}
