package app.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Images and thumbnails of media messages and statuses. A thumbnail travels inside the message as
 * a JPEG data URL ("data:image/jpeg;base64,..."), which Glide loads and decodeImage reads.
 */
public class MediaUtils {
    /**
     * Longest side of a thumbnail, in pixels: 400x300 becomes 100x75.
     */
    private static final int THUMBNAIL_SIZE = 100;

    /**
     * Writes the image at [path] to [destination] as a JPEG.
     */
    public static void saveImage(String path, File destination) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IOException("not an image: " + path);
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(destination)) {
            // JPEG has no alpha channel, so any transparency in the source is lost. Saved images
            // use quality 80, thumbnails 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /**
     * The image at [path] as a JPEG thumbnail, scaled down to a small size when [scaleDown].
     */
    public static String generateImageThumbnail(String path, boolean scaleDown) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        // Without scaleDown the full-size image is encoded, so the data URL can be far larger than
        // a thumbnail.
        return scaleDown ? generateThumbnail(bitmap) : toDataUrl(bitmap);
    }

    /**
     * A frame of the video at [path]; null when none can be read.
     */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            // An unreadable or missing video yields null instead of an exception.
            return null;
        } finally {
            try {
                // Released in finally so the native retriever is freed on both paths. A failure
                // during release is swallowed so it cannot replace the returned frame.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The bitmap scaled to fit a small square, as a JPEG thumbnail; null for no bitmap.
     */
    public static String generateThumbnail(Bitmap bitmap) {
        if (bitmap == null) return null;
        return toDataUrl(scale(bitmap));
    }

    /**
     * A SHA-1 (hex) of the bitmap's thumbnail, telling thumbnails apart without comparing them.
     */
    public static String generateThumbnailHash(Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            // The hash is taken over the same scaled JPEG bytes that generateThumbnail encodes.
            // SHA-1 gives 20 bytes, which is 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(jpeg(scale(bitmap)));
            StringBuilder hex = new StringBuilder();
            // %02x keeps leading zeros and maps a negative byte to two digits: 0x0a gives "0a" and
            // -1 gives "ff".
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Capping the ratio at 1 means a small bitmap is never enlarged: 60x40 stays 60x40.
        float ratio = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(width, height));
        // The floor of 1 keeps thin images valid: 1000x2 scales by 0.1 to 100x0.2, which rounds to
        // 0, so the height becomes 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }

    private static String toDataUrl(Bitmap bitmap) {
        // NO_WRAP leaves out line breaks, which would otherwise sit inside the data URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg(bitmap), Base64.NO_WRAP);
    }

    // status viewer

    /** The Base64 JPEG thumbnail (bare or as a data URL) as a bitmap; null for none or an unreadable one. */
    public static Bitmap decodeImage(String thumbImg) {
        if (thumbImg == null) return null;
        try {
            // With no comma, indexOf returns -1 and the +1 makes it 0, so bare Base64 is decoded
            // whole. Invalid Base64 throws IllegalArgumentException. Bytes that are not an image
            // make decodeByteArray return null.
            byte[] bytes = Base64.decode(thumbImg.substring(thumbImg.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The small thumbnail scaled up to the screen's width, shown while the full picture loads; null for none. */
    public static Bitmap toPlaceholder(android.content.Context context, Bitmap thumb) {
        if (thumb == null) return null;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The thumbnail's aspect ratio is kept: a 100x75 thumbnail on a 1080-pixel-wide screen
        // becomes 1080x810. The Math.max guards avoid dividing by zero and requesting a zero-sized
        // bitmap.
        int height = Math.max(1, Math.round((float) width * thumb.getHeight() / Math.max(1, thumb.getWidth())));
        return Bitmap.createScaledBitmap(thumb, Math.max(1, width), height, true);
    }
}
