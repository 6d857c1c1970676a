package app.media

import android.net.Uri
import android.os.Build
import com.devlomi.fireapp.model.realms.Message
import java.io.File

object MediaStoreHelper {

    /**
     * The type codes 4, 6, 10 and 14 match the folder codes MediaStoreWriter passes to
     * FileGenerator. message.localPath is the source file, and other types return null without
     * touching MediaStore, as does every type below API 29 (MediaStoreWriter needs it).
     */
    fun saveMessageMedia(message: Message, fileName: String): Uri? {
        if (Build.VERSION.SDK_INT < 29) return null

        when (message.type) {
            // image
            Message.TYPE_RECEIVED_IMAGE -> {
                val tempImageFile = File(message.localPath)


                return MediaStoreWriter.saveImage(fileName, tempImageFile)
            }

            // video
            Message.TYPE_RECEIVED_VIDEO -> {
                val videoTempFile = File(message.localPath)

                return MediaStoreWriter.saveVideo(fileName, videoTempFile)
            }

            // audio
            Message.TYPE_RECEIVED_AUDIO -> {

                val audioTempFile = File(message.localPath)

                return MediaStoreWriter.saveAudio(fileName, audioTempFile)

            }

            // file / document
            Message.TYPE_RECEIVED_FILE -> {

                val docTempFile = File(message.localPath)

                return MediaStoreWriter.saveDownload(fileName, docTempFile)

            }

            //don't save other media types in MediaStore
            else -> {
                return null
            }

        }
    }


}
