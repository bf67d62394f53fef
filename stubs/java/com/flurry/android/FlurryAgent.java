package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (not served by Maven Central): only the two calls the
 * screens make. It keeps the sessions that are open and sends nothing anywhere.
 */
public final class FlurryAgent {
    private static int openSessions;

    private FlurryAgent() {
    }

    /**
     * Both arguments are ignored here, while the Flurry SDK uses the key to report the session.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }
}
