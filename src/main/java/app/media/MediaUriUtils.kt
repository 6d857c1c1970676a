/*
 * Reads content Uris for callers, either copying their bytes into a File or decoding them into a
 * Bitmap.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.util.copyStreamTo
import com.devlomi.fireapp.utils.MyApp
import java.io.File

object MediaUriUtils {
    @JvmStatic
    fun copyUriToFile(uri: Uri, file: File) {
        val context = MyApp.context()
        // A null stream from the resolver ends in IllegalArgumentException.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            inputStream.copyStreamTo(file)
        } ?: throw IllegalArgumentException()
    }

    fun loadBitmap(context: Context, uri: Uri): Bitmap? {
        // Any exception from either decoder becomes a null result. ImageDecoder is used from API
        // 28, and older versions use the deprecated MediaStore call.
        return try {
            val bitmap = if (Build.VERSION.SDK_INT >= 28) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)

                return ImageDecoder.decodeBitmap(source)


            } else {
                @Suppress("DEPRECATION") MediaStore.Images.Media.getBitmap(
                    context.contentResolver, uri
                )


            }

            bitmap

        } catch (e: Exception) {
            null

        }

    }
}
