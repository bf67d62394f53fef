package com.zello.sdk;

import java.util.ArrayList;

/** Stand-in for the Zello SDK's com.zello.sdk.Contacts: the contact list as Sdk.getContacts() saw it. */
public class Contacts {
    private final ArrayList<Contact> items;

    Contacts(ArrayList<Contact> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Contact getItem(int index) {
        return items.get(index);
    }
}
