/*
 * Final step of writing an invite. On success it stores the code locally through
 * GroupInvites.saveInviteLink and reports it to the callback, otherwise it reports failure. The
 * callback is dereferenced without a null check.
 */
package app.transfer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class InviteWriteCompleteListener implements OnCompleteListener<Void> {
    final InviteWriteListener writeListener;

    InviteWriteCompleteListener(InviteWriteListener writeListener) {
        this.writeListener = writeListener;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            GroupInvites.saveInviteLink(writeListener.groupId, writeListener.inviteCode);
            writeListener.callback.onSuccess(writeListener.inviteCode);
        } else {
            writeListener.callback.onFailure();

        }

    }
}
