/*
 * Creates outgoing messages, copies their media into app-owned files and persists them. The
 * Builder collects a recipient, a type and the optional inputs that type needs. build() fills one
 * message through a switch on the type, resolves its encryption and attaches any quote. For a
 * broadcast it also saves one clone per member, then saves the message and creates its chat.
 * buildAll runs the same post-processing over contact messages made by createForwardMessages.
 * forwardMessage re-addresses a clone of an existing message under a caller-supplied id and gives
 * it its own file copy.
 */
package app.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.contacts.ContactGroup;
import app.crypto.EncryptionType;
import app.firebase.FireManager;
import app.media.MediaFileUtils;
import app.media.MediaUriUtils;
import app.types.MediaTypes;

import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.RealmItemGroup;
import com.devlomi.fireapp.model.realms.RealmLocation;
import com.devlomi.fireapp.model.realms.RealmMessage;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.placespicker.Place;
import com.devlomi.fireapp.utils.MyApp;
import com.google.android.gms.maps.model.LatLng;
import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageFactory {

    /**
     * Only recipient and messageType are required. The other inputs matter only to some types:
     * filePath to media, caption to text, place to location, fileName to audio and voice (as
     * duration text), context to video and forwardedItems to buildAll.
     */
    public static class Builder {
        private User recipient;
        private int messageType;
        private Context context;
        private String filePath;
        private String caption;
        private Place place;
        private Message quotedMessage;
        private String fileName;
        /**
         * When true, filePath is a real filesystem path even on scoped storage. For images it also
         * makes build delete the source file after copying it.
         */
        private boolean localFile;
        /**
         * Each entry is cast to MultiCheckExpandableGroup in createForwardMessages, so entries
         * must be that type. A null list fails at the loop in buildAll.
         */
        private List<ContactGroup> forwardedItems;

        public Builder(User recipient, int messageType) {
            this.recipient = recipient;
            this.messageType = messageType;
        }

        public Builder setForwardedItems(List<ContactGroup> forwardedItems) {
            this.forwardedItems = forwardedItems;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setLocalFile(boolean localFile) {
            this.localFile = localFile;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setPlace(Place place) {
            this.place = place;
            return this;
        }

        public Builder setQuotedMessage(Message quotedMessage) {
            this.quotedMessage = quotedMessage;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        /**
         * The file's extension, such as "gif", read from the MIME type for a URI or from the path
         * otherwise. The image case compares the result against "gif".
         */
        private String getExtension() {
            // On scoped storage a non-local filePath is a content URI string, so the extension
            // comes from its MIME type through the resolver rather than from the text of the path.
            if (VersionUtils.hasScopedStorage() && !localFile) {
                MediaFileUtils mediaFileUtils = MediaFileUtils.INSTANCE;
                Context applicationContext = MyApp.context();
                return mediaFileUtils.getExtensionFromMimeType(applicationContext, Uri.parse(filePath));
            }

            return FilePathUtils.getExtension(filePath);

        }

        /**
         * Checked before every getMembers or getMemberIds call, so a broadcast without a member
         * object or with an empty member list is never dereferenced.
         */
        private boolean hasBroadcastRecipients() {
            return recipient.isBroadcastBool()
                    && recipient.getBroadcast() != null
                    && !recipient.getBroadcast().getMembers().isEmpty();
        }

        /**
         * Any exception inside, such as a failed copy or a location message built without
         * setPlace, is swallowed and build returns null, so callers must null-check the result. A
         * message that returns normally has already been saved and has its chat created.
         */
        public Message build() {

            try {
                String toId = recipient.getUid();
                String currentUserId = FireManager.getUid();
                Message message = new Message();
                message.setMessageId(FireManager.generateId());
                message.setReceiverId(toId);
                // The chat id starts as the recipient uid. Broadcast clones below overwrite both
                // the chat id and the receiver id with each member's uid.
                message.setChatId(toId);
                message.setType(messageType);
                message.setTimestamp(String.valueOf(new Date().getTime()));
                message.setMessageStatus(Message.STATUS_PENDING);
                message.setFromId(currentUserId);

                // isMediaMessage reads the type set just above, so setType must precede this line.
                // Non-media messages start in state 0 and media messages in state 1.
                if (!message.isMediaMessage()) {
                    message.setDownloadUploadState(0);
                } else {
                    message.setDownloadUploadState(1);
                }

                if (recipient.isGroupBool()) {
                    message.setGroup(true);
                }

                switch (messageType) {
                    case Message.TYPE_IMAGE: {

                        // The target name comes from the generator for this type. In the URI
                        // branch it is renamed to .gif when the source is a gif.
                        File mediaFile = FileGenerator.generateFile(messageType);

                        String mediaPath = filePath;

                        String extension = getExtension();

                        // URI sources are copied byte for byte. The gif rename is followed by
                        // createNewFile, so the renamed target exists before the copy writes into
                        // it.
                        if (VersionUtils.hasScopedStorage() && !localFile) {

                            if (extension.equals("gif")) {
                                mediaFile = FileUtils.changeExtension(mediaFile, ".gif");
                                mediaFile.createNewFile();
                            }
                            MediaUriUtils.copyUriToFile(Uri.parse(mediaPath), mediaFile);
                        } else {
                            if (extension.equals("gif")) {
                                //copy the original gif file into our directory
                                FileUtils.copyFileFromPath(mediaPath, mediaFile);
                            } else {
                                // Non-gif images from a path are re-encoded through
                                // MediaUtils.saveImage instead of copied, so the stored file can
                                // differ from the source in bytes and size.
                                MediaUtils.saveImage(mediaPath, mediaFile);
                            }

                            if (localFile) {
                                //delete original file
                                FileUtils.deleteFile(mediaPath);
                            }
                        }

                        // Everything below reads the app-owned copy, not the source, because the
                        // source may already have been deleted above.
                        String localMedia = mediaFile.getPath();


                        String thumbnail = MediaUtils.generateImageThumbnail(localMedia, true);
                        message.setLocalPath(localMedia);
                        message.setThumbnail(thumbnail);
                        // length() returns a long. The int cast keeps sizes exact only up to
                        // Integer.MAX_VALUE bytes, and larger files wrap.
                        message.setMediaSize((int) mediaFile.length());
                        break;
                    }

                    case Message.TYPE_AUDIO: {

                        int mediaSize;
                        //just copy the file if it audio file
                        if (VersionUtils.hasScopedStorage()) {

                            // This branch does not check localFile: on scoped storage an audio
                            // filePath is always parsed as a URI.
                            Uri uri = Uri.parse(filePath);
                            MediaFileUtils mediaFileUtils = MediaFileUtils.INSTANCE;
                            Context applicationContext = MyApp.context();
                            String extension = mediaFileUtils.getExtensionFromMimeType(applicationContext, uri);
                            File mediaFile = FileGenerator.generateFileWithExtension(messageType, extension);
                            MediaUriUtils.copyUriToFile(uri, mediaFile);
                            mediaSize = (int) mediaFile.length();
                            message.setLocalPath(mediaFile.getPath());
                        } else {
                            File file = new File(filePath);

                            // The size is taken from the source before copying. The copy is a
                            // plain file copy, so both sizes agree.
                            mediaSize = (int) file.length();

                            String extension = FilePathUtils.getExtension(filePath);

                            File newFile = FileGenerator.generateFileWithExtension(messageType, extension);
                            FileUtils.copyFile(file, newFile);

                            message.setLocalPath(newFile.getPath());


                        }
                        message.setMediaSize(mediaSize);
                        // This fileName is the builder field set by setFileName: the duration
                        // text. The extension locals above are out of scope here.
                        message.setMediaDuration(MessageTypes.parseDuration(fileName));

                        break;
                    }

                    // A scoped non-local video is copied into a new app file. Otherwise the source
                    // file itself becomes the local path and is not copied.
                    case Message.TYPE_VIDEO: {

                        File file;

                        if (VersionUtils.hasScopedStorage() && !localFile) {
                            file = FileGenerator.generateFile(messageType);
                        } else {
                            file = new File(filePath);
                        }

                        String mediaPath = file.getPath();


                        // The copy must finish before the length and the frame are read below.
                        // Reading them first would give an empty file and no frame.
                        if (VersionUtils.hasScopedStorage() && !localFile) {
                            MediaUriUtils.copyUriToFile(Uri.parse(filePath), file);

                        }


                        int mediaSize = (int) file.length();

                        // One extracted frame feeds both the thumbnail and its hash, so the two
                        // always describe the same image.
                        Bitmap originalImg = MediaUtils.getVideoFrame(mediaPath);


                        String thumbnail = MediaUtils.generateThumbnail(originalImg);
                        String thumbnailHash = MediaUtils.generateThumbnailHash(originalImg);


                        message.setLocalPath(mediaPath);
                        message.setThumbnail(thumbnail);
                        message.setThumbnailHash(thumbnailHash);
                        message.setMediaSize(mediaSize);

                        // The duration lookup uses the builder's context, so video messages need
                        // setContext before build.
                        int videoDuration = FilePathUtils.getVideoDuration(context, mediaPath);

                        message.setMediaDuration(videoDuration);
                        message.setDownloadUploadState(1);

                        break;
                    }
                    case Message.TYPE_LOCATION:

                        // place must have been set. A null place throws here and build returns
                        // null. The place name becomes the preview content, and the location keeps
                        // coordinates, address and name.
                        String name = place.getName();
                        String address = place.getAddress();
                        LatLng latLng = place.getLatLng();

                        message.setContent(name);
                        message.setLocation(new RealmLocation(latLng.latitude, latLng.longitude, address, name));

                        break;

                    case Message.TYPE_TEXT:
                        message.setContent(caption);

                        break;

                    case Message.TYPE_VOICE:
                        // Voice notes keep the given path as-is with no copy, and fileName carries
                        // their duration text.
                        message.setLocalPath(filePath);
                        message.setMediaDuration(MessageTypes.parseDuration(fileName));
                        break;
                    case Message.TYPE_FILE: {

                        String filName;
                        File file;
                        String fileSourcePath;
                        // For a URI, the display name becomes the stored file's name, or an empty
                        // name when the resolver has none, and the content is copied into that
                        // file. For a path, the original file is referenced in place.
                        if (VersionUtils.hasScopedStorage() && !localFile) {
                            Uri uri = Uri.parse(filePath);

                            MediaFileUtils mediaFileUtils = MediaFileUtils.INSTANCE;

                            String name1 = mediaFileUtils.getDisplayName(uri);

                            filName = name1 != null ? name1 : "";

                            file = FileGenerator.generateFileWithName(messageType, filName);

                            MediaUriUtils.copyUriToFile(uri, file);

                            fileSourcePath = file.getPath();


                        } else {
                            file = new File(filePath);
                            filName = FilePathUtils.getFileName(filePath);


                            fileSourcePath = filePath;
                        }

                        message.setLocalPath(fileSourcePath);
                        message.setChatId(toId);
                        // For files, the name and the size in bytes are kept.
                        message.setFileName(filName);
                        message.setMediaSize((int) file.length());
                        break;

                    }
                    // Stickers always come from a path and are always copied. The size is measured
                    // on the source, which the plain copy preserves.
                    case Message.TYPE_STICKER: {
                        File stickerFile = new File(filePath);
                        File newSticker = FileGenerator.generateFile(messageType);
                        FileUtils.copyFile(stickerFile, newSticker);
                        message.setLocalPath(newSticker.getPath());
                        message.setMediaSize((int) stickerFile.length());
                        break;
                    }
                }

                //Resolve which encryption type is used for this message
                message.setEncryptionType(EncryptionType.INSTANCE.resolveEncryptionType(message));


                if (quotedMessage != null) {
                    message.setReplyMessage(RealmMessage.fromMessage(quotedMessage));

                }
                // The original keeps the broadcast uid as its receiver but is flagged as a
                // broadcast and lists the member ids. Each member then gets its own clone, saved
                // with its own chat. The original is saved after the loop.
                if (recipient.isBroadcastBool()) {
                    if (hasBroadcastRecipients()) {
                        message.setBroadcastItems(recipient.getBroadcast().getMemberIds());

                    }
                    message.setBroadcast(true);

                    // An empty list when there are no members, so the loop is skipped. The
                    // original is still marked broadcast and saved.
                    List<User> users = hasBroadcastRecipients() ? recipient.getBroadcast().getMembers() : new ArrayList<>();


                    for (User user : users) {
                        Message m = message.cloneMessage();
                        m.setChatId(user.getUid());
                        m.setReceiverId(user.getUid());
                        // The sender is set on each clone from the original explicitly rather than
                        // relying on the clone.
                        m.setFromId(message.getFromId());

                        MessageDatabase.getInstance().saveObject(m);
                        MessageDatabase.getInstance().createChatWithUser(m, user);
                    }

                }

                MessageDatabase.getInstance().saveObject(message);
                MessageDatabase.getInstance().createChatWithUser(message, recipient);

                return message;
            } catch (Exception e) {

                return null;
            }
        }

        /**
         * Builds one contact message per forwarded group, then applies the same quote, encryption,
         * broadcast fan-out and saving as build. Unlike build, it has no catch, so failures
         * propagate to the caller.
         */
        public List<Message> buildAll() {
            List<Message> messages = MessageFactory.createForwardMessages(forwardedItems, recipient);
            for (Message message : messages) {

                if (quotedMessage != null) {
                    message.setReplyMessage(RealmMessage.fromMessage(quotedMessage));

                }
                //Resolve which encryption type is used for this message
                message.setEncryptionType(EncryptionType.INSTANCE.resolveEncryptionType(message));


                if (recipient.isBroadcastBool()) {
                    if (hasBroadcastRecipients()) {
                        message.setBroadcastItems(recipient.getBroadcast().getMemberIds());

                    }
                    message.setBroadcast(true);

                    List<User> users = hasBroadcastRecipients() ? recipient.getBroadcast().getMembers() : new ArrayList<>();


                    for (User user : users) {
                        Message m = message.cloneMessage();
                        m.setChatId(user.getUid());
                        m.setReceiverId(user.getUid());
                        m.setFromId(message.getFromId());

                        MessageDatabase.getInstance().saveObject(m);
                        MessageDatabase.getInstance().createChatWithUser(m, user);
                    }

                }

                MessageDatabase.getInstance().saveObject(message);
                MessageDatabase.getInstance().createChatWithUser(message, recipient);

            }

            return messages;
        }
    }

    /**
     * Each group becomes an unsaved contact message: its title is the content and the label, and
     * its items are the number list joined by PhoneNumberCodec. Saving is left to buildAll.
     */
    private static List<Message> createForwardMessages(List<ContactGroup> forwardMessages, User recipient) {

        List<Message> messages = new ArrayList<>();

        String toId = recipient.getUid();
        for (ContactGroup forwardItem : forwardMessages) {
            // This cast throws ClassCastException for any ContactGroup that is not a
            // MultiCheckExpandableGroup.
            ExpandableGroup contactSectionGroup = (MultiCheckExpandableGroup) forwardItem;

            String currentUserId = FireManager.getUid();

            Message message = new Message();
            message.setMessageId(FireManager.generateId());
            message.setContent(contactSectionGroup.getTitle());
            message.setReceiverId(toId);
            message.setChatId(toId);
            message.setType(Message.TYPE_CONTACT);
            message.setTimestamp(String.valueOf(new Date().getTime()));
            message.setMessageStatus(Message.STATUS_PENDING);
            message.setFromId(currentUserId);

            if (recipient.isGroupBool()) {
                message.setGroup(true);
            }

            ArrayList phoneNumbers = (ArrayList) contactSectionGroup.getItems();
            String phoneString = PhoneNumberCodec.INSTANCE.joinNumbers(phoneNumbers);
            message.setSender(new RealmItemGroup(contactSectionGroup.getTitle(), phoneNumbers, phoneString));
            messages.add(message);

        }

        return messages;

    }

    /**
     * The clone takes the current user as sender, the current time, the forwarded flag, the
     * caller's messageId, the recipient's uid as receiver and chat, and pending status. Its type
     * is passed through MediaTypes.toOutgoingType.
     */
    public static Message forwardMessage(Message message, User recipient, String messageId) {

        Message forwardMessage = message.cloneForForward();

        String currentUserId = FireManager.getUid();


        forwardMessage.setFromId(currentUserId);
        forwardMessage.setTimestamp(String.valueOf(new Date().getTime()));
        forwardMessage.setForwarded(true);

        forwardMessage.setMessageId(messageId);
        forwardMessage.setReceiverId(recipient.getUid());
        forwardMessage.setChatId(recipient.getUid());

        int resolvedType = MediaTypes.toOutgoingType(forwardMessage.getType());

        forwardMessage.setType(resolvedType);
        forwardMessage.setMessageStatus(Message.STATUS_PENDING);


        forwardMessage.setGroup(recipient.isGroupBool());
        forwardMessage.setBroadcast(recipient.isBroadcastBool());

        // Starts empty, so a non-broadcast forward replaces whatever member list was on the source
        // with an empty one.
        List<String> broadcastList = new ArrayList<>();

        if (recipient.isBroadcastBool()) {
            // The recipient is reloaded by uid to read its member list. If the stored user or its
            // broadcast is missing, the broadcast items are left as the clone carried them.
            User currentUser = MessageDatabase.getInstance().getUser(recipient.getUid());

            if (currentUser != null && currentUser.getBroadcast() != null) {
                broadcastList = currentUser.getBroadcast().getMemberIds();
                forwardMessage.setBroadcastItems(broadcastList);

            }

        } else {
            forwardMessage.setBroadcastItems(broadcastList);

        }


        //Resolve Encryption Type for this message again !
        forwardMessage.setEncryptionType(EncryptionType.INSTANCE.resolveEncryptionType(forwardMessage));


        // Copies the file so the forward owns its own file. On IOException the trace is printed,
        // the local path still points at the source file, and the message is saved anyway.
        if (forwardMessage.getLocalPath() != null) {
            // The new file is named for the already-resolved type, not the source type.
            File newFile = FileGenerator.generateFile(forwardMessage.getType());

            try {
                FileUtils.copyFileFromPath(forwardMessage.getLocalPath(), newFile);
                forwardMessage.setLocalPath(newFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        MessageDatabase.getInstance().saveObject(forwardMessage);
        MessageDatabase.getInstance().createChatWithUser(forwardMessage, recipient);

        return forwardMessage;
    }

}
