package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.ContactStatus. */
public enum ContactStatus {
    OFFLINE, STANDBY, AVAILABLE, BUSY, CONNECTING
}
