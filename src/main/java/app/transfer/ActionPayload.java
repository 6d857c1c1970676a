/*
 * Gathers an item id, an action and optional message, user, status and group details through a
 * builder, then flattens them into a PersistableBundle under fixed string keys. The builder is the
 * only way to create a payload, and build copies its current values into final fields. toBundle
 * writes the optional values only when they are set, and nests a group event as its own bundle.
 */
package app.transfer;

import android.os.PersistableBundle;

import com.devlomi.fireapp.model.realms.GroupEvent;

public class ActionPayload {

    private final String messageId;
    private final String myUid;
    /**
     * Zero means unset: toBundle leaves the key out, so a status of 0 is never sent.
     */
    private final int stat;

    //group context extra fields
    private final String groupId;
    private final GroupEvent groupEvent;
    private final String chatId;
    private final String action;
    private final String itemId;

    private ActionPayload(Builder builder) {
        action = builder.action;
        messageId = builder.messageId;
        myUid = builder.myUid;
        stat = builder.stat;
        groupId = builder.groupId;
        groupEvent = builder.groupEvent;
        itemId = builder.itemId;
        chatId = builder.chatId;
    }

    /**
     * PersistableBundle accepts only simple value types, so the event's context start, type and
     * context end are copied out under separate keys.
     */
    private PersistableBundle eventBundle(GroupEvent event) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("extra-context-start", event.getContextStart());
        bundle.putInt("extra-event-type", event.getEventType());
        bundle.putString("extra-context-end", event.getContextEnd());
        return bundle;
    }

    public PersistableBundle toBundle() {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("action-type", action);
        // Action and id are always written, even as null, while the keys below appear only when
        // their value is set.
        bundle.putString("id", itemId);

        if (messageId != null) bundle.putString("messageId", messageId);
        if (myUid != null) bundle.putString("my_uid", myUid);
        if (stat != 0) bundle.putInt("stat", stat);

        //group
        if (groupId != null) bundle.putString("extra-group-id", groupId);
        // The event is nested as a bundle built by eventBundle, and a null event adds no key.
        if (groupEvent != null) bundle.putPersistableBundle("extra-group-event", eventBundle(groupEvent));
        if (chatId != null) bundle.putString("extra-chat-id", chatId);

        return bundle;
    }

    public static class Builder {
        private String action;
        private String messageId;
        private String groupId;
        private String myUid;
        private int stat;
        private GroupEvent groupEvent;
        private String itemId;
        private String chatId;

        /**
         * The item id is the only value required up front, and each setter returns this so calls
         * chain before build.
         */
        public Builder(String itemId) {
            this.itemId = itemId;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public ActionPayload build() {
            return new ActionPayload(this);
        }

        public Builder setChatId(String chatId) {
            this.chatId = chatId;
            return this;
        }

        public Builder setGroupEvent(GroupEvent groupEvent) {
            this.groupEvent = groupEvent;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }


        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMyUid(String myUid) {
            this.myUid = myUid;
            return this;
        }

        public Builder setStat(int stat) {
            this.stat = stat;
            return this;
        }
    }
}
