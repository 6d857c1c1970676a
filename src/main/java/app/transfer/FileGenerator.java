package app.transfer;

import android.content.Context;

import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class FileGenerator {

    // ----- folders (backup)

    /**
     * The app's own folder, named app_folder_name, in its external files dir (the internal one
     * when there is no external storage); the media folders are made under it.
     */
    public static String getFilesFolder() {
        Context context = MyApp.context();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (base == null) base = context.getFilesDir();
        return new File(base, context.getString(R.string.app_folder_name)).getPath();
    }

    /**
     * The folder that holds the chat backup, made if missing.
     */
    public static File getBackupFolder() {
        File folder = new File(getFilesFolder(), "Backup");
        // A folder that already exists is kept as it is.
        folder.mkdirs();
        return folder;
    }

    // ----- media files (chat)

    /**
     * The folder name of a message type's files (sent and received types share one), e.g.
     * "<app folder> Images" for 2 and 4; media-store copies go to a folder of the same name.
     */
    public static String getFolderName(int type) {
        String kind;
        switch (type) {
            case Message.TYPE_IMAGE: case Message.TYPE_RECEIVED_IMAGE: kind = "Images"; break;
            case Message.TYPE_VIDEO: case Message.TYPE_RECEIVED_VIDEO: kind = "Video"; break;
            case Message.TYPE_AUDIO: case Message.TYPE_RECEIVED_AUDIO: kind = "Audio"; break;
            case Message.TYPE_VOICE: case Message.TYPE_RECEIVED_VOICE: kind = "Voice"; break;
            case Message.TYPE_FILE: case Message.TYPE_RECEIVED_FILE: kind = "Documents"; break;
            case Message.TYPE_STICKER: case Message.TYPE_RECEIVED_STICKER: kind = "Stickers"; break;
            // Unlisted types, text included, share the Files folder.
            default: kind = "Files"; break;
        }
        return MyApp.context().getString(R.string.app_folder_name) + " " + kind;
    }

    private static File typeFolder(int type) {
        File folder = new File(getFilesFolder(), getFolderName(type));
        folder.mkdirs();
        return folder;
    }

    /**
     * A new file for a message of this type, named by the time, with the type's usual extension
     * (jpg, mp4, mp3, m4a, webp).
     */
    public static File generateFile(int type) {
        String extension;
        switch (type) {
            case Message.TYPE_VIDEO: case Message.TYPE_RECEIVED_VIDEO: extension = "mp4"; break;
            case Message.TYPE_AUDIO: case Message.TYPE_RECEIVED_AUDIO: extension = "mp3"; break;
            case Message.TYPE_VOICE: case Message.TYPE_RECEIVED_VOICE: extension = "m4a"; break;
            case Message.TYPE_STICKER: case Message.TYPE_RECEIVED_STICKER: extension = "webp"; break;
            // Image, document and every unlisted type get jpg.
            default: extension = "jpg"; break;
        }
        return generateFileWithExtension(type, extension);
    }

    /**
     * A new file for a message of this type, named by the time, with the given extension (none
     * when it is null or empty).
     */
    public static File generateFileWithExtension(int type, String extension) {
        // Names carry only the millisecond time. Two files of one type made in the same
        // millisecond get the same name.
        String name = "FILE-" + System.currentTimeMillis();
        if (extension != null && !extension.isEmpty()) name += "." + extension;
        return new File(typeFolder(type), name);
    }

    /**
     * A file with the given name in the folder of this type.
     */
    public static File generateFileWithName(int type, String name) {
        // The name is used as given. An existing file of that name is not checked for.
        return new File(typeFolder(type), name);
    }

    // ----- status files (status viewer)

    /**
     * The file a downloaded status is kept in: named by the status id, in the Statuses folder,
     * with the status type's extension (mp4 for a video status, 2; else jpg).
     */
    public static File generateStatusFile(String statusId, int type) {
        File folder = new File(getFilesFolder(), "Statuses");
        folder.mkdirs();
        // Named by status id, so fetching the same status again maps to the same file.
        return new File(folder, statusId + (type == 2 ? ".mp4" : ".jpg"));
    }
}
