/*
 * Keeps the current user's online state in step with Firebase's .info/connected flag. The
 * constructor queues a server-side onDisconnect write of the server timestamp to the user's
 * last-seen node, but attaches no listener. goOnline marks the user online and starts listening,
 * and goOffline stops listening and marks the user offline. Every setOnline or setOffline
 * subscription goes into one CompositeDisposable.
 */
package app.transfer;

import app.firebase.FireManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.disposables.CompositeDisposable;

public class ConnectionMonitor {
    private FireManager presence;
    DatabaseReference connectedRef;
    DatabaseReference userRef;
     ValueEventListener connectionListener;
    private CompositeDisposable disposables = new CompositeDisposable();

    public ConnectionMonitor() {
        startMonitoring();
        presence = new FireManager();
    }

    private void startMonitoring() {
        userRef = FirebaseHelper.getLastSeenRef().child(FireManager.getUid());
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue(Boolean.class)) {
                    // Every subscription goes into disposables so refresh() can clear them as a
                    // group.
                    disposables.add(presence.setOnline().subscribe());
                } else {
                    disposables.add(presence.setOffline().subscribe());
                }

            }
        };


        // The server performs this write when the connection drops, so the last-seen time is
        // recorded even when the app cannot send setOffline itself.
        userRef.onDisconnect().setValue(ServerValue.TIMESTAMP);

    }

    public void refresh() {

        disposables.clear();
    }

    public void goOffline() {
        connectedRef.removeEventListener(connectionListener);
        disposables.add(presence.setOffline().subscribe());
    }

    public void goOnline() {
        disposables.add(presence.setOnline().subscribe());
        connectedRef.addValueEventListener(connectionListener);
    }
}
