package app.transfer;

import com.devlomi.fireapp.utils.MyApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.two3four.R;

public class GroupInvites {

    /**
     * Saves the group's invite link.
     *
     * @param groupId   The group uid
     * @param inviteCode The invite code to save
     */

    static void saveInviteLink(String groupId, String inviteCode) {
        storeInviteCode(groupId, inviteCode);

    }

    /**
     * Creates an invite link for the group.
     * then it will be reserved in Firebase DB
     *
     * @param groupId  The group uid
     * @param callback The Callback
     */
    public static void createInviteLink(final String groupId, final CreateCallback callback) {
        // A new id is drawn every time and carried by InviteLookupCallback through the later
        // writes; an existing code for the group does not stop a new one being made.
        final String inviteId = newInviteId(groupId);
        lookupInviteCode(groupId, new InviteLookupCallback(groupId, inviteId, callback));
    }

    /**
     * generates a new invite id from the auto-generated key
     *
     * @param groupId The group uid
     * @return the new invite id
     */
    private static String newInviteId(String groupId) {
        return FirebaseHelper.getInviteLinksRef().child(groupId).push().getKey();
    }


    /**
     * Reads the invite code of the given group
     *
     * @param groupId  The group uid
     * @param callback The Callback
     */
    private static void lookupInviteCode(final String groupId, final LookupCallback callback) {
        FirebaseHelper.getGroupInviteLinksRef().child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A group with no stored code reports onSuccess(null), not onFailure;
                // getOrCreateInviteLink relies on that to decide to create one.
                if (dataSnapshot.getValue() == null) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    String inviteCode = dataSnapshot.getValue(String.class);
                    if (callback != null) callback.onSuccess(inviteCode);
                }
            }
        });
    }


    public static String buildInviteUrl(String inviteId) {
        String uri = "http://" + MyApp.context().getString(R.string.group_invite_host);
        uri += "/" + inviteId;
        return uri;
    }


    /**
     * Reuses the group's code if one is found, otherwise goes through createInviteLink; a null
     * callback is allowed.
     */
    public static void getOrCreateInviteLink(final String groupId, final LookupCallback callback) {
        lookupInviteCode(groupId, new LookupCallback() {
            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess(String inviteCode) {
                if (inviteCode == null) {
                    createInviteLink(groupId, new CreateCallback() {
                        @Override
                        public void onFailure() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onSuccess(String inviteCode) {
                            if (callback != null) {
                                callback.onSuccess(inviteCode);
                            }
                        }
                    });
                } else {
                    // An existing code is passed to saveInviteLink before the callback runs, just
                    // as a newly written one is.
                    saveInviteLink(groupId, inviteCode);

                    if (callback != null) {
                        callback.onSuccess(inviteCode);
                    }
                }
            }
        });
    }


    /**
     * Reads the inviteCode for the specified group
     *
     * @param groupId  The group uid
     * @param callback The Callback
     */
    public static void readInviteCode(String groupId, final ReadCallback callback) {
        // Unlike lookupInviteCode, callback is used without a null check, and a missing or
        // non-text value ends in onFailure.
        FirebaseHelper.getInviteLinksRef().child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) callback.onFailure();
                else {
                    String inviteCode = null;
                    if (dataSnapshot.getValue() instanceof String) {
                        inviteCode = (String) dataSnapshot.getValue();
                    }
                    if (inviteCode == null) {
                        callback.onFailure();
                        return;
                    }
                    callback.onSuccess(inviteCode);
                }
            }
        });
    }

    /**
     * Saves the invite code for the specified group ID
     *
     * @param groupId    The group uid
     * @param inviteCode The invite code to save
     */
    private static void storeInviteCode(String groupId, String inviteCode) {


        MessageDatabase.getInstance().setGroupInviteCode(groupId, inviteCode);

    }

    /**
     * Write the link for the group
     *
     * @param groupId    The group uid
     * @param inviteCode The invite code to save
     */
    static void writeInviteCode(final String groupId, final String inviteCode, final CreateCallback callback) {
        // Starts the write chain: InviteWriteListener runs next, then InviteWriteCompleteListener
        // reports to callback.
        FirebaseHelper.getGroupInviteLinksRef().child(groupId)
                .setValue(inviteCode).addOnCompleteListener(new InviteWriteListener(inviteCode, groupId, callback));
    }

    public interface LookupCallback {
        void onFailure();

        void onSuccess(String inviteCode);
    }


    public interface CreateCallback {
        void onFailure();

        void onSuccess(String inviteCode);
    }

    public interface ReadCallback {
        void onFailure();

        void onSuccess(String inviteCode);
    }


}
