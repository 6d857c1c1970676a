package app.transfer;

import java.io.File;

public class StringUtils {
    /**
     * Deletes the file at the path, if there is one.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
