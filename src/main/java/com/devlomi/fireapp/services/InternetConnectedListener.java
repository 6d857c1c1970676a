/*
 * Keeps a Firebase Realtime Database listener on ".info/connected" for as long as the service
 * lives. Each time the client reports connected, it replays queued work from MessageDatabase:
 * pending uploads, stored update entries as downloads, queued read items and group events or
 * syncs, plus an optional full chat sync. onStartCommand registers an onDisconnect write, so the
 * server stores a timestamp under the user's last-seen node when the connection drops. All Rx
 * subscriptions share one CompositeDisposable, which is disposed on destroy before the service
 * restarts itself.
 */
package com.devlomi.fireapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.devlomi.fireapp.model.realms.GroupEvent;
import com.devlomi.fireapp.model.realms.GroupEventInfo;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.RealmKeyCount;
import com.devlomi.fireapp.model.realms.RealmSetting;
import com.devlomi.fireapp.utils.MyApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import app.transfer.MessageDatabase;
import app.transfer.CallSignaling;
import app.transfer.FirebaseHelper;
import app.firebase.FireManager;
import app.firebase.GroupRepository;

import io.reactivex.disposables.CompositeDisposable;

public class InternetConnectedListener extends Service {

    DatabaseReference connectedRef;
    DatabaseReference userRef;
    private CompositeDisposable disposables = new CompositeDisposable();
    private FireManager chatRepository = new FireManager();
    private GroupRepository groupRepository = new GroupRepository();

    /**
     * Entries of type 2 resend their stored event; every other type triggers a full syncGroup for
     * that group.
     */
    private void sendPendingGroupEvents() {
        List<GroupEventInfo> allGroupChats = MessageDatabase.getInstance().getAllGroupChats();
        for (GroupEventInfo eventInfo : allGroupChats) {
            String groupId = eventInfo.getGroupIdValue();
            if (eventInfo.getType() == 2) {
                GroupEvent groupEvent = eventInfo.getEvent();
                disposables.add(groupRepository.sendGroupEvent(groupId, groupEvent).subscribe());

            } else
                disposables.add(groupRepository.syncGroup(groupId).subscribe());
        }


    }

    private void retryPendingUploads() {
        // The pending list is fetched once to check for emptiness and fetched again to iterate.
        if (MessageDatabase.getInstance().getPendingMessages().isEmpty())
            return;

        List<Message> messagesList = MessageDatabase.getInstance().getPendingMessages();
        for (Message message : messagesList) {
            CallSignaling.retryUpload(InternetConnectedListener.this, message.getMessageId(), message.getChatId());
        }
    }

    private void retryPendingDownloads() {
        for (RealmKeyCount realmKeyCount : MessageDatabase.getInstance().getAllUpdates()) {
            // The key, value and count of each stored entry are passed positionally, with null in
            // the fourth argument.
            CallSignaling.retryDownload(this, realmKeyCount.getKeyValue(), realmKeyCount.getValueValue(), null, realmKeyCount.getCountValue());
        }
    }

    private void retryPendingReads() {
        for (RealmSetting realmSetting : MessageDatabase.getInstance().getAllQueueItems()) {
            CallSignaling.retryRead(this, realmSetting.getKeyValue(), realmSetting.getValueValue(), null);

        }
    }

    // The listener fires once with the current state and again on each change, so retries run
    // on every reconnect. It is added once, in onCreate, however often the service is started.
    private final ValueEventListener connectionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The snapshot is unboxed to a boolean, and a false value (disconnected) does nothing.
            boolean connected = dataSnapshot.getValue(Boolean.class);
            if (connected) {
                retryPendingUploads();
                retryPendingDownloads();
                retryPendingReads();
                sendPendingGroupEvents();
                if (MyApp.shouldSyncOnConnect()) {
                    // Both handlers are empty, so a failed sync is dropped until the next
                    // reconnect runs it again.
                    disposables.add(chatRepository.sync().subscribe(() -> {
                    }, error -> {
                    }));
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ".info/connected" is the database's built-in connection-state path, so no data is read
        // from the app's tree.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // A signed-in uid is needed when the service is created, since it keys the last-seen node.
        userRef = FirebaseHelper.getLastSeenRef().child(FireManager.getUid());
        connectedRef.addValueEventListener(connectionListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels any group event or sync subscriptions still in flight before the
        // listener is removed.
        disposables.dispose();
        connectedRef.removeEventListener(connectionListener);
        // Restart itself so the connection listener keeps running
        startService(new Intent(this, InternetConnectedListener.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, replacing the pending disconnect write so the server
        // stamps its own time when the connection is lost. START_STICKY asks the system to
        // recreate the service after it is killed.
        userRef.onDisconnect().setValue(ServerValue.TIMESTAMP);

        return START_STICKY;
    }
}
