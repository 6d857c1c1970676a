package app.transfer;

import android.content.Context;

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
        if (base == null) base = context.getFilesDir();
        return new File(base, context.getString(R.string.app_folder_name)).getPath();
    }

    /**
     * The folder that holds the chat backup, made if missing.
     */
    public static File getBackupFolder() {
        File folder = new File(getFilesFolder(), "Backup");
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
            case 2: case 4: kind = "Images"; break;
            case 5: case 6: kind = "Video"; break;
            case 9: case 10: kind = "Audio"; break;
            case 11: case 12: kind = "Voice"; break;
            case 13: case 14: kind = "Documents"; break;
            case 33: case 34: kind = "Stickers"; break;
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
            case 5: case 6: extension = "mp4"; break;
            case 9: case 10: extension = "mp3"; break;
            case 11: case 12: extension = "m4a"; break;
            case 33: case 34: extension = "webp"; break;
            default: extension = "jpg"; break;
        }
        return generateFileWithExtension(type, extension);
    }

    /**
     * A new file for a message of this type, named by the time, with the given extension (none
     * when it is null or empty).
     */
    public static File generateFileWithExtension(int type, String extension) {
        String name = "FILE-" + System.currentTimeMillis();
        if (extension != null && !extension.isEmpty()) name += "." + extension;
        return new File(typeFolder(type), name);
    }

    /**
     * A file with the given name in the folder of this type.
     */
    public static File generateFileWithName(int type, String name) {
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
        return new File(folder, statusId + (type == 2 ? ".mp4" : ".jpg"));
    }
}
