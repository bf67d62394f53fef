package com.zello.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the Zello SDK's com.zello.sdk.Sdk (not served by Maven Central). The real SDK
 * drives the separate Zello app, which this host lacks; here the Sdk plays that app's part: it
 * keeps the contact list, the selected contact, the app state and the messages, and tells the
 * client's Events on the main thread what changed, a moment after the call, as the app would.
 *
 * What the app knows comes from a data file (format: zello-sdk.txt beside this file), the path
 * in the system property "zello.sdk.data", else zello-sdk.txt in the files dir of the activity
 * given to onCreate; it is read at onCreate and at each sign-in. A test may also call the static
 * setAppInstalled, putContact and setIncomingMessage. What the client asks of the app (sign-in,
 * selection, messages) is printed as "zello> ...".
 *
 * The client looks for the Zello app ("net.loudtalks" or "net.teleratsia") in the package
 * manager before it calls onCreate: a host that wants the stand-in running registers a launcher
 * activity under one of those names (Robolectric: ShadowPackageManager).
 */
public class Sdk {
    public static final String DATA_FILE_PROPERTY = "zello.sdk.data";
    public static final String DATA_FILE_NAME = "zello-sdk.txt";
    private static final long SIGN_IN_MS = 1000;
    private static final long SIGN_OUT_MS = 300;
    private static final long CONNECT_MS = 300;

    // the Zello app's side, one for all clients
    private static boolean installed = true;
    private static String network = "";
    private static final ArrayList<String[]> accounts = new ArrayList<String[]>();
    private static final ArrayList<Contact> contacts = new ArrayList<Contact>();
    // messages that come in after each sign-in: from | author | after ms | length ms
    private static final ArrayList<String[]> messages = new ArrayList<String[]>();
    private static Sdk current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Events events;
    private File filesDir;
    private boolean autoConnectChannels;
    private final AppState state = new AppState();
    private String user;
    private String selectedName;
    private final MessageIn messageIn = new MessageIn();
    private final MessageOut messageOut = new MessageOut();
    // bumped by every sign-in / sign-out and every outgoing message, so a late step of an
    // earlier one does nothing
    private int session;
    private int messageId;

    /** packageName: the Zello app to drive; the stand-in plays either. */
    public void onCreate(String packageName, Activity activity, Events events) {
        this.events = events;
        filesDir = activity != null ? activity.getFilesDir() : null;
        current = this;
        loadData();
        state.available = installed;
        post(this::appStateChanged);
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        events = null;
        state.available = false;
        if (current == this)
            current = null;
    }

    /** Whether the Zello app starts with the device; a host without a device start has nothing to keep. */
    public void setAutoRun(boolean value) {
    }

    public void setAutoConnectChannels(boolean value) {
        autoConnectChannels = value;
        if (state.signedIn) {
            post(this::contactsChanged);
            post(this::selectedContactChanged);
        }
    }

    /**
     * Signs in after a moment when the network is the data file's one (or the file names none)
     * and the login and password are one of its accounts (or it lists none); otherwise the app
     * ends signed out. Signing in again as the user already signed in changes nothing.
     */
    public void signIn(final String network, final String username, final String password) {
        if (!state.available || state.signingIn || (state.signedIn && username.equals(user)))
            return;
        loadData();
        final int id = ++session;
        dropSession();
        state.signingIn = true;
        post(this::appStateChanged);
        handler.postDelayed(() -> {
            if (id != session)
                return;
            state.signingIn = false;
            state.signedIn = installed && accepts(network, username, password);
            user = state.signedIn ? username : null;
            log("sign-in of " + username + " to \"" + network + "\": " + (state.signedIn ? "signed in" : "refused"));
            appStateChanged();
            contactsChanged();
            if (state.signedIn)
                receiveMessages(id);
        }, SIGN_IN_MS);
    }

    public void signOut() {
        if (!state.signedIn && !state.signingIn)
            return;
        final int id = ++session;
        state.signingIn = false;
        state.signingOut = true;
        post(this::appStateChanged);
        handler.postDelayed(() -> {
            if (id != session)
                return;
            state.signingOut = false;
            dropSession();
            appStateChanged();
            contactsChanged();
            selectedContactChanged();
            messageStateChanged();
        }, SIGN_OUT_MS);
    }

    public void getAppState(AppState appState) {
        state.copyTo(appState);
    }

    public void setStatus(Status status) {
        state.status = status;
        post(this::appStateChanged);
    }

