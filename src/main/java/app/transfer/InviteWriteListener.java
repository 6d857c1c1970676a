package app.transfer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Second link of the writeInviteCode chain; keeps inviteCode, groupId and callback for
 * InviteWriteCompleteListener, which reports the outcome. A failed first write is reported here.
 */
class InviteWriteListener implements OnCompleteListener<Void> {
    final String inviteCode;
    final String groupId;
    final GroupInvites.CreateCallback callback;

    InviteWriteListener(String inviteCode, String groupId, final GroupInvites.CreateCallback callback) {
        this.inviteCode = inviteCode;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Once the write is complete, we have to write The group's invite link
        if (!task.isSuccessful()) {
            callback.onFailure();
            return;
        }

        FirebaseHelper.getInviteLinksRef().child(inviteCode)
                .setValue(groupId).addOnCompleteListener(new InviteWriteCompleteListener(this));
    }
}
