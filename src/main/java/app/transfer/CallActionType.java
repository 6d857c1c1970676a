package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

/**
 * What an intent to the calling screen or the calling service asks for ("call-action-type"), and
 * the intents of the about screen.
 */
public class CallActionType {
    /**
     * These values travel as an int extra inside pending intents. Changing one breaks intents that
     * are already posted. NONE opens the calling screen without an action.
     */
    public static final int NONE = 0;
    /** Place a call (calling screen). */
    public static final int OUTGOING = 1;
    /** Calling service: a call came in, ring; calling screen: answer it. */
    public static final int ANSWER = 2;
    /** Hang up the call in progress (calling screen). */
    public static final int HANGUP = 3;
    /** Decline the ringing call. */
    public static final int REJECT = 4;
    /** Answer the ringing call shown on the calling screen. */
    public static final int INCOMING = 5;


    // About screen: intents that write to, visit and follow the app's makers.

    /**
     * A new e-mail to the app's support address.
     */
    public static Intent getEmailIntent(Context context) {
        // ACTION_SENDTO with a mailto: uri offers only e-mail apps.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
    }

    /**
     * The url is not checked. A null url throws in Uri.parse, and a url no app handles fails when
     * started.
     */
    public static Intent getUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The app's Twitter page.
     */
    public static Intent getTwitterIntent() {
        return getUrlIntent(MyApp.context().getString(R.string.twitter_url));
    }

    // --- chat: actions of the network jobs ("action-type", read by NetworkJobService and
    // NetworkService; HandleReplyReceiver reads the notification's reply action)

    /** Send a stored message (any action the readers do not know is a send). */
    public static final String SEND_MESSAGE = "intent-action-send-message";
    /** Send a reply written in a message notification. */
    public static final String HANDLE_REPLY = "intent-action-handle-reply";
    /** Tell a sender that their message was received or read. */
    public static final String UPDATE_MESSAGE_STATE = "intent-action-update-message-state";
}
