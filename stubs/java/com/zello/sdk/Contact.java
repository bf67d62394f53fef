package com.zello.sdk;

/**
 * Stand-in for the Zello SDK's com.zello.sdk.Contact: a user, group, gateway or channel of the
 * Zello app. The client creates an empty one and has the Sdk fill it in.
 */
public class Contact {
    String name;
    String displayName = "";
    ContactType type = ContactType.USER;
    ContactStatus status = ContactStatus.OFFLINE;
    String statusMessage = "";
    int usersCount;
    int usersTotal;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContactType getType() {
        return type;
    }

    public ContactStatus getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** Channels: users connected; groups: users online. */
    public int getUsersCount() {
        return usersCount;
    }

    public int getUsersTotal() {
        return usersTotal;
    }

    void copyTo(Contact c) {
        c.name = name;
        c.displayName = displayName;
        c.type = type;
        c.status = status;
        c.statusMessage = statusMessage;
        c.usersCount = usersCount;
        c.usersTotal = usersTotal;
    }
}
