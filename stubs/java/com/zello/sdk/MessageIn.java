package com.zello.sdk;

/** Stand-in for the Zello SDK's com.zello.sdk.MessageIn: the voice message being received. */
public class MessageIn {
    boolean active;
    Contact from = new Contact();
    Contact author = new Contact();

    public boolean isActive() {
        return active;
    }

    /** The contact the message comes through (a channel or a user). */
    public Contact getFrom() {
        return from;
    }

    /** In a channel, the user who speaks; an empty contact otherwise. */
    public Contact getAuthor() {
        return author;
    }

    void copyTo(MessageIn m) {
        m.active = active;
        from.copyTo(m.from);
        author.copyTo(m.author);
    }
}
