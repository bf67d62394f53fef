package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's com.zello.sdk.AppState: the state of the Zello app, copied into
 * the client's object by Sdk.getAppState.
 */
public class AppState {
    boolean available;
    boolean signedIn;
    boolean signingIn;
    boolean signingOut;
    boolean waitingForNetwork;
    boolean reconnecting;
    int reconnectTimer;
    Status status = Status.AVAILABLE;

    /** False while the Zello app is not installed or the Sdk is not created. */
    public boolean isAvailable() {
        return available;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isSigningIn() {
        return signingIn;
    }

    public boolean isSigningOut() {
        return signingOut;
    }

    public boolean isWaitingForNetwork() {
        return waitingForNetwork;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /** Seconds to the next reconnect attempt. */
    public int getReconnectTimer() {
        return reconnectTimer;
    }

    public Status getStatus() {
        return status;
    }

    void copyTo(AppState s) {
        s.available = available;
        s.signedIn = signedIn;
        s.signingIn = signingIn;
        s.signingOut = signingOut;
        s.waitingForNetwork = waitingForNetwork;
        s.reconnecting = reconnecting;
        s.reconnectTimer = reconnectTimer;
        s.status = status;
    }
}
