package app.transfer;

import java.io.File;

public class FilePathUtils {
    /**
     * The last part of a path.
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }
}