    /** The contact list of the signed-in user; empty while signed out. */
    public Contacts getContacts() {
        ArrayList<Contact> list = new ArrayList<Contact>();
        if (state.signedIn) {
            synchronized (contacts) {
                for (Contact c : contacts)
                    list.add(view(c));
            }
        }
        return new Contacts(list);
    }

    public void getSelectedContact(Contact contact) {
        Contact selected = state.signedIn ? find(selectedName) : null;
        (selected != null ? selected : new Contact()).copyTo(contact);
    }

    public void setSelectedContact(Contact contact) {
        if (!state.signedIn || contact == null || find(contact.name) == null)
            return;
        selectedName = contact.name;
        log("selected " + contact.name);
        post(this::selectedContactChanged);
    }

    public void getMessageIn(MessageIn message) {
        messageIn.copyTo(message);
    }

    public void getMessageOut(MessageOut message) {
        messageOut.copyTo(message);
    }

    /**
     * Starts a message to the selected contact: it is connecting at first, then sending; a
     * contact that is offline cannot be reached, and the message ends.
     */
    public void beginMessage() {
        final Contact to = state.signedIn ? find(selectedName) : null;
        if (to == null || messageOut.active)
            return;
        final int id = ++messageId;
        messageOut.active = true;
        messageOut.connecting = true;
        to.copyTo(messageOut.to);
        log("message to " + to.name + " begins");
        post(this::messageStateChanged);
        handler.postDelayed(() -> {
            if (id != messageId || !messageOut.active)
                return;
            messageOut.connecting = false;
            messageOut.active = to.status != ContactStatus.OFFLINE;
            messageStateChanged();
        }, CONNECT_MS);
    }

    public void endMessage() {
        if (!messageOut.active)
            return;
        messageId++;
        messageOut.active = false;
        messageOut.connecting = false;
        log("message to " + messageOut.to.name + " ends");
        post(this::messageStateChanged);
    }

    // ---- calls a test makes (the Zello app's side) ----

    /** false puts the stand-in in the "Zello app not installed" state. */
    public static void setAppInstalled(boolean value) {
        installed = value;
        final Sdk sdk = current;
        if (sdk != null) {
            sdk.post(() -> {
                sdk.state.available = value;
                if (!value) {
                    sdk.session++;
                    sdk.state.signingIn = false;
                    sdk.state.signingOut = false;
                    sdk.dropSession();
                }
                sdk.appStateChanged();
                sdk.contactsChanged();
                sdk.selectedContactChanged();
                sdk.messageStateChanged();
            });
        }
    }

    /** Adds a contact, or changes the one with the same name. */
    public static void putContact(ContactType type, String name, String displayName, ContactStatus status,
            int usersCount, int usersTotal, String statusMessage) {
        Contact c = new Contact();
        c.type = type;
        c.name = name;
        c.displayName = displayName;
        c.status = status;
        c.usersCount = usersCount;
        c.usersTotal = usersTotal;
        c.statusMessage = statusMessage != null ? statusMessage : "";
        put(c);
        final Sdk sdk = current;
        if (sdk != null && sdk.state.signedIn) {
            sdk.post(sdk::contactsChanged);
            if (name.equals(sdk.selectedName))
                sdk.post(sdk::selectedContactChanged);
        }
    }

    /**
     * A message comes in through the contact fromName, spoken by authorName in a channel (null
     * otherwise); fromName null ends it. A busy user does not receive messages.
     */
    public static void setIncomingMessage(final String fromName, final String authorName) {
        final Sdk sdk = current;
        if (sdk == null)
            return;
        sdk.post(() -> {
            MessageIn m = sdk.messageIn;
            if (fromName == null) {
                if (!m.active)
                    return;
                m.active = false;
            } else {
                if (!sdk.state.signedIn || sdk.state.status == Status.BUSY)
                    return;
                m.active = true;
                sdk.contactNamed(fromName).copyTo(m.from);
                (authorName != null ? sdk.contactNamed(authorName) : new Contact()).copyTo(m.author);
            }
            sdk.messageStateChanged();
        });
    }

    // ---- inside ----

