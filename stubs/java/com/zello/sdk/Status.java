package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.Status: the status the user shows to others. */
public enum Status {
    AVAILABLE, BUSY
}
