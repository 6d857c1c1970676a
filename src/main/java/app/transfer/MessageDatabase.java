/*
 * Keeps one Realm instance, opened when the object is built, and offers reads and writes over
 * chats, messages, users, groups, broadcasts, calls, statuses and several keyed bookkeeping
 * tables. Reads hand back live managed objects or RealmResults from that Realm, so they are only
 * usable while it stays open. Most writes look up the managed object first, return quietly when it
 * is missing, then change it between beginTransaction and commitTransaction or inside
 * executeTransaction. Saving an incoming message stores the row through saveObject, makes sure a
 * Chat exists for its chat id, then points that chat's last message at the stored row. Helpers
 * that open their own transaction must not be called while another transaction on the same Realm
 * is open, since Realm does not allow nested write transactions.
 */
package app.transfer;

import android.content.Context;

import com.devlomi.fireapp.model.realms.Chat;
import com.devlomi.fireapp.model.realms.Contact;
import com.devlomi.fireapp.model.realms.FireCall;
import com.devlomi.fireapp.model.realms.Group2;
import com.devlomi.fireapp.model.realms.Group3;
import com.devlomi.fireapp.model.realms.GroupEventInfo;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.RealmChatMessage;
import com.devlomi.fireapp.model.realms.RealmKeyCount;
import com.devlomi.fireapp.model.realms.RealmSetting;
import com.devlomi.fireapp.model.realms.Status;
import com.devlomi.fireapp.model.realms.Token;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.model.realms.UserPresence;
import com.devlomi.fireapp.model.realms.UserStatuses;
import com.devlomi.fireapp.model.realms.UserTimestamp;
import com.google.firebase.database.DataSnapshot;

