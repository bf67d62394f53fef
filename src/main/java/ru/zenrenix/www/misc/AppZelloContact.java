/*
 * Converts an SDK Contact into display fields: whether anything is selected, the name, a status
 * line, whether talking is allowed and a status icon. A contact with a null or empty name counts
 * as no selection, and all fields keep their defaults. Otherwise the contact type decides how the
 * status text and canTalk are derived. A type missing from the switch keeps canTalk false and an
 * empty status.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.Contact;
import com.zello.sdk.ContactStatus;
import com.zello.sdk.ContactType;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class AppZelloContact {
    public String displayName = "";
    public String contactStatus = "";
    public boolean selected = false;
    public boolean canTalk = false;
    public int imgContactStatus = 0;

    public AppZelloContact(Activity activity, Contact contact) {
        parseContact(activity, contact);
    }

    private void parseContact(Activity activity, Contact contact) {
        String contactName = contact.getName();
        // Selection is judged by the internal name, not the display name.
        this.selected = contactName != null && contactName.length() > 0;
        if (this.selected) {
            ContactType contactTipe = contact.getType();
            ContactStatus contactStatus = contact.getStatus();
            this.displayName = contact.getDisplayName();
            // The icon is computed from the real status before the GROUP branch may replace that
            // status.
            this.imgContactStatus = getStatusDrawableId(contactStatus, contactTipe);

            switch (contactTipe) {
                case CHANNEL:
                    // A channel allows talking only when AVAILABLE. Its text puts the user count
                    // into the %count% placeholder; for example, 12 users replaces %count% with
                    // "12".
                    if (contactStatus == ContactStatus.AVAILABLE) {
                        this.canTalk = true;
                        String statusMessage = activity.getString(R.string.status_channel_users_count);
                        this.contactStatus = statusMessage.replace("%count%", Integer.toString(contact.getUsersCount()));
                    } else {
                        this.contactStatus = getStatusText(contactStatus);
                    }
                    break;

                case GROUP:
                    int usersCount = contact.getUsersCount();
                    // A group needs both AVAILABLE status and at least one user present. Both
                    // %count% and %total% are filled; for example, 3 present of 10 gives "3" and
                    // "10".
                    if (contactStatus == ContactStatus.AVAILABLE && usersCount > 0) {
                        this.canTalk = true;
                        String statusMessage = activity.getString(R.string.status_group_users_count);
                        statusMessage = statusMessage.replace("%count%", Integer.toString(usersCount));
                        int usersTotal = contact.getUsersTotal();
                        this.contactStatus = statusMessage.replace("%total%", Integer.toString(usersTotal));
                    } else {
                        // Any group that fails the test is shown as offline text. This change
                        // affects only the text, since the icon was already chosen.
                        contactStatus = ContactStatus.OFFLINE;
                        this.contactStatus = getStatusText(contactStatus);
                    }
                    break;

                case GATEWAY:
                case USER:
                    // Users and gateways can be talked to unless OFFLINE. A non-empty custom
                    // status message takes precedence over the generic status text.
                    this.canTalk = contactStatus != ContactStatus.OFFLINE;
                    this.contactStatus = (contact.getStatusMessage() != null && contact.getStatusMessage().length() != 0)
                            ? contact.getStatusMessage()
                            : getStatusText(contactStatus);
                    break;
            }
        }
    }

    /**
     * Users get an icon per status, and channels get online or offline. Gateways and groups always
     * get a fixed icon whatever their status. Any other type gets the offline user icon.
     */
    private int getStatusDrawableId(ContactStatus contactStatus, ContactType contactType) {
        switch (contactType) {
            case USER:
                return getUserStatusDrawableId(contactStatus);

            case GATEWAY:
                return R.drawable.gateway_online;

            case CHANNEL:
                return getChannelStatusDrawableId(contactStatus);

            case GROUP:
                return R.drawable.group_online;

            default:
                return R.drawable.user_offline;
        }
    }

    private int getUserStatusDrawableId(ContactStatus contactStatus) {
        // STANDBY, AVAILABLE and BUSY have their own icons. Every other status falls back to
        // offline.
        switch (contactStatus) {
            case STANDBY:
                return R.drawable.user_standby;

            case AVAILABLE:
                return R.drawable.user_online;

            case BUSY:
                return R.drawable.user_busy;

            default:
                return R.drawable.user_offline;
        }
    }

    private int getChannelStatusDrawableId(ContactStatus contactStatus) {
        // Only AVAILABLE shows a channel as online.
        switch (contactStatus) {
            case AVAILABLE:
                return R.drawable.channel_online;

            default:
                return R.drawable.channel_offline;
        }
    }

    private String getStatusText(ContactStatus contactStatus) {
        // Strings come from Core.getString, not the passed activity. Any status not listed here,
        // OFFLINE included, reads as offline.
        switch (contactStatus) {
            case STANDBY:
                return Core.getString(R.string.status_standby);

            case AVAILABLE:
                return Core.getString(R.string.status_online);

            case BUSY:
                return Core.getString(R.string.status_busy);

            case CONNECTING:
                return Core.getString(R.string.status_connecting);

            default:
                return Core.getString(R.string.status_offline);
        }
    }
}
