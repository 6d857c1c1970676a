/*
 * Builds new Status records for the signed-in user. Each public factory starts from newStatus,
 * which stamps a fresh id, the uid, the type and the current time in milliseconds. It then adds
 * its own fields: the file path and thumbnail, plus a duration for video.
 */
package app.transfer

import app.firebase.FireManager
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.utils.MyApp

/**
 * New statuses of the signed-in user. Status types: image 1, video 2, text 3.
 */
object StatusFactory {
    private const val IMAGE = 1
    private const val VIDEO = 2
    private const val TEXT = 3

    @JvmStatic
    fun createImageStatus(path: String): Status = newStatus(IMAGE).apply {
        localPath = path
        thumbImg = MediaUtils.generateImageThumbnail(path, true)
    }

    @JvmStatic
    fun createVideoStatus(path: String): Status = newStatus(VIDEO).apply {
        localPath = path
        thumbImg = MediaUtils.generateThumbnail(MediaUtils.getVideoFrame(path))
        duration = FilePathUtils.getVideoDuration(MyApp.context(), path).toLong()
    }

    @JvmStatic
    fun createTextStatus(textStatus: TextStatus): Status = newStatus(TEXT).also {
        // The text status takes the new status's id, so both records share one id.
        textStatus.statusId = it.statusId
        it.textStatus = textStatus
    }

    private fun newStatus(type: Int) = Status().apply {
        statusId = FireManager.generateId()
        userId = FireManager.uid
        this.type = type
        timestamp = System.currentTimeMillis()
    }
}
