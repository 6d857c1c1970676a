/*
 * Builds the app's notifications in three groups: one per chat listing that chat's unseen received
 * messages, ones for a ringing or ongoing call, and a quiet one for voice-message playback. Each
 * builder first creates its channel on Android O and later, then fills a
 * NotificationCompat.Builder. Message notifications are posted under the chat's own id and
 * cancelled by chat id. Call notifications are only built here and the caller posts them. The
 * static callNotificationId remembers the id last built, so cancelNotification() can take it away.
 */
package app.transfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.devlomi.fireapp.activities.main.messaging.ChatActivity;
import com.devlomi.fireapp.model.realms.Chat;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.receivers.MarkAsReadReceiver;
import com.devlomi.fireapp.activities.calling.CallingActivity;
import com.devlomi.fireapp.model.realms.FireCall;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.services.CallingService;
import com.two3four.R;
import java.util.concurrent.atomic.AtomicInteger;

import com.devlomi.fireapp.utils.MyApp;

import java.util.List;

/**
 * Builds and manages the app's notifications.
 */
public class CallNotificationBuilder {

    /**
     * The message notification lists the recent unseen messages; while notifications are shown,
     * messages that leave a chat are marked seen so that they leave the notification too.
     */
    public static boolean shouldMarkMessagesSeen() {
        // False when the user has turned off the app's notifications.
        return NotificationManagerCompat.from(MyApp.context()).areNotificationsEnabled();
    }

    // chat: message notifications with reply and mark-as-read actions

    private static final String MESSAGES_CHANNEL = "messages";



    // calls

    private static final String CALLS_CHANNEL = "calls";
    /**
     * incrementAndGet hands out 1001 first, then 1002 and so on; the atomic counter gives
     * concurrent callers distinct ids.
     */
    private static final AtomicInteger lastNotificationId = new AtomicInteger(1000);
    /** The id of the last call notification shown, 0 when none. */
    private static volatile int callNotificationId;

    private Context context;

    public CallNotificationBuilder(Context context) {
        // Only the application context is kept, so a builder made from an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Shows the chat's unseen received messages in one notification (the chat's notification id):
     * a tap opens the chat, "Reply" answers inline (HandleReplyReceiver, "KEY_TEXT_REPLY") and
     * "Mark as read" reads them (MarkAsReadReceiver).
     */
    public void showMessageNotification(String chatId) {
        MessageDatabase repository = MessageDatabase.getInstance();
        Chat chat = repository.getChat(chatId);
        // Without the chat or its user there is no title, so nothing is posted.
        if (chat == null || chat.getUser() == null) return;
        StringBuilder lines = new StringBuilder();
        // These are the recent unseen messages of all chats; the loop keeps only this chat's ones.
        List<Message> unseen = repository.getRecentUnseenMessages();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int count = 0;
        for (Message message : unseen) {
            if (!chatId.equals(message.getChatId())) continue;
            String text = MessagePreview.describeMessage(message, true);
            style.addLine(text);
            // Lines are joined by newlines for the collapsed text, e.g. messages A and B give A,
            // newline, B, and a count of 2, which becomes the notification's number.
            if (lines.length() > 0) lines.append('\n');
            lines.append(text);
            count++;
        }
        // With no unseen message in this chat, it returns without posting or cancelling, so a
        // notification already shown stays.
        if (count == 0) return;
        boolean isGroup = chat.getUser().isGroupBool();

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(MESSAGES_CHANNEL,
                    context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // The flags are mutable because the system must add the typed reply to the reply intent's
        // extras; the other two intents share these flags.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // This is the chat's fixed id, so each call replaces this chat's previous notification.
        // The same number is the request code of all three pending intents, which differ by kind
        // or target.
        int id = chat.getNotificationId();

        Intent open = new Intent(context, ChatActivity.class).putExtra("uid", chatId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The reply intent is addressed by action and receiver class name, and the chat id goes
        // both as "uid" and as "extra-chat-id".
        Intent reply = new Intent("intent-action-handle-reply")
                .setClassName(context, "com.devlomi.fireapp.receivers.HandleReplyReceiver")
                .putExtra("uid", chatId)
                .putExtra("extra-chat-id", chatId);
        Intent read = new Intent(context, MarkAsReadReceiver.class)
                .setAction("intent-action-mark-as-read")
                .putExtra("extra-chat-id", chatId)
                .putExtra("isGroup", isGroup);

        RemoteInput remoteInput = new RemoteInput.Builder("KEY_TEXT_REPLY")
                .setLabel(context.getString(R.string.reply)).build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                context.getString(R.string.reply),
                PendingIntent.getBroadcast(context, id, reply, flags))
                .addRemoteInput(remoteInput).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGES_CHANNEL)
                .setSmallIcon(R.drawable.ic_status_notification)
                .setContentTitle(chat.getUser().getProperUserName())
                .setContentText(lines.toString())
                .setStyle(style)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
                .addAction(replyAction)
                .addAction(R.drawable.ic_check_read, context.getString(R.string.mark_as_read),
                        PendingIntent.getBroadcast(context, id, read, flags));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Takes the chat's message notification away; with [clearMessages] its messages also count as
     * seen, so that they do not come back in the next one.
     */
    public void cancelNotification(String chatId, boolean clearMessages) {
        Chat chat = MessageDatabase.getInstance().getChat(chatId);
        if (chat == null) return;
        NotificationManagerCompat.from(context).cancel(chat.getNotificationId());
        // This runs after the cancel, so a false flag leaves the messages unseen and they appear
        // again in this chat's next notification.
        if (clearMessages) MessageDatabase.getInstance().clearChatMessages(chatId);
    }

    /** A new id for a call's notification. */
    public static int generateNotificationId() {
        return lastNotificationId.incrementAndGet();
    }

    /**
     * The notification of a ringing call: it opens the calling screen (full screen while locked)
     * and answers or declines the call from its actions.
     */
    public Notification buildIncomingNotification(FireCall call, int notificationId) {
        // A tap or the full-screen view opens the calling screen with no action, Answer opens it
        // with INCOMING, and Decline goes to CallingService with REJECT.
        Intent screen = callingScreen(call, CallActionType.NONE);
        Intent answer = callingScreen(call, CallActionType.INCOMING);
        Intent decline = new Intent(context, CallingService.class)
                .putExtra("call-action-type", CallActionType.REJECT)
                .putExtra("call-id", call.getCallId());
        PendingIntent screenIntent = PendingIntent.getActivity(context, notificationId, screen, flags());
        // The id is recorded although nothing is posted here, so cancelNotification() can later
        // remove what the caller posts under it.
        callNotificationId = notificationId;
        return builder(call)
                .setContentText(context.getString(R.string.incoming_call))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(screenIntent)
                .setFullScreenIntent(screenIntent, true)
                .addAction(0, context.getString(R.string.decline),
                        PendingIntent.getService(context, notificationId + 1, decline, flags()))
                .addAction(0, context.getString(R.string.answer),
                        PendingIntent.getActivity(context, notificationId + 2, answer, flags()))
                .build();
    }

    /** The notification of a call in progress: it opens the calling screen and hangs up from its action. */
    public Notification buildOngoingNotification(FireCall call, int notificationId) {
        Intent screen = callingScreen(call, CallActionType.NONE);
        Intent hangUp = callingScreen(call, CallActionType.HANGUP);
        callNotificationId = notificationId;
        // The hang-up action takes request code notificationId + 3, apart from the content intent
        // that opens the same activity.
        return builder(call)
                .setContentText(context.getString(R.string.ongoing_call))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, screen, flags()))
                .addAction(0, context.getString(R.string.hang_up),
                        PendingIntent.getActivity(context, notificationId + 3, hangUp, flags()))
                .build();
    }

