/*
 * Turns URIs chosen by the user into local file paths and reads media metadata through the content
 * resolver. getPath handles three kinds of URI. For storage, media and downloads documents it
 * parses the document id. For plain content URIs it queries the _data column, or copies the stream
 * into the cache directory for one provider. For file URIs it returns the path. Any exception
 * yields null. The two metadata helpers read the first row of a query and fall back to -1 or empty
 * fields when that fails.
 */
package app.transfer;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MediaPathResolver {

    /**
     * DURATION is in milliseconds. A null cursor or an empty result throws inside the try, so the
     * method returns -1.
     */
    public static int getVideoDuration(Context ctx, Uri vid) {
        int duration = -1;
        String projection[] = {MediaStore.Video.Media.DURATION};

        Cursor cursor = ctx.getContentResolver().query(vid, projection, null, null, null);

        try {
            cursor.moveToFirst();
            duration = cursor.getInt(0);

        } catch (Exception e) {
            duration = -1;
        } finally {
            if (cursor != null) cursor.close();
        }
        return duration;
    }

    /**
     * Returns {file path, formatted duration}. On any failure the array is still returned, with
     * null entries.
     */
    public static String[] getAudioInfo(Context ctx, Uri audio) {
        String[] projection = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION};

        String[] fields = new String[2];


        Cursor cursor = ctx.getContentResolver().query(audio, projection, null, null, null);


        try {

            cursor.moveToFirst();


            String filePath = cursor.getString(0);
            int duration = cursor.getInt(1);


            String convertedTime = MessageTypes.
                    formatDuration(duration);

            fields[0] = filePath;
            fields[1] = convertedTime;

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }


        return fields;
    }

    /**
     * Reads the _data column of the first matching row, or returns null when there is no row. The
     * cursor is closed in every case, and exceptions propagate to getPath's catch.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;
        Cursor cursor = null;
        try {
            String column = MediaStore.Files.FileColumns.DATA;
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    public static String getPath(final Context context, final Uri uri) {
        try {
            return getDocumentPath(context, uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("NewApi")
    private static String getDocumentPath(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form type:rest. For example, primary:Download/a.pdf
                // becomes the external storage directory plus /Download/a.pdf, and other volumes
                // fall through to null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // MediaProvider
            else if (isMediaDocumentUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri mediaUri = null;
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // split[1] is the row id inside the chosen media table, and it is matched against
                // _id.
                return queryDataColumn(context, mediaUri, "_id=?", new String[]{split[1]});
            } else if (isDownloadsUri(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is parsed as a number and appended to the public
                // downloads URI. A non-numeric id throws, and getPath then returns null.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataColumn(context, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Return the remote address
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            // Content from this provider is copied into the cache, so the path returned is a new
            // local file rather than the provider's own.
            if (isWhatsAppUri(uri))
                return copyToCache(context, uri);
            else
                return queryDataColumn(context, uri, null, null);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    //If This method returns null then file couldn't be found or could not be created
    private static String copyToCache(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A random UUID name keeps each copy distinct, and nothing in this class deletes the file.
        File file = new File(context.getCacheDir(), UUID.randomUUID().toString());

        //copy the File to Cache Dir
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            int read;
            byte[] buffers = new byte[4096];

            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);

            }
            outputStream.flush();
            // The path is returned only after the whole stream has been copied and flushed. An
            // IOException falls through to null.
            return file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocumentUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isWhatsAppUri(Uri uri) {
        return "com.whatsapp.provider.media".equals(uri.getAuthority());
    }
}
