package app.transfer;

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
import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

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
        return NotificationManagerCompat.from(MyApp.context()).areNotificationsEnabled();
    }

    // chat: message notifications with reply and mark-as-read actions

    private static final String MESSAGES_CHANNEL = "messages";

    private final Context context;

    public CallNotificationBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Shows the chat's unseen received messages in one notification (the chat's notification id):
     * a tap opens the chat, "Reply" answers inline (HandleReplyReceiver, "KEY_TEXT_REPLY") and
     * "Mark as read" reads them (MarkAsReadReceiver).
     */
    public void showMessageNotification(String chatId) {
        CallRepository repository = CallRepository.getInstance();
        Chat chat = repository.getChat(chatId);
        if (chat == null || chat.getUser() == null) return;
        StringBuilder lines = new StringBuilder();
        List<Message> unseen = repository.getRecentUnseenMessages();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int count = 0;
        for (Message message : unseen) {
            if (!chatId.equals(message.getChatId())) continue;
            String text = MessagePreview.describeMessage(message, true);
            style.addLine(text);
            if (lines.length() > 0) lines.append('\n');
            lines.append(text);
            count++;
        }
        if (count == 0) return;
        boolean isGroup = chat.getUser().isGroupBool();

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(MESSAGES_CHANNEL,
                    context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        int id = chat.getNotificationId();

        Intent open = new Intent(context, ChatActivity.class).putExtra("uid", chatId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        Chat chat = CallRepository.getInstance().getChat(chatId);
        if (chat == null) return;
        NotificationManagerCompat.from(context).cancel(chat.getNotificationId());
        if (clearMessages) CallRepository.getInstance().clearChatMessages(chatId);
    }
}