    /** The data file's messages come in, each a while after the sign-in, for as long as it says. */
    private void receiveMessages(final int id) {
        synchronized (contacts) {
            for (final String[] m : messages) {
                long after = Long.parseLong(m[2]);
                handler.postDelayed(() -> {
                    if (id == session) {
                        log("message in from " + m[0] + (m[1].isEmpty() ? "" : " by " + m[1]));
                        setIncomingMessage(m[0], m[1].isEmpty() ? null : m[1]);
                    }
                }, after);
                handler.postDelayed(() -> {
                    if (id == session)
                        setIncomingMessage(null, null);
                }, after + Long.parseLong(m[3]));
            }
        }
    }

    private static void log(String text) {
        System.out.println("zello> " + text);
    }

    private void dropSession() {
        state.signedIn = false;
        user = null;
        selectedName = null;
        messageId++;
        messageOut.active = false;
        messageOut.connecting = false;
        messageIn.active = false;
    }

    private static boolean accepts(String host, String username, String password) {
        if (!network.isEmpty() && !network.equals(host))
            return false;
        synchronized (contacts) {
            if (accounts.isEmpty())
                return true;
            for (String[] a : accounts) {
                if (a[0].equals(username) && a[1].equals(password))
                    return true;
            }
        }
        return false;
    }

    /** A channel the app is not set to connect to shows as offline. */
    private Contact view(Contact c) {
        Contact v = new Contact();
        c.copyTo(v);
        if (v.type == ContactType.CHANNEL && !autoConnectChannels) {
            v.status = ContactStatus.OFFLINE;
            v.usersCount = 0;
        }
        return v;
    }

    private Contact find(String name) {
        if (name == null)
            return null;
        synchronized (contacts) {
            for (Contact c : contacts) {
                if (c.name.equals(name))
                    return view(c);
            }
        }
        return null;
    }

    /** The contact of that name, or one that only carries the name. */
    private Contact contactNamed(String name) {
        Contact c = find(name);
        if (c == null) {
            c = new Contact();
            c.name = name;
            c.displayName = name;
        }
        return c;
    }

    private static void put(Contact c) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).name.equals(c.name)) {
                    contacts.set(i, c);
                    return;
                }
            }
            contacts.add(c);
        }
    }

    private File dataFile() {
        String path = System.getProperty(DATA_FILE_PROPERTY);
        if (path != null && !path.isEmpty())
            return new File(path);
        return filesDir != null ? new File(filesDir, DATA_FILE_NAME) : null;
    }

    /** Reads the data file when there is one; contacts replace those of the same name. */
    private void loadData() {
        File file = dataFile();
        if (file == null || !file.isFile())
            return;
        ArrayList<String[]> fileAccounts = new ArrayList<String[]>();
        ArrayList<String[]> fileMessages = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0)
                    continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                String[] cols = value.split("\\|", -1);
                for (int i = 0; i < cols.length; i++)
                    cols[i] = cols[i].trim();
                if (key.equals("installed")) {
                    installed = !(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")
                            || value.equalsIgnoreCase("off") || value.equals("0"));
                } else if (key.equals("network")) {
                    network = value;
                } else if (key.equals("user") && cols.length >= 2) {
                    fileAccounts.add(new String[] { cols[0], cols[1] });
                } else if (key.equals("message") && cols.length >= 4) {
                    fileMessages.add(cols);
                } else if (key.equals("contact") && cols.length >= 4) {
                    Contact c = new Contact();
                    c.type = ContactType.valueOf(cols[0].toUpperCase(Locale.ROOT));
                    c.name = cols[1];
                    c.displayName = cols[2];
                    c.status = ContactStatus.valueOf(cols[3].toUpperCase(Locale.ROOT));
                    c.usersCount = cols.length > 4 && !cols[4].isEmpty() ? Integer.parseInt(cols[4]) : 0;
                    c.usersTotal = cols.length > 5 && !cols[5].isEmpty() ? Integer.parseInt(cols[5]) : 0;
                    c.statusMessage = cols.length > 6 ? cols[6] : "";
                    put(c);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("zello stand-in: " + file + ": " + e);
        }
        synchronized (contacts) {
            accounts.clear();
            accounts.addAll(fileAccounts);
            messages.clear();
            messages.addAll(fileMessages);
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void appStateChanged() {
        if (events != null)
            events.onAppStateChanged();
    }

    private void contactsChanged() {
        if (events != null)
            events.onContactsChanged();
    }

    private void selectedContactChanged() {
        if (events != null)
            events.onSelectedContactChanged();
    }

    private void messageStateChanged() {
        if (events != null)
            events.onMessageStateChanged();
    }
}
