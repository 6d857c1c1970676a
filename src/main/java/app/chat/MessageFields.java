/*
 * Holds only string constants: code that reads or writes message fields uses these as keys, so
 * changing a value here renames that field everywhere it is used.
 */
package app.chat;

/**
 * Message field names, the same in the local store and in the database.
 */
public class MessageFields {
    public static final String MESSAGE_ID = "messageId";
    public static final String CHAT_ID = "chatId";
    public static final String TIMESTAMP = "timestamp";
    public static final String LAST_MESSAGE_TIMESTAMP = "lastMessageTimestamp";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String FROM_ID = "fromId";
    public static final String MESSAGE_STATUS = "messageStatus";
    public static final String DOWNLOAD_UPLOAD_STATE = "downloadUploadState";
    public static final String IS_HANDLED = "isHandled";
}
