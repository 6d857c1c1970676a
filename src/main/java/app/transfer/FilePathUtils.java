package app.transfer;

import java.io.File;

public class FilePathUtils {
    /**
     * The last part of a path.
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    // chat

    /**
     * Null or empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
