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
}
