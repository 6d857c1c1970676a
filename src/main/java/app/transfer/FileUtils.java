package app.transfer;

import java.io.File;

public class FileUtils {
    /**
     * Deletes the file at the path, if there is one.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            // File.delete returns false rather than throwing, and the result is ignored, so a path
            // with no file behind it is not an error.
            new File(path).delete();
        }
    }

    // media

    /**
     * The same file with its extension replaced by [extension] (given with its dot, e.g. ".gif").
     */
    public static File changeExtension(File file, String extension) {
        String name = file.getName();
        // lastIndexOf replaces only the last extension: "a.tar.gz" with ".gif" gives "a.tar.gif".
        // A name with no dot keeps its whole name and gets the extension appended.
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        return new File(file.getParentFile(), base + extension);
    }

    public static void copyFileFromPath(String path, File destination) throws java.io.IOException {
        copyFile(new File(path), destination);
    }

    public static void copyFile(File source, File destination) throws java.io.IOException {
        // REPLACE_EXISTING overwrites an existing destination instead of failing with
        // FileAlreadyExistsException.
        java.nio.file.Files.copy(source.toPath(), destination.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // media: playable sources and shown files

    /** A file on this device at [path]. */
    public static boolean isValidPath(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * A source the media player can open: an existing file, or a URI with a scheme (http, content).
     */
    public static boolean isValidSource(String source) {
        // A bare name such as "clip.mp4" has no scheme, so it passes only if it exists as a file.
        // A string with a scheme passes even when nothing is behind it.
        return isValidPath(source) || (source != null && android.net.Uri.parse(source).getScheme() != null);
    }

    // status viewer

    /** Whether the file at [path] is a video, by its extension's MIME type. */
    public static boolean isVideo(String path) {
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(path);
        // The extension is lowercased because MimeTypeMap keys are lowercase, so "CLIP.MP4" still
        // resolves to a video type.
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        return mime != null && mime.startsWith("video");
    }
}
