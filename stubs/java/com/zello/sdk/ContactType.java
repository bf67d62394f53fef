package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.ContactType. */
public enum ContactType {
    USER, GROUP, GATEWAY, CHANNEL
}
