/*
 * Subscribes in the constructor to one group's typing-state children and keeps a map from member
 * id to Slot. In each Slot, position is the value read from the database and rank orders arrivals.
 * Both added and changed children go through handleSnapshot. A nonzero value inserts the member
 * with a rank above the current highest, and a zero removes them. Each time, the listener hears
 * about the highest-ranked member left, or hears that typing stopped once the map is empty.
 * Snapshots keyed by the signed-in user are ignored, and stop detaches the listener.
 */
package app.transfer;

import app.firebase.FireManager;
import com.devlomi.fireapp.model.realms.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.HashMap;
import java.util.List;

/**
 * Watches a group's typing states (groupTypingStat) and reports the member who most recently
 * started typing or recording, together with that state.
 */
public class GroupTypingListener {
    ChildEventListener childListener;
    ChatTypingListener callback;
    private HashMap<String, Slot> slots;
    private List<User> participants;
    private String groupId;

    public GroupTypingListener(List<User> participants, String groupId, ChatTypingListener callback) {
        this.participants = participants;
        this.groupId = groupId;
        this.callback = callback;
        slots = new HashMap<>();
        childListener = new ChildEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                handleSnapshot(dataSnapshot, callback, groupId);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                handleSnapshot(dataSnapshot, callback, groupId);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        FirebaseHelper.getGroupTypingStatRef().child(groupId).addChildEventListener(childListener);
    }

    /**
     * Each new rank is one above the highest current rank, so the latest starter holds the top
     * rank. An empty map gives 0, one slot at rank 0 gives 1, and ranks {0,1} give 2.
     */
    private int nextPosition() {
        if (slots.isEmpty())
            return 0;
        int max = 0;
        for (String userId :
                slots.keySet()) {
            if (slots.get(userId).rank > max)
                max = slots.get(userId).rank;

        }

        return max + 1;

    }

    /**
     * Picks the slot with the highest rank above 0, or the only slot when just one is left, even
     * at rank 0. A member not found among participants leaves the previous pick in place, so the
     * result can be null.
     */
    private User currentUser() {
        int topPosition = 0;
        User user = null;
        for (String userId :
                slots.keySet()) {
            Slot slot = slots.get(userId);

            if (slot.rank > topPosition || slots.size() == 1) {
                topPosition = slot.rank;
                User participant = ContactUtils.findUserById(userId, participants);
                if (participant != null)
                    user = participant;
            }
        }

        return user;
    }

    private void handleSnapshot(DataSnapshot dataSnapshot, ChatTypingListener callback, String groupId) {
        if (dataSnapshot.getValue() == null)
            return;

        String uid = dataSnapshot.getKey();
        if (uid.equals(FireManager.getUid()))
            return;

        // The value is unboxed to an int, and 0 is the stop signal handled below.
        int position = dataSnapshot.getValue(Integer.class);
        String userId = dataSnapshot.getKey();

        if (userId.equals(FireManager.getUid()))
            return;
        User user;
        // After a removal, the state reported is that of whoever now holds the top rank. For
        // example, if B (rank 1) stops while A (rank 0) still types, A's stored position is sent
        // along with A.
        if (position == 0) {
            slots.remove(userId);
            if (slots.isEmpty()) {
                // When the last remote user leaves, only onTypingStopped is called, not
                // onTyping.
                callback.onTypingStopped(groupId);
                return;
            }
            user = currentUser();
            if (user == null)
                return;

            Slot slot = slots.get(user.getUid());
            if (slot == null)
            {
                return;
            }
            position = slot.position;

        } else {
            // A nonzero value re-inserts the member with a fresh top rank, so a changed state also
            // moves them to the front.
            slots.put(userId, new Slot(position, nextPosition()));
            user = currentUser();

        }


        callback.onTyping(position, groupId, user);
    }


    /**
     * Detaches the listener from the same group node the constructor subscribed to.
     */
    public void stop() {

        FirebaseHelper.getGroupTypingStatRef().child(groupId).removeEventListener(childListener);
    }

    /**
     * position is the raw state value passed on to onTyping, and rank only decides which member
     * counts as current.
     */
    private class Slot {
        public int position;
        public int rank;

        public Slot(int position, int rank) {
            this.position = position;
            this.rank = rank;
        }
    }


    public interface ChatTypingListener {
        void onTyping(int action, String groupId, User typingUser);

        void onTypingStopped(String groupId);
    }
}
