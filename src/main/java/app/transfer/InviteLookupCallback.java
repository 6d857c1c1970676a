/*
 * Continues createInviteLink once the group's current invite code has been looked up. With no
 * existing code it writes the pre-generated inviteId at once. Otherwise it first deletes the old
 * code's invite-links entry and lets InviteCompleteListener write the new one. Lookup failures go
 * to the callback when it is non-null.
 */
package app.transfer;

class InviteLookupCallback implements GroupInvites.LookupCallback {
    final String groupId;
    final String inviteId;
    final GroupInvites.CreateCallback callback;

    InviteLookupCallback(String groupId, String inviteId, GroupInvites.CreateCallback callback) {
        this.groupId = groupId;
        this.inviteId = inviteId;
        this.callback = callback;
    }

    @Override
    public void onFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onSuccess(String inviteCode) {
        if (inviteCode == null) {
            GroupInvites.writeInviteCode(groupId, inviteId, callback);
        } else {
            //If a group's invite code already exists, remove it before writing the new one
            FirebaseHelper.getInviteLinksRef().child(inviteCode)
                    .removeValue().addOnCompleteListener(new InviteCompleteListener(this));
        }
    }
}
