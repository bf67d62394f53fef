/*
 * Wraps the push-to-talk SDK as a process-wide singleton. Construction binds the SDK to whichever
 * of two client apps is installed. SDK callbacks become app-level state, message and contact
 * models that are pushed to one optional listener. updateZelloAct is the entry point: it signs in
 * when needed, then starts a five-second timer that retries sign-in until it succeeds. That timer
 * then hands off to a second timer that keeps selecting the first channel until some contact is
 * selected. With no listener set, message state is shown as a toast on the most recent activity
 * passed to getInstance.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zello.sdk.AppState;
import com.zello.sdk.Contact;
import com.zello.sdk.ContactType;
import com.zello.sdk.Events;
import com.zello.sdk.MessageIn;
import com.zello.sdk.MessageOut;
import com.zello.sdk.Sdk;
import com.zello.sdk.Status;
import com.zello.sdk.Tab;

import ru.zenrenix.www.misc.AppZelloContact;
import ru.zenrenix.www.misc.AppZelloMessage;
import ru.zenrenix.www.misc.AppZelloState;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;

public class Zello implements Events {
    /**
     * Marked volatile so the double-checked locking in getInstance never sees a partly constructed
     * object.
     */
    private static volatile Zello instance = null;
    private static final int UPDATE_PERIOD_MS = 5 * 1000;
    private static final Tab[] tabs = { Tab.RECENTS, Tab.USERS, Tab.CHANNELS };

    /**
     * This field is static and is replaced on every getInstance call. Toasts, dialogs, package
     * checks and model strings all use the latest activity, while the SDK stays bound to the one
     * it was created with.
     */
    private static Activity activity;

    private Boolean isFirstCallZello = true;
    /**
     * Holds the login last read from Preferences and used as the sign-in user name. It is set when
     * the SDK is bound and again before each sign-in, and stays empty if no client app is
     * installed.
     */
    private String zelloLogin = "";
    private Toast toastZelloMessage = null;

    private Sdk sdk;
    /**
     * One shared object that getAppState() refreshes from initZello, getAppState and the update
     * timer. selectContact and startOrStopUpdateTimer read it as last refreshed.
     */
    private AppState appState = new AppState();
    private Tab activeTab = Tab.RECENTS;
    private IZelloActListener zelloActListener = null;

    protected Zello(Activity activity) {
        sdk = new Sdk();
        initSdk(activity);
    }

    protected Tab getActiveTab() {
        return activeTab;
    }

    protected void setActiveTab(Tab activeTab) {
        this.activeTab = activeTab;
    }

    /**
     * Stores the activity on every call, then creates the instance at most once. Later calls
     * return the existing SDK wrapper, but it now works with the newly stored activity.
     */
    public static Zello getInstance(Activity pActivity) {
        activity = pActivity;

        Zello localInstance = instance;

        if (localInstance == null) {
            synchronized (Zello.class) {
                localInstance = instance;

                if (localInstance == null) {
                    // The constructor runs initSdk, which reads the static activity through the
                    // package checks. That is why the activity must already be assigned, as it is
                    // at the top of this method.
                    instance = new Zello(activity);
                }
            }
        }

        return instance;
    }

    public interface IZelloActListener {
        void updateAppState(AppZelloState zelloAppState);

        void updateMessageState(AppZelloMessage zelloMessage);

        void updateSelectedContact(AppZelloContact contact);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
    }

    @Override
    public void onAppStateChanged() {
        updateAppState();
    }

    @Override
    public void onContactsChanged() {
        // Ignore.
    }

    @Override
    public void onLastContactsTabChanged(Tab tab) {
        setActiveTab(tab);
    }

    @Override
    public void onMessageStateChanged() {
        updateMessageState();
    }

    @Override
    public void onSelectedContactChanged() {
        updateSelectedContact();
    }

    @Override
    public void onAudioStateChanged() {
        // Ignore.
    }

    /**
     * Press-and-hold transmission: ACTION_DOWN starts a message, and ACTION_UP or ACTION_CANCEL
     * ends it. This way a gesture cancelled by a parent view still stops sending. It returns
     * false, so the event is not reported as consumed.
     */
    public boolean onTouchTalk(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sdk.beginMessage();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            sdk.endMessage();
        }

        return false;
    }

    /**
     * initZello runs first so that a needed sign-in starts before the listener is refreshed. The
     * listener then gets app state, selected contact and message state, in that order.
     */
    public void updateZelloAct() {
        initZello();
        updateAppState();
        updateSelectedContact();
        updateMessageState();
    }

    private void initZello() {
        // The state is refreshed only while a listener shows it, so it may be old by now.
        sdk.getAppState(appState);
        // Sign-in starts when the SDK reports not signed in, or when a login was saved earlier and
        // the comparison with Preferences succeeds. initZelloOpt re-reads the login before signIn,
        // so the current stored login is the one used.
        if (!appState.isSignedIn() || (zelloLogin != "" && zelloLogin != Preferences.getLogin())) {
            initZelloOpt();
            tryToSignInZello();
            startOrStopUpdateTimer();
        }
    }

    /**
     * The check uses the cached appState, so the contact list opens only if the last refresh saw a
     * signed-in state.
     */
    public void selectContact() {
        if (appState.isSignedIn()) {
            openContactList();
        }
    }

    protected void updateSelectedContact() {
        if (zelloActListener != null) {
            zelloActListener.updateSelectedContact(getSelectedContact());
        }
    }

    /**
     * Without a listener the message is shown as a toast. With a listener, any shown toast is
     * cancelled and the listener gets the state instead, so the two never show together.
     */
    protected void updateMessageState() {
        AppZelloMessage zelloAppMessage = getMessageState();
        if (zelloActListener == null) {
            showZelloMessage(zelloAppMessage);
        } else {
            showZelloMessage(null);
            zelloActListener.updateMessageState(zelloAppMessage);
        }
    }

    protected void updateAppState() {
        if (zelloActListener != null) {
            zelloActListener.updateAppState(getAppState());
        }
    }

    public void setZelloActListener(IZelloActListener zelloActListener) {
        this.zelloActListener = zelloActListener;
    }

    public void setStatusBusy(boolean isBusy) {
        // Only two statuses are ever sent: BUSY for true and AVAILABLE for false.
        sdk.setStatus(isBusy ? Status.BUSY : Status.AVAILABLE);
    }

    protected void destroy() {
        if (sdk != null) {
            // Signs out before releasing the SDK.
            sdk.signOut();
            sdk.onDestroy();
        }
    }

    private void setZelloLogin() {
        zelloLogin = Preferences.getLogin();
    }

    private void initSdk(Activity act) {
        // The SDK is bound only if one of the two client packages has a launch intent. When both
        // are installed, the package checked by isExistZello is used. If neither is installed,
        // onCreate is never called and zelloLogin stays empty.
        if (isExistTeleratsia() || isExistZello()) {
            sdk.onCreate(isExistZello() ? "net.loudtalks" : "net.teleratsia", act, this);
            setZelloLogin();
        }
    }

    private boolean isExistZello() {
        // Any exception from the package lookup is logged and treated as not installed.
        boolean isInstalledZello = false;

        try {
            isInstalledZello = activity.getPackageManager().getLaunchIntentForPackage("net.loudtalks") != null;
        } catch (Exception exc) {
            Logger.error(exc);
        }

        return isInstalledZello;
    }

    private boolean isExistTeleratsia() {
        boolean isInstalledTeleratsia = false;

        try {
            isInstalledTeleratsia = activity.getPackageManager().getLaunchIntentForPackage("net.teleratsia") != null;
        } catch (Exception exc) {
            Logger.error(exc);
        }

        return isInstalledTeleratsia;
    }

    /**
     * One Toast is kept and reused so that a later call with null can cancel the toast already
     * shown. The content view is inflated again for each non-null message. Every exception inside,
     * including a null activity view lookup, is logged and swallowed.
     */
    private void showZelloMessage(AppZelloMessage zelloAppMessage) throws NullPointerException {
        try {
            if (activity != null) {
                if (toastZelloMessage == null) {
                    toastZelloMessage = new Toast(activity);
                    toastZelloMessage.setDuration(Toast.LENGTH_LONG);
                    toastZelloMessage.setGravity(Gravity.BOTTOM, 0, 0);
                }

                if (zelloAppMessage == null) {
                    toastZelloMessage.cancel();
                } else {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View veiw = inflater.inflate(R.layout.zello_message_info, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
                    ((ImageView)veiw.findViewById(R.id.message_image)).setImageResource(zelloAppMessage.imageID);
                    ((TextView)veiw.findViewById(R.id.message_name)).setText(zelloAppMessage.displayName);
                    ((TextView)veiw.findViewById(R.id.message_status)).setText(zelloAppMessage.status);
                    toastZelloMessage.setView(veiw);
                    toastZelloMessage.show();
                }
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }
    }

    private AppZelloState getAppState() {
        // Refreshes the shared appState before wrapping it, so the model reflects the current SDK
        // state.
        sdk.getAppState(appState);
        return new AppZelloState(activity, appState);
    }

    protected AppZelloMessage getMessageState() {
        // Fresh incoming and outgoing message objects are filled on each call. AppZelloMessage
        // decides which of the two is shown.
        MessageIn messageIn = new MessageIn();
        sdk.getMessageIn(messageIn);
        MessageOut messageOut = new MessageOut();
        sdk.getMessageOut(messageOut);
        return new AppZelloMessage(activity, messageIn, messageOut);
    }

    protected AppZelloContact getSelectedContact() {
        Contact contact = new Contact();
        sdk.getSelectedContact(contact);
        return new AppZelloContact(activity, contact);
    }

    private boolean isContactSelected(){
        return getSelectedContact().displayName != "";
    }

    /**
     * Display names are collected in the SDK list's order, so the index picked in the dialog maps
     * back to the same position through getItem(ind). When the list is empty, no dialog is shown.
     */
    private void openContactList() {
        int listCount = sdk.getContacts().getCount();
        String[] contacts = new String[listCount];

            for(int i = 0; i <= listCount - 1; i++){
                contacts[i] = sdk.getContacts().getItem(i).getDisplayName();
            }
            if(sdk.getContacts().getCount() > 0) {
                new DialogMsg(activity).showSpinner(Core.getString(R.string.select_contact), contacts, new DialogMsg.IDialogSpinnerListener() {
                    @Override
                    public boolean onResult(boolean ret, int ind) {
                        // Only a confirmed choice changes the selected contact. The flag is
                        // returned to the dialog unchanged.
                        if (ret) {
                            sdk.setSelectedContact(sdk.getContacts().getItem(ind));
                        }

                        return ret;
                    }
                });
            }
    }

    private void initZelloOpt() {
        setZelloLogin();

        // Auto-run and automatic channel connection are enabled again before each sign-in attempt.
        sdk.setAutoRun(true);
        sdk.setAutoConnectChannels(true);
    }

    private void tryToSignInZello() {
        // The host comes from server settings, and the user name is the zelloLogin that
        // initZelloOpt has just refreshed.
        sdk.signIn(ServerSettings.getZelloHost(), zelloLogin, zelloLogin + "000");
    }

    public void signOutZello() {
        sdk.signOut();
    }

    /**
     * Selects the first contact of type CHANNEL in list order. If there is none, it does nothing.
     */
    private void connectToDefChannel() {
        int listCount = sdk.getContacts().getCount();

        for(int i = 0; i <= listCount - 1; i++) {
            if(sdk.getContacts().getItem(i).getType() == ContactType.CHANNEL) {
                sdk.setSelectedContact(sdk.getContacts().getItem(i));
                break;
            }
        }
    }

    /**
     * When appState says signed out, the update timer starts at once unless it is already running.
     * When signed in, the timer is stopped.
     */
    public void startOrStopUpdateTimer() {
        if (!appState.isSignedIn()) {
            if (!updateTimer.isLaunched()) {
                updateTimer.startNow();
            }
        } else {
            updateTimer.stop();
        }
    }

    /**
     * Every 5000 ms this refreshes appState. Once signed in, it stops itself, selects the first
     * channel and starts selectContactTimer. While a sign-in is still in progress it only waits.
     * When neither signed in nor signing in, it tries to sign in again.
     */
    private final EverySecTimer updateTimer = new EverySecTimer(UPDATE_PERIOD_MS) {

        @Override
        public void onTick() {
            sdk.getAppState(appState);
            if(appState.isSignedIn()) {
                this.stop();
                connectToDefChannel();
                selectContactTimer.start();
            } else if (!appState.isSigningIn()) {
                tryToSignInZello();
            }
        }
    };


    /**
     * Repeats channel selection every 5000 ms until isContactSelected reports a selection. It then
     * stops and pushes the selected contact to the listener.
     */
    private final EverySecTimer selectContactTimer = new EverySecTimer(UPDATE_PERIOD_MS) {

        @Override
        public void onTick() {
            if (isContactSelected()) {
                this.stop();
                updateSelectedContact();
            } else {
                connectToDefChannel();
            }
        }
    };
}
