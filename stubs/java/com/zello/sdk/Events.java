package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's com.zello.sdk.Events: what the SDK tells its client. The stand-in
 * Sdk calls these on the main thread, as the SDK does.
 */
public interface Events {
    void onAppStateChanged();

    void onContactsChanged();

    void onLastContactsTabChanged(Tab tab);

    void onMessageStateChanged();

    void onSelectedContactChanged();

    void onAudioStateChanged();
}
