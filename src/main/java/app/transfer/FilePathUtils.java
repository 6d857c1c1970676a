package app.transfer;

import java.io.File;

public class FilePathUtils {
    /**
     * The last part of a path.
     */
    public static String getFileName(String path) {
        // This only splits the text and never touches the disk. A null path throws.
        return new File(path).getName();
    }

    // chat

    /**
     * Null or empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    // media

    /**
     * The extension after the last dot of the file name, without the dot; empty when there is
     * none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // For example, "a.tar.gz" gives "gz" and "notes." gives "". Dots in folder names do not
        // count.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The play time of the video at the path, in milliseconds; 0 when it cannot be read.
     */
    public static int getVideoDuration(android.content.Context context, String path) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is a decimal string of milliseconds. Any read or parse failure gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Release is guarded, so a failure there cannot replace the returned duration.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
