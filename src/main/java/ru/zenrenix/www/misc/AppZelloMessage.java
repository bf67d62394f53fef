/*
 * Describes the push-to-talk message in progress as a name, a status line and an icon. If both
 * directions are active, outgoing wins. If neither is active, everything keeps its defaults: both
 * flags false, empty strings and imageID 0.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.MessageIn;
import com.zello.sdk.MessageOut;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class AppZelloMessage {
    public boolean incoming = false; // идёт ли приём входящего сообщения
    public boolean outgoing = false; // идёт ли передача нашего сообщения
    public String displayName = "";
    public String status = "";
    public int imageID = 0;

    public AppZelloMessage(Activity activity, MessageIn mIn, MessageOut mOut) {
        if (mOut.isActive()) {
            parseMessage(activity, mOut);
        } else if (mIn.isActive()) {
            parseMessage(activity, mIn);
        }
    }

    private AppZelloMessage parseMessage(Activity activity, MessageIn mIn) {
        this.incoming = mIn.isActive();
        // The name is the contact the message comes from. A non-empty author is appended after " \
        // ", so channel "Channel1" with author "User2" gives "Channel1 \ User2".
        this.displayName = mIn.getFrom().getDisplayName();
        String author = mIn.getAuthor().getDisplayName();
        if (!Utils.isEmpty(author)) {
            this.displayName += " \\ " + author;
        }

        this.status = activity.getString(R.string.message_receiving);
        this.imageID = R.drawable.message_in;

        return this;
    }

    private AppZelloMessage parseMessage(Activity activity, MessageOut mOut) {
        this.outgoing = mOut.isActive();
        this.displayName = mOut.getTo().getDisplayName();
        // The outgoing status tells apart a connection still being set up from audio actually
        // being sent.
        this.status = activity.getString(mOut.isConnecting() ? R.string.message_connecting : R.string.message_sending);
        this.imageID = R.drawable.message_out;

        return this;
    }

}
