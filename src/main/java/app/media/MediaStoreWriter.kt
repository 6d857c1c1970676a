/*
 * Copies a local file into shared storage through MediaStore, with one method per media kind and
 * the same insert-then-write steps in each. The kinds differ only in collection and base folder:
 * images and videos go under DCIM, audio under Music and other files under Downloads. Each sits in
 * a subfolder named by FileGenerator for the matching received message type. Callers get the new
 * item's content Uri, or null.
 */
package app.media

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import app.transfer.FileGenerator
import app.util.copyFileTo
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.utils.MyApp
import java.io.File

/**
 * Each save inserts a MediaStore row first and then streams the file's bytes into the Uri it
 * returns. A null result means the insert or the stream open gave null. The collections and
 * RELATIVE_PATH used here need API 29.
 */
@RequiresApi(29)
object MediaStoreWriter {

    fun saveImage(imageName: String, imageFile: File): Uri? {
        val imageCollection: Uri = MediaStore.Images.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )
        val imageInfo = ContentValues()
        imageInfo.put(
            MediaStore.Images.Media.DISPLAY_NAME,
            imageName
        )

        // RELATIVE_PATH is taken from the volume root, so DCIM plus the received-image folder name
        // places the item in DCIM/<that name>.
        imageInfo.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            "${Environment.DIRECTORY_DCIM}/${FileGenerator.getFolderName(Message.TYPE_RECEIVED_IMAGE)}"
        )

        val context = MyApp.context()

        val contentHolder: ContentResolver = context.contentResolver
        // A null from insert makes the let below yield null without opening any stream.
        val imageUri: Uri? = contentHolder.insert(imageCollection, imageInfo)
        return imageUri?.let {
            // use closes the stream even if the copy throws, and the exception then reaches the
            // caller; a null stream makes the whole expression null.
            contentHolder.openOutputStream(it)?.use { out ->
                out.copyFileTo(imageFile)
                // This is the last expression of the use block, so the Uri is returned only once
                // the copy has completed.
                imageUri
            }
        }
    }

    fun saveVideo(videoName: String, videoFile: File): Uri? {

        val videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val videoInfo = ContentValues()
        videoInfo.put(
            MediaStore.Video.Media.DISPLAY_NAME,
            videoName
        )
        // Videos share DCIM with images but go into the received-video folder.
        videoInfo.put(
            MediaStore.Video.Media.RELATIVE_PATH,
            "${Environment.DIRECTORY_DCIM}/${FileGenerator.getFolderName(Message.TYPE_RECEIVED_VIDEO)}"
        )
        val context = MyApp.context()
        val contentHolder: ContentResolver = context.contentResolver
        val videoUri: Uri? = contentHolder.insert(videoCollection, videoInfo)
        return videoUri?.let {
            contentHolder.openOutputStream(it)?.use { out ->
                out.copyFileTo(videoFile)
                videoUri
            }
        }
    }

    fun saveAudio(audioFileName: String, audioFile: File): Uri? {
        val audioCollection = MediaStore.Audio.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )

        val songValues = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, audioFileName)
            // Audio is placed under Music rather than DCIM.
            put(
                MediaStore.Audio.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_MUSIC}/${FileGenerator.getFolderName(Message.TYPE_RECEIVED_AUDIO)}"
            )
        }
        val context = MyApp.context()
        val contentHolder: ContentResolver = context.contentResolver
        val musicUri: Uri? = contentHolder.insert(audioCollection, songValues)


        return musicUri?.let {
            contentHolder.openOutputStream(it)?.use { out ->
                out.copyFileTo(audioFile)
                musicUri
            }
        }
    }

    fun saveDownload(fileName: String, file: File): Uri? {
        // The Downloads collection accepts files of any type, which is why documents go here and
        // not into a media collection.
        val docCollection = MediaStore.Downloads.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )

        val docValues = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            // The Audio constant names the same relative_path column that every MediaStore
            // collection shares, so it sets the folder of this Downloads row.
            put(
                MediaStore.Audio.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/${FileGenerator.getFolderName(Message.TYPE_RECEIVED_FILE)}"
            )
        }
        val context = MyApp.context()
        val contentHolder: ContentResolver = context.contentResolver
        val docUri: Uri? = contentHolder.insert(docCollection, docValues)


        return docUri?.let {
            contentHolder.openOutputStream(it)?.use { out ->
                out.copyFileTo(file)
                docUri
            }
        }
    }
}
