/*
 * Handles the inline-reply action from a notification by reading the user id and chat id extras,
 * cancelling that user's notification, and passing the typed reply text to
 * CallSignaling.sendReply.
 */
package com.devlomi.fireapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.transfer.CallNotificationBuilder;
import app.transfer.CallSignaling;

public class HandleReplyReceiver extends BroadcastReceiver {


    /**
     * Reads the text typed into the notification's reply field, stored under "KEY_TEXT_REPLY".
     * Returns null when the intent carries no RemoteInput results.
     */
    private String getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence replyText = remoteInput.getCharSequence("KEY_TEXT_REPLY");
            return replyText.toString();
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null)
            if (intent.getAction().equals("intent-action-handle-reply")) {
                String userId = intent.getStringExtra("uid");
                String chatId = intent.getStringExtra("extra-chat-id");
                // The notification is cancelled by user id, not by chat id.
                new CallNotificationBuilder(context).cancelNotification(userId, true);
                CallSignaling.sendReply(context, userId, chatId, getReplyText(intent));
            }
    }
}
