package app.transfer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class InviteCompleteListener implements OnCompleteListener<Void> {
    final InviteLookupCallback lookupCallback;

    InviteCompleteListener(InviteLookupCallback lookupCallback) {
        this.lookupCallback = lookupCallback;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Only when task.isSuccessful() holds does the new code get written; otherwise callback gets
        // onFailure, unless it is null.
        if (task.isSuccessful()) {
            GroupInvites.writeInviteCode(lookupCallback.groupId, lookupCallback.inviteId, lookupCallback.callback);
        } else {
            if (lookupCallback.callback != null) {
                lookupCallback.callback.onFailure();
            }
        }

    }
}