import bus.EventDispatcher;
import app.types.MediaTypes;
import app.chat.MessageFields;
import events.GroupActiveChangedEvent;
import app.firebase.FireManager;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageDatabase {

    /**
     * Reassigned on every getInstance call.
     */
    private static MessageDatabase instance;

    /**
     * Runs as the body of the executeTransaction in deleteRecordsById, because deleteAllFromRealm
     * needs an open write transaction.
     */
    private static void deleteResults(RealmResults<?> messages, Realm realm) {
        messages.deleteAllFromRealm();
    }

    /**
     * Appends each incoming viewer that the status's seenBy list does not already contain.
     * Duplicates inside userTimestamps are also dropped, because contains checks the list as it
     * grows. Must run inside a write transaction, which addStatusViewers supplies.
     */
    private static void addViewers(Status status, List<UserTimestamp> userTimestamps, Realm realm) {
        RealmList<UserTimestamp> seenBy = status.getSeenBy();
        for (UserTimestamp userTimestamp : userTimestamps) {
            if (!seenBy.contains(userTimestamp)) {
                seenBy.add(userTimestamp);
            }
        }
    }

    /**
     * Opened once in the constructor. Every method reads and writes through it until closeRealm;
     * as a Realm instance it belongs to the thread that created this object.
     */
    private final Realm realm;

    /**
     * Private, so instances come only from getInstance, each one opening the default Realm
     * configuration.
     */
    private MessageDatabase() {
        realm = Realm.getDefaultInstance();
    }

    private static void deleteAllObjects(Realm realm) {
        realm.deleteAll();
    }

    /**
     * Removes every object of every model class in the default Realm in one transaction, not only
     * message data.
     */
    public void deleteAll() {
        realm.executeTransaction(MessageDatabase::deleteAllObjects);
    }

    /**
     * copyToRealmOrUpdate upserts by the RealmSetting primary key, so saving the same key again
     * overwrites the earlier entry instead of adding a second one.
     */
    public void saveQueueItem(String key, String chatId, boolean isGroup) {
        RealmSetting realmUpdate = new RealmSetting(key, chatId, isGroup);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(realmUpdate);
        realm.commitTransaction();
    }

    /**
     * Matches the "key" field against the given chat id and deletes every match. The query runs
     * before the transaction opens, and an empty result makes the delete a no-op.
     */
    public void deleteQueueById(String chatId) {
        RealmResults<RealmSetting> itemsToDelete = realm.where(RealmSetting.class).equalTo("key", chatId).findAll();
        realm.beginTransaction();
        itemsToDelete.deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Returns a detached, unmanaged copy. Changes made to it are not stored, and it can still be
     * read after this Realm is closed.
     */
    public Message refreshMessage(Message message) {
        return realm.copyFromRealm(message);
    }

    /**
     * Matches on message id only, so when the same id is stored in several chats the first row
     * found is returned. Returns null when there is none.
     */
    public Message getMessage(String id) {
        return realm.where(Message.class).equalTo(MessageFields.MESSAGE_ID, id).findFirst();
    }

    /**
     * A null chat id falls back to an id-only lookup. Otherwise both the id and the chat must
     * match, which picks the right copy of a message that exists in several chats.
     */
    public Message findMessage(String messageId, String chatId) {

        if (chatId == null) {
            return getMessage(messageId);
        }

        return realm.where(Message.class)
                .equalTo(MessageFields.MESSAGE_ID, messageId)
                .equalTo(MessageFields.CHAT_ID, chatId)
                .findFirst();
    }

    /**
     * Uses findAll because one message id can belong to several stored rows, one per chat copy.
     * Many of the bulk setters below work on this set.
     */
    public RealmResults<Message> getMessagesById(String messageId) {
        return realm.where(Message.class).equalTo(MessageFields.MESSAGE_ID, messageId).findAll();
    }

    /**
     * Looks up the RealmChatMessage whose remoteId equals the given id; deleteRecordsById uses the
     * same field.
     */
    public RealmChatMessage getBroadcastById(String id) {
        return realm.where(RealmChatMessage.class).equalTo("remoteId", id).findFirst();
    }

    public GroupEventInfo getGroupChat(String to) {
        return realm.where(GroupEventInfo.class).equalTo("groupId", to).findFirst();
    }

    public RealmResults<RealmKeyCount> getAllUpdates() {
        return realm.where(RealmKeyCount.class).findAll();
    }

    public void deleteUpdatesById(String chatId) {
        // Deletes every RealmKeyCount whose "key" equals the chat id; none matching is a no-op.
        RealmResults<RealmKeyCount> itemsToDelete = realm.where(RealmKeyCount.class).equalTo("key", chatId).findAll();
        realm.beginTransaction();
        itemsToDelete.deleteAllFromRealm();
        realm.commitTransaction();
    }

    public RealmResults<RealmSetting> getAllQueueItems() {
        return realm.where(RealmSetting.class).findAll();
    }

    public User getUser(String uid) {
        return realm.where(User.class).equalTo("uid", uid).findFirst();
    }

    public RealmResults<GroupEventInfo> getAllGroupChats() {
        return realm.where(GroupEventInfo.class).findAll();
    }

    /**
     * Both the message and the chat must exist, otherwise nothing changes. Example: a chat at 0
     * unread with an empty first-unread id becomes 1 unread with first-unread set to this message;
     * a second call gives 2 unread and leaves the first-unread id unchanged.
     */
    public void addMessageToChat(String messageId, String chatId) {
        Message message = findMessage(messageId, chatId);
        if (message == null) return;
        Chat chat = getChat(chatId);
        if (chat != null) {
            int unReadCount = chat.getUnReadCount();
            RealmList<Message> messages = chat.getMessages();
            realm.beginTransaction();
            messages.add(message);
            chat.setUnReadCount(unReadCount + 1);
            if (chat.getFirstUnreadMessageId().equals("")) {
                chat.setFirstUnreadMessageId(message.getMessageId());
            }
            realm.commitTransaction();
        }

    }

    /**
     * The member is looked up inside the transaction and then removed from the broadcast's members
     * list. The User row itself is not deleted.
     */
    public void removeUserFromBroadcast(String broadcastId, String userId) {
        Group2 broadcast = getBroadcast(broadcastId);
        if (broadcast == null) return;
        RealmList<User> members = broadcast.getMembers();
        realm.beginTransaction();
        User userToBeRemoved = ContactUtils.findUserById(userId, members);
        members.remove(userToBeRemoved);
        realm.commitTransaction();

    }

    public RealmResults<FireCall> getCalls() {
        // Newest calls first, by the shared timestamp field.
        return realm.where(FireCall.class).findAll().sort(MessageFields.TIMESTAMP, Sort.DESCENDING);
    }

    public RealmResults<FireCall> getCallsByName(String query) {
        // Case-insensitive substring match on the linked user's userName, newest first.
        return realm.where(FireCall.class)
                .contains("user.userName", query, Case.INSENSITIVE)
                .findAll().sort(MessageFields.TIMESTAMP, Sort.DESCENDING);
    }

    public void deleteCall(FireCall call) {
        // A null call is ignored. Otherwise the managed call row is deleted in its own
        // transaction.
        if (call == null) return;
        realm.beginTransaction();
        call.deleteFromRealm();
        realm.commitTransaction();
    }

    public FireCall getCall(String callId) {
        return realm.where(FireCall.class).equalTo("callId", callId).findFirst();
    }

    public void setCallAnswered(String callId) {
        FireCall call = getCall(callId);
        if (call == null) return;
        realm.beginTransaction();
        // Writes the call type as 2. An unknown call id changes nothing.
        call.setType(2);
        realm.commitTransaction();
    }

    public void setCallDuration(String callId, int callDur) {
        FireCall call = getCall(callId);
        if (call == null) return;
        realm.beginTransaction();
        call.setDuration(callDur);
        realm.commitTransaction();
    }

    public void setCallUser(String uid, String id) {
        User user = getUser(uid);
        FireCall call = getCall(id);
        // Links the call to the stored user only when both rows exist; if either is missing,
        // nothing is written.
        if (user != null && call != null) {
            realm.beginTransaction();
            call.setUser(user);
            realm.commitTransaction();
        }
    }

    /**
     * When the chat does not exist, its user is the one stored under the chat id; for a sender
     * the phone doesn't know, a placeholder User keyed by the chat id is built from the sender
     * phone and contacts lookup and saved before the chat, each in its own transaction.
     * updateChatForMessage runs in both cases, so the chat's last message always follows the new
     * message.
     */
    public void createChatForMessage(Context context, Message message, String senderPhone) {
        String chatId = message.getChatId();

        if (!hasChat(chatId)) {
            Chat chat = new Chat();
            chat.setChatId(chatId);

            User fake = getUser(chatId);
            if (fake == null) {
                fake = new User();
                fake.setPhone(senderPhone);
                fake.setUserName(ContactUtils.lookupContactName(senderPhone));
                fake.setStoredInContacts(ContactUtils.hasContact(context, fake.getPhone()));
                fake.setUid(chatId);
                saveObject(fake);
            }
            chat.setUser(fake);
            chat.setNotificationId(nextNotificationId());
            // Placeholder timestamp of the current time in milliseconds as a string.
            // updateChatForMessage below replaces it with the message's own timestamp.
            chat.setLastMessageTimestamp(String.valueOf(new Date().getTime()));
            saveObject(chat);
        }

        updateChatForMessage(chatId, message);
    }

    /**
     * Same flow as createChatForMessage, but the caller supplies the chat's user. saveObject
     * copies a new Chat with copyToRealmOrUpdate, which also stores the linked user.
     */
    public void createChatWithUser(Message message, User user) {
        String chatId = message.getChatId();

        if (!hasChat(chatId)) {
            Chat chat = new Chat();
            chat.setChatId(chatId);
            chat.setUser(user);
            chat.setNotificationId(nextNotificationId());
            chat.setLastMessageTimestamp(String.valueOf(new Date().getTime()));
            saveObject(chat);
        }

        updateChatForMessage(chatId, message);
    }

    /**
     * The chat id is the user's uid. No last message is set, so the chat is listed only by the
     * current-time timestamp until a message arrives.
     */
    public void createChatForUser(User user) {
        String chatId = user.getUid();

        if (!hasChat(chatId)) {
            Chat chat = new Chat();
            chat.setChatId(chatId);
            chat.setUser(user);
            chat.setLastMessageTimestamp(String.valueOf(new Date().getTime()));
            chat.setNotificationId(nextNotificationId());
            saveObject(chat);
        }
    }

    public boolean hasChat(String chatId) {
        // Uses findAll and then isEmpty. Any number of matching chats counts as present.
        RealmResults<Chat> results = realm.where(Chat.class).equalTo(MessageFields.CHAT_ID, chatId).findAll();
        return !results.isEmpty();
    }

    public boolean hasMessage(String messageId) {
        RealmResults<Message> results = realm.where(Message.class).equalTo(MessageFields.MESSAGE_ID, messageId).findAll();
        return !results.isEmpty();
    }

    public RealmResults<Chat> getChats() {
        return realm.where(Chat.class).findAll().sort(MessageFields.LAST_MESSAGE_TIMESTAMP, Sort.DESCENDING);
    }

    public RealmResults<Chat> searchChats(String query) {
        return realm.where(Chat.class)
                .contains("user.userName", query, Case.INSENSITIVE)
                .findAll();
    }

    /**
     * Removes the first chat with this id and every message stored under it, in one transaction.
     * With no matching chat, deleteFirstFromRealm removes nothing and the messages are still
     * deleted.
     */
    public void deleteChat(String uid) {
        realm.beginTransaction();
        realm.where(Chat.class).equalTo(MessageFields.CHAT_ID, uid).findAll().deleteFirstFromRealm();
        getChatMessages(uid).deleteAllFromRealm();
        realm.commitTransaction();
    }

    public RealmResults<Message> getChatMessages(String chatId) {
        // Oldest first, by timestamp.
        return realm.where(Message.class).equalTo(MessageFields.CHAT_ID, chatId).findAll().sort(MessageFields.TIMESTAMP);
    }

    public RealmResults<UserStatuses> getUserStatuses() {
        // Leaves out the current user's own row, rows whose lastStatusTimestamp is below
        // TimeFormatter.getStatusMinTimestamp(), and rows with an empty statuses list. Sorting
        // areAllSeen ascending puts rows with unseen statuses (false) before fully seen ones, each
        // group newest first.
        return realm.where(UserStatuses.class)
                .not()
                .in("userId", new String[]{FireManager.getUid()})
                .between("lastStatusTimestamp", TimeFormatter.getStatusMinTimestamp(), Long.MAX_VALUE)
                .isNotEmpty("statuses")
                .findAll()
                .sort("areAllSeen", Sort.ASCENDING, "lastStatusTimestamp", Sort.DESCENDING);
    }

    public Chat getChat(String chatId) {
        return realm.where(Chat.class).equalTo(MessageFields.CHAT_ID, chatId).findFirst();
    }

    public RealmResults<UserStatuses> searchStatuses(String query) {
        // Same filters and order as getUserStatuses, with a case-insensitive match on the linked
        // userName. Here the upper time bound is the current time, not Long.MAX_VALUE.
        return realm.where(UserStatuses.class)
                .not()
                .in("userId", new String[]{FireManager.getUid()})
                .between("lastStatusTimestamp", TimeFormatter.getStatusMinTimestamp(), new Date().getTime())
                .contains("user.userName", query, Case.INSENSITIVE)
                .findAll()
                .sort("areAllSeen", Sort.ASCENDING, "lastStatusTimestamp", Sort.DESCENDING);
    }

    public RealmResults<Message> searchMessages(String chatId, String query) {
        // Two alternatives joined by or(). Each repeats the chat id and the case-insensitive
        // content match and differs only in type, 1 or 3, so both carry the same chat and text
        // conditions.
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, chatId)
                .contains(MessageFields.CONTENT, query, Case.INSENSITIVE)
                .equalTo(MessageFields.TYPE, 1)
                .or()
                .equalTo(MessageFields.CHAT_ID, chatId)
                .contains(MessageFields.CONTENT, query, Case.INSENSITIVE)
                .equalTo(MessageFields.TYPE, 3)
                .findAll();
    }

    public RealmResults<User> searchUsers(String query, boolean forBroadcast) {
        RealmQuery<User> realmQuery;
        // The broadcast branch lists non-group users, plus group users whose group is active,
        // matched by name (case-insensitive) or by phone substring. The other branch lists only
        // non-group users stored in contacts, matched the same way. Both end with a not().in
        // condition on the phone returned by Prefs.getMyPhone().
        if (forBroadcast) {
            realmQuery = realm.where(User.class)
                    .contains("userName", query, Case.INSENSITIVE)
                    .equalTo("group.isActive", true)
                    .equalTo("isGroupBool", true)
                    .or()
                    .contains("userName", query, Case.INSENSITIVE)
                    .equalTo("isGroupBool", false)
                    .or()
                    .contains("phone", query)
                    .equalTo("isGroupBool", true)
                    .equalTo("group.isActive", true)
                    .or()
                    .contains("phone", query)
                    .equalTo("isGroupBool", false)
                    .not()
                    .in("phone", new String[]{Prefs.getMyPhone()});
        } else {
            realmQuery = realm.where(User.class)
                    .equalTo("isStoredInContacts", true)
                    .equalTo("isGroupBool", false)
                    .contains("userName", query, Case.INSENSITIVE)
                    .or()
                    .equalTo("isStoredInContacts", true)
                    .equalTo("isGroupBool", false)
                    .contains("phone", query)
                    .not()
                    .in("phone", new String[]{Prefs.getMyPhone()});
        }
        return realmQuery
                .findAll();
    }

    /**
     * Runs in one transaction and needs destinationUser to be managed. Each field is written only
     * when it differs. For appVer: destination null with source "x" writes "x"; both null writes
     * nothing; destination "a" with source null writes null.
     */
    public void copyUserFields(User copiedUser, User destinationUser, String newUserName, boolean isStoredInContacts) {
        realm.beginTransaction();
        if (destinationUser.getStatus() == null || !destinationUser.equals(copiedUser.getStatus())) {
            destinationUser.setStatus(copiedUser.getStatus());
        }
        if (destinationUser.getUserName() == null || !destinationUser.getUserName().equals(newUserName)) {
            destinationUser.setUserName(newUserName);
        }
        if (destinationUser.getThumbImg() == null || !destinationUser.getThumbImg().equals(copiedUser.getThumbImg())) {
            destinationUser.setThumbImg(copiedUser.getThumbImg());
        }
        if (destinationUser.isStoredInContacts() != isStoredInContacts) {
            destinationUser.setStoredInContacts(isStoredInContacts);
        }

        if (destinationUser.getAppVer() == null && copiedUser.getAppVer() != null
                || destinationUser.getAppVer() != null && !destinationUser.getAppVer().equals(copiedUser.getAppVer())) {
            destinationUser.setAppVer(copiedUser.getAppVer());
        }
        realm.commitTransaction();
    }

    public RealmResults<User> getGroupsAndContacts() {
        // Active groups and non-group users, sorted by userName descending; the not().in condition
        // compares the phone with Prefs.getMyPhone().
        return realm.where(User.class)
                .equalTo("isGroupBool", true)
                .equalTo("group.isActive", true)
                .or()
                .equalTo("isGroupBool", false)
                .not()
                .in("phone", new String[]{Prefs.getMyPhone()})
                .findAll().sort("userName", Sort.DESCENDING);
    }

    public RealmResults<User> getContactsList() {
        // Non-group users stored in contacts whose phone is not the own phone from Prefs, sorted
        // by userName ascending.
        return realm.where(User.class)
                .not()
                .in("phone", new String[]{Prefs.getMyPhone()})
                .equalTo("isGroupBool", false)
                .equalTo("isStoredInContacts", true)
                .findAll().sort("userName");
    }

    public RealmResults<Message> getMessagesByTypes(String uid, String receiverPhone) {
        // Messages in chat uid whose fromId equals receiverPhone and whose message status is 1 or
        // 2. Each or() branch repeats the chat and sender conditions.
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, uid)
                .equalTo(MessageFields.FROM_ID, receiverPhone)
                .equalTo(MessageFields.MESSAGE_STATUS, 1)
                .or()
                .equalTo(MessageFields.CHAT_ID, uid)
                .equalTo(MessageFields.FROM_ID, receiverPhone)
                .equalTo(MessageFields.MESSAGE_STATUS, 2)
                .findAll();
    }

    public List<Message> getImportantMessages(String chatId) {
        // Outgoing images and videos are listed in any transfer state. Received ones are listed
        // only when their download state is STATE_DONE. The result is sorted oldest first.
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, chatId)
                .equalTo(MessageFields.TYPE, Message.TYPE_IMAGE)
                .or()
                .equalTo(MessageFields.CHAT_ID, chatId)
                .equalTo(MessageFields.TYPE, Message.TYPE_RECEIVED_IMAGE)
                .equalTo(MessageFields.DOWNLOAD_UPLOAD_STATE, Message.STATE_DONE)
                .or()
                .equalTo(MessageFields.CHAT_ID, chatId)
                .equalTo(MessageFields.TYPE, Message.TYPE_VIDEO)
                .or()
                .equalTo(MessageFields.CHAT_ID, chatId)
                .equalTo(MessageFields.TYPE, Message.TYPE_RECEIVED_VIDEO)
                .equalTo(MessageFields.DOWNLOAD_UPLOAD_STATE, Message.STATE_DONE)
                .findAll().sort(MessageFields.TIMESTAMP);
    }

    public RealmResults<Message> getMediaMessages(String chatId) {
        // Every message of the chat whose message status is not 3, with no type filter and no
        // sorting.
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, chatId)
                .notEqualTo(MessageFields.MESSAGE_STATUS, 3)
                .findAll();
    }

    /**
     * Both branches upsert by primary key inside their own transaction, so this must not be called
     * while a transaction is open. Message and RealmChatMessage go through insertOrUpdate, which
     * returns no managed copy. Other types go through copyToRealmOrUpdate, which also copies
     * linked objects. The caller's object stays unmanaged either way.
     */
    public void saveObject(RealmObject object) {
        realm.beginTransaction();
        if (object instanceof Message || object instanceof RealmChatMessage) {
            realm.insertOrUpdate(object);
        } else {
            realm.copyToRealmOrUpdate(object);
        }
        realm.commitTransaction();
    }

    /**
     * The message row is stored first, so the findMessage inside updateChatForMessage finds the
     * managed row to link as the chat's last message.
     */
    public void saveMessage(Context context, Message message, String senderPhone) {
        saveObject(message);
        createChatForMessage(context, message, senderPhone);
    }

    public void saveMessageWithUser(Message message, User user) {
        saveObject(message);
        createChatWithUser(message, user);
    }

    /**
     * When no row with this id exists yet, the id is stored as a Token and nothing else happens.
     * Otherwise, in one transaction, each copy not yet revoked has its downloaded file deleted and
     * its path cleared. Its type becomes sent-revoked or received-revoked depending on
     * MediaTypes.isOutgoing, it is unlinked from its chat's message list, and the chat's unread
     * count drops by one but never below 0. Any Token for the id is removed after the commit.
     */
    public void revokeMessages(String messageId) {

        RealmResults<Message> messages = getMessagesById(messageId);
        if (messages.isEmpty()) {
            addStoredItem(messageId);
            return;
        }

        realm.beginTransaction();

        for (Message oldMessage : messages) {
            if (!MediaTypes.isRevoked(oldMessage.getType())) {
                Message message;

                if (oldMessage.isDownloaded()) {
                    // The file is deleted during the transaction; a failed commit would not bring
                    // it back.
                    FileUtils.deleteFile(oldMessage.getLocalPath());
                    oldMessage.setLocalPath(null);
                }
                int messageType = (MediaTypes.isOutgoing(oldMessage.getType()) ? Message.TYPE_SENT_REVOKED : Message.TYPE_RECEIVED_REVOKED);
                oldMessage.setType(messageType);
                message = oldMessage;

                Chat oldMessageChat = getChat(message.getChatId());

                if (oldMessageChat != null) {
                    oldMessageChat.getMessages().remove(message);

                    int unReadCount = oldMessageChat.getUnReadCount();
                    if (unReadCount > 0) {
                        unReadCount--;
                        oldMessageChat.setUnReadCount(unReadCount);
                    }
                }
            }

        }

        realm.commitTransaction();
        deleteStoredItem(messageId);
    }

    /**
     * Messages in chat uid that were not sent from the current Firebase uid and whose message
     * status is not 3.
     */
    public RealmResults<Message> getUnreadReceivedMessages(String uid) {
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, uid)
                .notEqualTo(MessageFields.FROM_ID, FireManager.getUid())
                .notEqualTo(MessageFields.MESSAGE_STATUS, 3)
                .findAll();
    }

    /**
     * Upserts a UserPresence row. In the job helpers below, userId holds the job's key or path,
     * isOnline holds the voice-message flag and lastSeen holds the numeric job id.
     */
    public void saveJob(UserPresence userPresence) {
        realm.beginTransaction();
        realm.insertOrUpdate(userPresence);
        realm.commitTransaction();
    }

    /**
     * Returns the lastSeen value of the row matching both the id and the flag, or -1 when no row
     * matches.
     */
    public int getJobId(String id, boolean isVoiceMessage) {

        int jobId = -1;

        UserPresence userPresence = realm.where(UserPresence.class)
                .equalTo("userId", id)
                .equalTo("isOnline", isVoiceMessage)
                .findFirst();

        if (userPresence != null) jobId = userPresence.getLastSeen();

        return jobId;
    }

    /**
     * Reverse of getJobId: finds the row by its lastSeen number and flag and returns its userId,
     * or "" when none matches.
     */
    public String getJobPath(int jobId, boolean isVoiceMessage) {
        String path = "";
        UserPresence presence = realm.where(UserPresence.class)
                .equalTo("lastSeen", jobId)
                .equalTo("isOnline", isVoiceMessage)
                .findFirst();
        if (presence != null) {
            path = presence.getUserId();
        }
        return path;
    }

    public void deleteJob(String id, boolean isVoiceMessage) {
        UserPresence userPresence = realm.where(UserPresence.class)
                .equalTo("userId", id)
                .equalTo("isOnline", isVoiceMessage)
                .findFirst();

        if (userPresence != null) {
            realm.beginTransaction();
            userPresence.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Highest stored lastSeen plus one, or 1 when the table is empty. Example: a maximum of 7
     * gives 8. The number is not reserved, so two calls before a save return the same value.
     */
    public int nextJobId() {
        Number result = realm.where(UserPresence.class).max("lastSeen");
        int nextId;
        if (result == null) {
            nextId = 1;
        } else {

            nextId = result.intValue() + 1;
        }
        return nextId;
    }

    /**
     * Same scheme over Chat.notificationId: no chats gives 1, a maximum of 12 gives 13. Each
     * chat-creating method takes this value before saving its new chat.
     */
    public int nextNotificationId() {
        Number result = realm.where(Chat.class).max("notificationId");
        int nextId;
        if (result == null) {
            nextId = 1;
        } else {

            nextId = result.intValue() + 1;
        }
        return nextId;
    }

    /**
     * Matches by id and chat, so only that chat's copy gets the new text.
     */
    public void setMessageText(String messageId, String chatId, String text) {
        Message message = findMessage(messageId, chatId);
        if (message == null) return;
        realm.beginTransaction();
        message.setContent(text);
        realm.commitTransaction();
    }

    /**
     * Uses the id-only lookup, so only the first stored copy with this id is updated;
     * setMessageStatusForChat picks the copy by chat.
     */
    public void setMessageStatus(String messageId, int status) {
        Message message = getMessage(messageId);
        if (message == null) return;

        realm.beginTransaction();
        message.setMessageStatus(status);
        realm.commitTransaction();
    }

    /**
     * Every copy with this id gets the new download/upload state, each in its own transaction.
     */
    public void setMessagesState(String messageId, int status) {
        RealmResults<Message> messages = getMessagesById(messageId);
        for (Message message : messages) {
            realm.beginTransaction();
            message.setDownloadUploadState(status);
            realm.commitTransaction();
        }
    }

    /**
     * The uid argument is looked up as a message id. When status is STATE_DONE each row also
     * becomes STATUS_SENT. All rows change in one transaction.
     */
    public void setMessagesStateForChat(String uid, int status) {
        RealmResults<Message> messages = getMessagesById(uid);
        realm.beginTransaction();
        for (Message message : messages) {

            if (status == Message.STATE_DONE)
                message.setMessageStatus(Message.STATUS_SENT);
            message.setDownloadUploadState(status);
        }
        realm.commitTransaction();
    }

    public void setMessageStatusForChat(String messageId, String chatId, int status) {
        Message message = findMessage(messageId, chatId);
        if (message == null) return;
        realm.beginTransaction();
        message.setMessageStatus(status);
        realm.commitTransaction();
    }

    /**
     * Every row with this id gets newText in one transaction. For rows with copies, the rows found
     * under that row's own message id are also given the text.
     */
    public void setMessagesContent(String messageId, String newText) {

        RealmResults<Message> messages = getMessagesById(messageId);

        realm.beginTransaction();

        for (Message message : messages) {

            if (message.hasCopies()) {
                String parentId = message.getMessageId();
                if (parentId != null) {
                    RealmResults<Message> parentMessages = getMessagesById(parentId);
                    for (Message parentMessage : parentMessages) {
                        parentMessage.setContent(newText);
                    }
                }
            }

            message.setContent(newText);
        }

        realm.commitTransaction();
    }

    /**
     * executeTransaction commits when applyToMessages returns and cancels the transaction if it
     * throws.
     */
    public void updateMessagesStatus(String messageId, String localPath) {
        RealmResults<Message> messages = getMessagesById(messageId);

        realm.executeTransaction((realm1) -> {
            applyToMessages(messages, localPath, realm1);
        });
    }

    /**
     * Runs inside updateMessagesStatus's transaction. Every row in the set gets databasePath, and
     * rows with copies also update the rows found under their own message id.
     */
    private void applyToMessages(RealmResults<Message> messages, String databasePath, Realm realm) {

        for (Message message : messages) {
            if (message.hasCopies()) {
                String parentId = message.getMessageId();

                if (parentId != null) {
                    RealmResults<Message> parentMessages = getMessagesById(parentId);
                    for (Message parentMessage : parentMessages) {
                        parentMessage.setDatabasePath(databasePath);
                    }
                }
            }

            message.setDatabasePath(databasePath);
        }
    }

    public void markMessageRead(String messageId) {
        Message message = getMessage(messageId);
        if (message == null) return;
        // Returns early for an already read message, so no write transaction opens when nothing
        // would change.
        if (message.isRead()) return;
        realm.beginTransaction();
        message.setRead(true);
        realm.commitTransaction();
    }

    /**
     * Same as markMessageRead, but the copy is picked by both message id and chat id.
     */
    public void markMessageReadForUser(String messageId, String chatId) {
        Message message = findMessage(messageId, chatId);
        if (message == null) return;
        if (message.isRead()) return;
        realm.beginTransaction();
        message.setRead(true);
        realm.commitTransaction();
    }

    public RealmResults<Message> getUnsentMessages(String senderPhone) {
        // Messages stored under the sender's phone as chat id, with type 11 and isHandled still
        // false.
        return realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, senderPhone)
                .equalTo(MessageFields.TYPE, 11)
                .equalTo(MessageFields.IS_HANDLED, false)
                .findAll();
    }

    public RealmResults<Message> getPendingMessages() {
        // Messages still at STATUS_PENDING, leaving out group events and rows whose
        // download/upload state is 4.
        return realm.where(Message.class)
                .notEqualTo(MessageFields.TYPE, Message.TYPE_GROUP_EVENT)
                .equalTo(MessageFields.MESSAGE_STATUS, Message.STATUS_PENDING)
                .notEqualTo(MessageFields.DOWNLOAD_UPLOAD_STATE, 4)
                .findAll();
    }

    /**
     * The list must be managed, since RealmList.sort only works on managed lists. With six or
     * fewer messages the list is returned as given, unsorted. Example with 9: sorting newest first
     * keeps indexes 0 to 5, the six newest, and reversing them puts the oldest of those first.
     */
    public List<Message> getLastMessages(RealmList<Message> messages) {
        List<Message> lastMessages = messages;

        List<Message> sortedLastMessages = messages.sort(MessageFields.TIMESTAMP, Sort.DESCENDING);

        final int LAST_MESSAGES_TO_BE_STORED = 6;

        //keep only the newest [LAST_MESSAGES_TO_BE_STORED] messages when there are more
        if (messages.size() > LAST_MESSAGES_TO_BE_STORED) {
            lastMessages = new ArrayList<>(sortedLastMessages.subList(0, LAST_MESSAGES_TO_BE_STORED));

            //reverse it again to make the old ones on top
            Collections.reverse(lastMessages);
        }

        return lastMessages;
    }

    public RealmResults<Message> getFlaggedMessages() {
        // Messages whose download/upload state is 1, across all chats.
        return realm.where(Message.class).equalTo(MessageFields.DOWNLOAD_UPLOAD_STATE, 1).findAll();
    }

    /**
     * A missing chat makes this a no-op. The last message is the managed row found by id and chat,
     * not the caller's object, so saveObject must have stored the message first. The chat's sort
     * timestamp becomes the message's timestamp.
     */
    public void updateChatForMessage(String messageChatId, Message messageToBeUpdated) {
        Chat chat = realm.where(Chat.class)
                .equalTo(MessageFields.CHAT_ID, messageChatId)
                .findFirst();

        if (chat == null) return;


        realm.beginTransaction();

        Message messageById = findMessage(messageToBeUpdated.getMessageId(), messageChatId);
        chat.setLastMessage(messageById);
        chat.setLastMessageTimestamp(messageToBeUpdated.getTimestamp());
        realm.copyToRealmOrUpdate(chat);

        realm.commitTransaction();
    }

    /**
     * Same update as updateChatForMessage, taking the chat id from the message.
     * updateChatLastMessage calls it with the message that becomes the chat's last.
     */
    public void refreshChatForMessage(Message messageToBeUpdated) {
        String uid = messageToBeUpdated.getChatId();
        Chat chat = getChat(uid);

        if (chat == null) return;


        realm.beginTransaction();

        Message messageById = findMessage(messageToBeUpdated.getMessageId(), uid);
        String timestamp = messageToBeUpdated.getTimestamp();

        chat.setLastMessage(messageById);
        chat.setLastMessageTimestamp(timestamp);
        realm.copyToRealmOrUpdate(chat);

        realm.commitTransaction();
    }

    /**
     * Works on an unmanaged copy: the last message is re-resolved by id and chat, and the copy's
     * message list is cleared before writing back. Because copyToRealmOrUpdate overwrites every
     * field, the stored chat ends with an empty message list; the message rows are not deleted.
     */
    public void refreshChat(Chat chat) {
        Chat newChat = realm.copyFromRealm(chat);

        realm.beginTransaction();

        if (newChat.getLastMessage() != null)
            newChat.setLastMessage(findMessage(newChat.getLastMessage().getMessageId(), newChat.getChatId()));

        newChat.getMessages().clear();
        realm.copyToRealmOrUpdate(newChat);

        realm.commitTransaction();
    }

    /**
     * Records a message id as a Token. revokeMessages does this when a revoke arrives for a
     * message that is not stored yet.
     */
    public void addStoredItem(String messageId) {
        saveObject(new Token(messageId));
    }

    public Token getStoredItem(String messageId) {
        return realm.where(Token.class).equalTo("token", messageId).findFirst();
    }

    /**
     * Removes the Token stored for this id, if there is one, in its own transaction;
     * revokeMessages calls it after its commit.
     */
    private void deleteStoredItem(String messageId) {
        Token storedItem = getStoredItem(messageId);
        if (storedItem == null) return;
        realm.beginTransaction();
        storedItem.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * The invite code is written into the Group3 description field; a missing group is ignored.
     */
    public void setGroupInviteCode(String groupId, String inviteCode) {
        Group3 group = realm.where(Group3.class).equalTo("groupId", groupId).findFirst();
        if (group == null) return;
        realm.beginTransaction();
        group.setDescription(inviteCode);
        realm.commitTransaction();
    }

    public User getUserByPhone(String senderPhone) {
        return realm.where(User.class)
                .equalTo("phone", senderPhone).findFirst();
    }

    /**
     * Example: 10 matching messages, sorted newest first, are cut to the newest 7 and reversed so
     * the oldest of those comes first. With 3 matches all 3 are returned. The result is a plain
     * ArrayList.
     */
    public List<Message> getRecentUnseenMessages() {
        RealmResults<Message> messages = realm.where(Message.class)
                .notEqualTo(MessageFields.FROM_ID, FireManager.getUid())
                .notEqualTo(MessageFields.TYPE, Message.TYPE_GROUP_EVENT)
                .notEqualTo(MessageFields.TYPE, Message.TYPE_RECEIVED_REVOKED)
                .notEqualTo(MessageFields.MESSAGE_STATUS, Message.STATUS_READ)
                .equalTo("isSeen", false)
                .findAll().sort(MessageFields.TIMESTAMP, Sort.DESCENDING);

        List<Message> recentMessages = new ArrayList<>();

        final int MAX_MESSAGES_COUNT = 7;
        int size = messages.size() < MAX_MESSAGES_COUNT ? messages.size() : MAX_MESSAGES_COUNT;
        recentMessages.addAll(messages.subList(0, size));
        Collections.reverse(recentMessages);
        return recentMessages;
    }

    /**
     * A transaction opens only when at least one GroupEventInfo matches the id.
     */
    public void deleteGroup(String toGroupId) {
        RealmResults<GroupEventInfo> groups = realm.where(GroupEventInfo.class).equalTo("groupId", toGroupId).findAll();
        if (!groups.isEmpty()) {
            realm.beginTransaction();
            groups.deleteAllFromRealm();
            realm.commitTransaction();
        }

    }

    /**
     * The group is a User row whose getGroup is non-null. Removing deletes the first matching id,
     * and adding skips an id already in the list, so memberIds holds each id at most once through
     * this method.
     */
    public void updateGroupMember(String groupId, String memberId, boolean isAdd) {
        User group = getUser(groupId);

        if (group == null || group.getGroup() == null) return;

        realm.beginTransaction();

        RealmList<String> realmList = group.getGroup().getMemberIds();

        if (!isAdd)
            realmList.remove(memberId);
        else {
            if (!realmList.contains(memberId)) {
                realmList.add(memberId);
            }
        }

        realm.commitTransaction();
    }

    /**
     * The group row is read through a separate instance from getInstance(), and the list is
     * changed inside this instance's transaction. A member already in the list is skipped, and
     * then no transaction opens.
     */
    public void addUserToGroup(String groupId, User member) {
        User group = getInstance().getUser(groupId);

        if (group != null && group.getGroup() != null && group.getGroup().getUsers() != null) {

            RealmList<User> realmList = group.getGroup().getUsers();

            if (!realmList.contains(member)) {
                realm.beginTransaction();
                realmList.add(member);
                realm.commitTransaction();
            }

        }

    }

    /**
     * Appends every given user in one transaction without checking whether they are already in the
     * group's users list.
     */
    public void addUsersToGroup(String groupId, ArrayList<User> members) {
        User group = getInstance().getUser(groupId);

        if (group != null && group.getGroup() != null && group.getGroup().getUsers() != null) {

            List<User> existingList = group.getGroup().getUsers();

            realm.beginTransaction();
            existingList.addAll(members);
            realm.commitTransaction();
        }
    }


    /**
     * The group and the member must both exist. The member leaves the users list and, if present,
     * the memberIds list, in one transaction.
     */
    public void removeGroupMember(String groupId, String id) {
        User group = getUser(groupId);
        User user = getUser(id);

        if (group == null || group.getGroup() == null || user == null) return;

        RealmList<User> userList = group.getGroup().getUsers();

        RealmList<String> adminIds = group.getGroup().getMemberIds();

        realm.beginTransaction();
        userList.remove(user);

        if (adminIds.contains(id)) {
            adminIds.remove(id);
        }
        realm.commitTransaction();
    }

    /**
     * Marks the group inactive, empties memberIds and removes the current user from its users, all
     * in one transaction.
     */
    public void leaveGroup(String groupId) {
        User user = getInstance().getUser(groupId);
        if (user == null || user.getGroup() == null) return;

        Group3 group = user.getGroup();

        realm.beginTransaction();

        group.setActive(false);
        group.getMemberIds().clear();

        RealmList<User> members = group.getUsers();

        //remove myself from group
        User me = Prefs.getCurrentUser();
        if (members.contains(me)) {
            members.remove(me);
        }

        realm.commitTransaction();
    }

    public UserStatuses getUserStatusesById(String userId) {
        // Returns a row only when its statuses list is non-empty, so a row whose statuses were all
        // removed reads as missing.
        return realm.where(UserStatuses.class).equalTo("userId", userId).isNotEmpty("statuses").findFirst();
    }


    /**
     * Every stored status except the current user's own.
     */
    public RealmResults<Status> getAllStatuses() {
        return realm.where(Status.class)
                .notEqualTo("userId", FireManager.getUid()).findAll();
    }

    /**
     * The status file is deleted only for other users' statuses, and only when a local path is
     * set. The status is unlinked from its UserStatuses list and then deleted, in one transaction.
     */
    public void deleteStatus(String userId, String statusId) {
        Status status = getStatus(statusId);
        UserStatuses userStatuses = getUserStatusesById(userId);

        if (status == null || userStatuses == null) return;

        realm.beginTransaction();

        if (!userId.equals(FireManager.getUid()) && status.getLocalPath() != null) {
            FileUtils.deleteFile(status.getLocalPath());
        }
        userStatuses.getStatuses().remove(status);
        status.deleteFromRealm();

        realm.commitTransaction();


    }

    /**
     * Each status of another user whose id is missing from statusIds goes through deleteStatus,
     * each in its own transaction. An empty list deletes all of them.
     */
    public void deleteStatusesNotIn(List<String> statusIds) {
        for (Status status : getAllStatuses()) {
            if (!statusIds.contains(status.getStatusId())) {
                deleteStatus(status.getUserId(), status.getStatusId());
            }
        }
    }

    /**
     * Stores the local file path of a status; an unknown id is ignored.
     */
    public void setStatusLocalPath(String statusId, String localPath) {
        Status status = getStatus(statusId);
        if (status != null) {
            realm.beginTransaction();
            status.setLocalPath(localPath);
            realm.commitTransaction();
        }
    }

    public void markStatusSeen(String statusId) {
        Status status = getStatus(statusId);
        if (status == null) return;
        realm.beginTransaction();
        status.setSeen(true);
        realm.commitTransaction();
    }

    /**
     * Sets the areAllSeen flag that getUserStatuses and searchStatuses sort on. A user with no
     * stored statuses is ignored.
     */
    public void markStatusesSeen(String userId) {

        UserStatuses userStatuses = getUserStatusesById(userId);
        if (userStatuses == null) return;
        realm.beginTransaction();
        userStatuses.setAreAllSeen(true);
        realm.commitTransaction();
    }

    /**
     * Sets the status's seen-count-sent flag; an unknown id is ignored.
     */
    public void markStatusSeenCountSent(String statusId) {
        Status status = getStatus(statusId);
        if (status == null) return;
        realm.beginTransaction();
        status.setSeenCountSent(true);
        realm.commitTransaction();
    }

    /**
     * Skips the write when the stored count already equals seenCount.
     */
    public void setStatusSeenCount(String statusId, int seenCount) {
        Status status = getStatus(statusId);
        if (status == null) return;

        if (seenCount == status.getSeenCount())
            return;

        realm.beginTransaction();
        status.setSeenCount(seenCount);
        realm.commitTransaction();
    }

    public RealmResults<Status> getStatusesById(String id) {
        return realm.where(Status.class).equalTo("statusId", id).findAll();
    }

    /**
     * Viewers newest first, by their timestamp.
     */
    public RealmResults<UserTimestamp> getSeenBy(RealmList<UserTimestamp> seenBy) {
        return seenBy.sort("timestamp", Sort.DESCENDING);
    }

    /**
     * Returns early when the chat has no messages. Files are deleted inside the transaction before
     * the rows, only when deleteLocalFiles is true.
     */
    public void deleteMessagesForChat(String uid, boolean deleteLocalFiles) {
        RealmResults<Message> messages = realm.where(Message.class).equalTo(MessageFields.CHAT_ID, uid).findAll();

        if (messages.isEmpty()) return;

        realm.beginTransaction();

        if (deleteLocalFiles) {
            for (Message message : messages) {
                FileUtils.deleteFile(message.getLocalPath());
            }
        }

        messages.deleteAllFromRealm();

        realm.commitTransaction();

    }

    /**
     * Acts only when the message being deleted is the chat's current last message, and must run
     * before that message is removed. Example: 5 stored rows give beforeLastMessage 4, so the row
     * at index 3 is passed to refreshChatForMessage. With one row, only the chat timestamp is
     * reset, from the first stored row.
     */
    private void updateChatLastMessage(String chatId, Message messageToBeDeleted, Chat chat) {
        //check if deleted message was last message so update the chat
        if (chat != null && chat.getLastMessage() != null
                && chat.getLastMessage().getMessageId().equals(messageToBeDeleted.getMessageId())) {
            RealmResults<Message> messages = realm.where(Message.class).equalTo(MessageFields.CHAT_ID, chatId).findAll();
            int messagesSize = messages.size();
            int beforeLastMessage = messagesSize - 1;
            if (messagesSize > 1)
                refreshChatForMessage(messages.get(beforeLastMessage - 1));
            else {
                String lastMessageTimestamp = messages.first().getTimestamp();
                updateChatTimestamp(chat, lastMessageTimestamp);
            }
        }
    }

    /**
     * Opens its own transaction, so the caller must not hold one.
     */
    private void updateChatTimestamp(Chat chat, String timestamp) {
        realm.beginTransaction();
        chat.setLastMessageTimestamp(timestamp);
        realm.commitTransaction();
    }

    /**
     * An unknown status is ignored; the viewers are merged by addViewers inside
     * executeTransaction.
     */
    public void addStatusViewers(String statusId, List<UserTimestamp> userTimestamps) {
        Status status = getStatus(statusId);

        if (status == null) return;

        realm.executeTransaction((realm1) -> {
            addViewers(status, userTimestamps, realm1);
        });
    }


    public Status getStatus(String statusId) {
        return realm.where(Status.class).equalTo("statusId", statusId).findFirst();
    }

    /**
     * Without a non-empty UserStatuses row, a new one is built with this status, its timestamp and
     * the user, and upserted. Otherwise the status is appended only when absent, which also moves
     * lastStatusTimestamp forward, refreshes the user link and resets areAllSeen to false.
     * Re-adding a status already in the list changes nothing.
     */
    public void addStatus(String myUid, Status status) {
        UserStatuses lastUserStatuses = getUserStatusesById(myUid);
        User user = getUser(myUid);
        realm.beginTransaction();

        if (lastUserStatuses == null) {
            RealmList<Status> statuses = new RealmList<>();
            statuses.add(status);

            lastUserStatuses = new UserStatuses(myUid, status.getTimestamp(), user, statuses);
            realm.copyToRealmOrUpdate(lastUserStatuses);

        } else {
            RealmList<Status> statuses = lastUserStatuses.getStatuses();
            if (!statuses.contains(status)) {
                statuses.add(status);
                lastUserStatuses.setLastStatusTimestamp(status.getTimestamp());
                lastUserStatuses.setUser(user);
                lastUserStatuses.setAreAllSeen(false);
            }

        }

        realm.commitTransaction();
    }

    /**
     * Deletes every RealmChatMessage whose remoteId matches, through executeTransaction.
     */
    public void deleteRecordsById(String messageId) {
        RealmResults<RealmChatMessage> realmChatMessages = realm.where(RealmChatMessage.class).equalTo("remoteId", messageId).findAll();
        realm.executeTransaction((realm1) -> deleteResults(realmChatMessages, realm1));
    }

    /**
     * Number of chats, not messages. Example: chats with 2, 0 and 5 unread, the 5 one muted, give
     * 1 here and 2 from getUnmutedUnreadCount.
     */
    public long countUnmutedUnread() {
        return realm.where(Chat.class)
                .notEqualTo("unReadCount", 0).notEqualTo("isMuted", true).count();

    }

    /**
     * Sum of unReadCount over unmuted chats that have unread messages.
     */
    public long getUnmutedUnreadCount() {
        return realm.where(Chat.class)
                .notEqualTo("unReadCount", 0).notEqualTo("isMuted", true).sum("unReadCount").longValue();

    }

    /**
     * True when at least one unmuted chat has a non-zero unread count.
     */
    public boolean hasUnmutedUnread() {


        return realm.where(Chat.class)
                .notEqualTo("unReadCount", 0).notEqualTo("isMuted", true).count() > 0;

    }

    /**
     * Same chats as countUnmutedUnread, oldest last message first.
     */
    public List<Chat> getUnmutedUnreadChats() {


        return realm.where(Chat.class)
                .notEqualTo("unReadCount", 0).notEqualTo("isMuted", true).findAll()
                .sort(MessageFields.LAST_MESSAGE_TIMESTAMP, Sort.ASCENDING);


    }

    /**
     * An unknown chat id is ignored.
     */
    public void setChatMuted(String chatId, boolean isMuted) {
        Chat chat = getChat(chatId);
        if (chat != null) {
            realm.beginTransaction();
            chat.setMuted(isMuted);
            realm.commitTransaction();
        }

    }

    /**
     * The flag is set first and then upserted, so the change is stored whether the user is managed
     * or unmanaged. A null user is ignored.
     */
    public void setUserBlocked(User user, boolean blocked) {
        if (user == null) return;
        realm.beginTransaction();
        user.setBlocked(blocked);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }

    /**
     * An unknown user is ignored. The change runs through executeTransaction with
     * setUserStatusText as its body.
     */
    public void setUserStatus(String userId, String status) {
        User user = getUser(userId);
        if (user == null) return;
        realm.executeTransaction((realm1) -> setUserStatusText(user, status, realm1));
    }

    private static void setUserStatusText(User user, String status, Realm realm) {
        user.setStatus(status);
    }

    /**
     * An unknown user is ignored. Otherwise the name is written even when unchanged, unlike
     * setUserNameIfChanged.
     */
    public void setUserName(String userId, String userName) {
        User user = getUser(userId);
        if (user == null) return;
        realm.beginTransaction();
        user.setUserName(userName);
        realm.commitTransaction();
    }

    /**
     * Stores the thumbnail string as given; an unknown user is ignored.
     */
    public void setUserThumbnail(String userId, String imgBase64) {
        User user = realm.where(User.class).equalTo("uid", userId).findFirst();
        if (user == null) return;
        realm.beginTransaction();
        user.setThumbImg(imgBase64);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }

    /**
     * Resets unread to 0 and, when CallNotificationBuilder.shouldMarkMessagesSeen() is true, marks
     * each linked message seen. Clearing the list only unlinks the messages, and their rows stay
     * stored.
     */
    public void clearChatMessages(String uid) {
        Chat chat = getChat(uid);
        if (chat != null) {
            RealmList<Message> messages = chat.getMessages();
            realm.beginTransaction();
            chat.setUnReadCount(0);

            if (CallNotificationBuilder.shouldMarkMessagesSeen()) {
                for (Message message : messages) {
                    message.setSeen(true);
                }

            }

            messages.clear();
            realm.commitTransaction();
        }

    }

    /**
     * An unknown user is ignored; the time is written through executeTransaction.
     */
    public void updateImageFetchTime(String userId, long timestamp) {
        User user = getUser(userId);
        if (user == null) return;
        realm.executeTransaction((realm1) -> setUserImageFetchTime(user, timestamp, realm1));
    }

    private static void setUserImageFetchTime(User user, long timestamp, Realm realm) {
        user.setLastTimeFetchedImage(timestamp);
    }

    /**
     * One transaction over every copy with this id: state and local path are always written, and
     * STATE_DONE also sets STATUS_SENT.
     */
    public void updateMessagesStateAndPath(String messageId, int status, String msgLocalPath) {

        RealmResults<Message> messages = getMessagesById(messageId);
        realm.beginTransaction();
        for (Message message : messages) {
            if (status == Message.STATE_DONE) {
                message.setMessageStatus(Message.STATUS_SENT);
            }
            message.setDownloadUploadState(status);
            message.setLocalPath(msgLocalPath);
        }

        realm.commitTransaction();
    }

    /**
     * Appends without a duplicate check. A missing broadcast or a null members list is ignored.
     */
    public void addUserToBroadcast(String broadcastId, User user) {

        Group2 group = getBroadcast(broadcastId);
        if (group == null) return;
        RealmList<User> members = group.getMembers();
        if (members == null) return;
        realm.beginTransaction();
        members.add(user);
        realm.commitTransaction();

    }

    private Group2 getBroadcast(String broadcastId) {
        return realm.where(Group2.class)
                .equalTo("groupId", broadcastId)
                .findFirst();
    }

    /**
     * Marks as read each message of the chat not sent by the current uid and not a group event,
     * one transaction per message. A missing chat is a no-op.
     */
    public void markChatMessagesRead(String chatId) {
        Chat chat = getChat(chatId);
        if (chat == null) return;

        RealmResults<Message> messages = realm.where(Message.class)
                .equalTo(MessageFields.CHAT_ID, chatId)
                .notEqualTo(MessageFields.FROM_ID, FireManager.getUid())
                .notEqualTo(MessageFields.TYPE, Message.TYPE_GROUP_EVENT)
                .notEqualTo(MessageFields.MESSAGE_STATUS, Message.STATUS_READ)
                .findAll();

        for (Message message : messages) {
            realm.beginTransaction();
            message.setMessageStatus(Message.STATUS_READ);
            realm.commitTransaction();
        }


    }

    /**
     * updateChatLastMessage runs before this method's transaction opens, because it opens
     * transactions of its own and needs the message still stored. The file is deleted only when
     * deleteFromDatabase is true and the message is not a shared file.
     */
    public void deleteMessage(String uid, String messageId, boolean deleteFromDatabase) {

        Message message = findMessage(messageId, uid);
        if (message == null) return;

        if (deleteFromDatabase && !message.isFileShared())
            FileUtils.deleteFile(message.getLocalPath());

        Chat chat = getChat(uid);
        if (chat != null)
            updateChatLastMessage(uid, message, chat);


        realm.beginTransaction();
        message.deleteFromRealm();

        realm.commitTransaction();
    }

    /**
     * In one transaction, deletes the chat, the broadcast and every message stored under the id,
     * then the User row.
     */
    public void deleteUser(String userId) {


        User user = realm.where(User.class).equalTo("uid", userId).findFirst();
        Chat chat = realm.where(Chat.class).equalTo(MessageFields.CHAT_ID, userId).findFirst();
        Group2 group2 = getBroadcast(userId);
        RealmResults<Message> chatMessages = getChatMessages(userId);


        realm.beginTransaction();

        if (chat != null) chat.deleteFromRealm();
        if (group2 != null) group2.deleteFromRealm();


        chatMessages.deleteAllFromRealm();

        user.deleteFromRealm();

        realm.commitTransaction();
    }

    /**
     * True only when a Contact row exists and its uid differs from the given uid; no Contact rows
     * means false.
     */
    public boolean isOtherUserLoggedIn(String uid) {
        Contact contact = realm.where(Contact.class).findFirst();

        return contact != null && !contact.getUid().equals(uid);
    }

    /**
     * Each call builds a new instance with its own Realm from getDefaultInstance, which stays open
     * until that instance's closeRealm.
     */
    public static MessageDatabase getInstance() {
        return instance = new MessageDatabase();
    }

    /**
     * Returns null when the group is not stored locally. Otherwise it writes the server's name,
     * thumbnail, onlyAdminsCanPost (kept in the archived flag) and admin flags in one transaction.
     * It adds joined members found locally, removes departed ones, and returns the ids of joined
     * members that still need fetching. When the current uid joins or leaves, the group's active
     * flag flips and a GroupActiveChangedEvent is dispatched before the commit.
     */
    public List<String> syncGroupFromServer(String groupId, DataSnapshot groupSnapshot, DataSnapshot membersSnapshot) {
        User group = getUser(groupId);
        if (group == null) return null;

        Group3 groupObject = group.getGroup();

        Boolean onlyAdminsCanPost = groupSnapshot.child("onlyAdminsCanPost").getValue(Boolean.class);
        String groupName = groupSnapshot.child("name").getValue(String.class);
        String thumbImg = groupSnapshot.child("thumbImg").getValue(String.class);
        RealmList<User> members = groupObject.getUsers();
        RealmList<String> adminsIds = groupObject.getMemberIds();

        //ids of new members that are not stored locally
        List<String> usersIdToBeFetched = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> currentUserIds = new ArrayList<>();


        for (User user : group.getGroup().getUsers()) {
            currentUserIds.add(user.getUid());
        }

        realm.beginTransaction();

        if (groupObject.isArchived() != onlyAdminsCanPost.booleanValue())
            groupObject.setArchived(onlyAdminsCanPost);


        if (!group.getUserName().equals(groupName)) {
            group.setUserName(groupName);
        }

        if (!java.util.Objects.equals(group.getThumbImg(), thumbImg)) {
            group.setThumbImg(thumbImg);
        }

        // Every member id on the server is collected, and memberIds is brought in line with its
        // boolean value: true adds the id if absent, false removes it.
        for (DataSnapshot snapshot : membersSnapshot.getChildren()) {
            String userId = snapshot.getKey();
            Boolean isAdmin = snapshot.getValue(Boolean.class);
            userIds.add(userId);

            if (isAdmin) {
                if (!adminsIds.contains(userId))
                    adminsIds.add(userId);
            } else {
                if (adminsIds.contains(userId))
                    adminsIds.remove(userId);
            }
        }

        // Ids in the difference that appear in the server list are treated as joined. The rest are
        // treated as removed and dropped from members when they are found there.
        List<String> diff = ContactUtils.getDifference(currentUserIds, userIds);
        for (String uid : diff) {
            if (userIds.contains(uid)) {
                User user = getUser(uid);
                if (user != null) {
                    members.add(user);
                    boolean isAdmin = membersSnapshot.child(uid).getValue(Boolean.class);
                    if (isAdmin && !adminsIds.contains(uid))
                        adminsIds.add(uid);
                } else {
                    usersIdToBeFetched.add(uid);

                }

                if (uid.equals(FireManager.getUid())) {
                    groupObject.setActive(true);
                    EventDispatcher.getInstance().dispatch(new GroupActiveChangedEvent(groupId, true));
                }
            } else {

                User user = ContactUtils.findUserById(uid, members);

                if (user != null) {
                    members.remove(user);

                    if (uid.equals(FireManager.getUid())) {
                        groupObject.setActive(false);
                        EventDispatcher.getInstance().dispatch(new GroupActiveChangedEvent(groupId, false));
                    }
                }

            }
        }


        realm.commitTransaction();

        return usersIdToBeFetched;

    }

    /**
     * An unknown user is ignored. The photo URL is written only when it changed, the local path
     * always, and the old file is deleted after the commit.
     */
    public void updateUserPhoto(String userId, String photoUrl, String localPhotoPath, String oldPhotoPath) {
        User user = realm.where(User.class).equalTo("uid", userId).findFirst();

        if (user == null) return;

        realm.beginTransaction();
        if (user.getPhoto() == null || !user.getPhoto().equals(photoUrl))
            user.setPhoto(photoUrl);
        user.setUserLocalPhoto(localPhotoPath);
        realm.commitTransaction();

        FileUtils.deleteFile(oldPhotoPath);
    }

    /**
     * Applies only to users that have a group. The name is written only when it differs.
     */
    public void setUserNameIfChanged(String userId, String userName) {
        User user = getUser(userId);
        if (user == null || user.getGroup() == null) return;
        realm.beginTransaction();
        if (!user.getUserName().equals(userName)) {
            user.setUserName(userName);
        }

        realm.commitTransaction();
    }

    /**
     * Compares and writes the group's archived flag with the given active value, and skips the
     * transaction when they already match.
     */
    public void setGroupActive(String groupId, boolean active) {
        User user = getUser(groupId);
        if (user == null) return;
        if (user.getGroup().isArchived() == active) return;
        realm.beginTransaction();
        user.getGroup().setArchived(active);
        realm.commitTransaction();
    }

    /**
     * Ends this instance's use of its Realm. Managed objects and results read through it cannot be
     * used afterwards.
     */
    public void closeRealm() {
        realm.close();
    }

    // --- calls

    /**
     * Keeps the call in progress in the call log; a call already there is left as it is.
     */
    public void setActiveCall(FireCall call) {
        if (getCall(call.getCallId()) == null) saveObject(call);
    }

    // --- chat: sending

    /**
     * Keeps the name of a message's file (a received audio or document keeps the sender's name).
     */
    public void setMessageFileName(String messageId, String chatId, String fileName) {
        Message message = findMessage(messageId, chatId);
        if (message == null) return;
        realm.beginTransaction();
        message.setFileName(fileName);
        realm.commitTransaction();
    }
}
