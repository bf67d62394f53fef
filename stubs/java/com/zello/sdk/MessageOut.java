package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.MessageOut: the voice message being sent. */
public class MessageOut {
    boolean active;
    boolean connecting;
    Contact to = new Contact();

    public boolean isActive() {
        return active;
    }

    /** True until the connection to the recipient is up. */
    public boolean isConnecting() {
        return connecting;
    }

    public Contact getTo() {
        return to;
    }

    void copyTo(MessageOut m) {
        m.active = active;
        m.connecting = connecting;
        to.copyTo(m.to);
    }
}
