/*
 * Reads metadata of a content Uri: its MIME type from the content resolver, its display name and
 * size from a resolver query that takes the first row, and an extension from either the display
 * name or the MIME type through MimeTypeMap.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.transfer.FilePathUtils
import com.devlomi.fireapp.utils.MyApp

object MediaFileUtils {

    fun getExtension(uri: Uri): String? {
        val displayName = getDisplayName(uri)
        return displayName?.let { FilePathUtils.getExtension(it) }
    }

    fun getExtensionFromMimeType(context: Context, uri: Uri): String? {
        val mimeType = getMimeType(context, uri)
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }

    fun getMimeType(context: Context, uri: Uri): String? {
        return context.contentResolver.getType(uri)
    }

    /**
     * Null when the resolver reports no type; "image/png" gives true and "video/mp4" gives false.
     */
    fun isImage(context: Context, uri: Uri): Boolean? {
        return getMimeType(context, uri)?.startsWith("image/")
    }

    fun getDisplayName(fileUri: Uri): String? {
        val returnCursor = MyApp.context().contentResolver.query(fileUri, null, null, null, null)
        val nameIndex = returnCursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (returnCursor != null) {
            returnCursor.moveToFirst()

        }
        // use closes the cursor; with a null cursor nameIndex is also null, so the result is null.
        return returnCursor.use { nameIndex?.let { returnCursor?.getString(it) } }

    }

    fun getFileSize(fileUri: Uri): Long {
        val returnCursor = MyApp.context().contentResolver.query(fileUri, null, null, null, null)
        val sizeIndex = returnCursor?.getColumnIndex(OpenableColumns.SIZE)
        if (returnCursor != null) {
            returnCursor.moveToFirst()

        }
        // With a null cursor sizeIndex is null, so the size falls back to 0L.
        return returnCursor.use { sizeIndex?.let { returnCursor!!.getLong(it) } ?: 0L }

    }

}
