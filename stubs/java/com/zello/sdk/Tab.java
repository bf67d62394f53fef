package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.Tab: the tabs of the Zello app's contact list. */
public enum Tab {
    RECENTS, USERS, CHANNELS
}
