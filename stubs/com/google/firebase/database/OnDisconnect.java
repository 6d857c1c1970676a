// Stand-in for Firebase Realtime Database: writes the server would make when this client drops.
// The in-process database never disconnects, so they are only recorded.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> setValue(Object value) {
        ref.tree().recordOnDisconnect(ref.path, value);
        return Tasks.forResult(null);
    }
}
