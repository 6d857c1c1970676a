/*
 * Handles the mark-as-read action from a notification by cancelling the notification keyed by chat
 * id and then marking that chat read. Group chats are marked locally through MessageDatabase;
 * other chats go through FireManager.
 */
package com.devlomi.fireapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.transfer.CallNotificationBuilder;
import app.transfer.MessageDatabase;
import app.firebase.FireManager;

public class MarkAsReadReceiver extends BroadcastReceiver {


    private void markAsRead(Context context, boolean isGroup, String chatId) {
        if (isGroup)
            MessageDatabase.getInstance().markChatMessagesRead(chatId);
        else new FireManager().markChatAsRead(context, chatId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null)
            if (intent.getAction().equals("intent-action-mark-as-read")) {
                String chatId = intent.getStringExtra("extra-chat-id");
                // The extra defaults to false, so an intent without "isGroup" is handled as a
                // one-to-one chat.
                boolean isGroup = intent.getBooleanExtra("isGroup", false);
                new CallNotificationBuilder(context).cancelNotification(chatId, true);

                markAsRead(context, isGroup, chatId);
            }
    }
}