    /**
     * Posts or replaces the notification under this id, such as one of the call notifications
     * built above.
     */
    public void updateNotification(int notificationId, Notification notification) {
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    /** Takes away the last call notification. */
    public void cancelNotification() {
        // Only the most recently built call's id is kept; resetting it to 0 makes a second call do
        // nothing.
        if (callNotificationId != 0) NotificationManagerCompat.from(context).cancel(callNotificationId);
        callNotificationId = 0;
    }

    private NotificationCompat.Builder builder(FireCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CALLS_CHANNEL,
                    context.getString(R.string.calls_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        User user = call.getUser();
        // A call with no user is titled by its phone number.
        String title = user != null ? user.getProperUserName() : call.getPhoneNumber();
        return new NotificationCompat.Builder(context, CALLS_CHANNEL)
                .setSmallIcon(call.isVideo() ? R.drawable.ic_videocam_blue : R.drawable.ic_phone_blue)
                .setContentTitle(title);
    }

    /**
     * Each intent carries the call's direction, type, id, the other user's uid (null without a
     * user), the phone number and the requested action. NEW_TASK lets it start outside an
     * activity, and SINGLE_TOP reuses the screen already on top.
     */
    private Intent callingScreen(FireCall call, int actionType) {
        User user = call.getUser();
        return new Intent(context, CallingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("call-direction", call.getType())
                .putExtra("call-type", call.getCallType())
                .putExtra("call-id", call.getCallId())
                .putExtra("uid", user != null ? user.getUid() : null)
                .putExtra("phone", call.getPhoneNumber())
                .putExtra("call-action-type", actionType);
    }

    private static int flags() {
        // The flags are immutable because none of the call intents takes input from the system.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    // voice messages: the notification of the playing clip

    private static final String MEDIA_CHANNEL = "media";

    /** The low-importance notification that keeps a voice message playing in the foreground. */
    public Notification createForegroundNotification() {
        // The channel has low importance, so the playback notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(MEDIA_CHANNEL,
                    context.getString(R.string.voice_message), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, MEDIA_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_arrow)
                .setContentTitle(context.getString(R.string.voice_message))
                .build();
    }
}
