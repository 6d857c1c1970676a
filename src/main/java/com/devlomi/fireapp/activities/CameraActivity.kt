package com.devlomi.fireapp.activities

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.media.MediaUriUtils
import app.transfer.FileGenerator
import com.devlomi.fireapp.model.realms.Message
import com.two3four.R
import java.io.File
import java.io.FileOutputStream

/**
 * Takes a photo or records a video with the device's camera app and returns the file it was copied
 * to: result RESULT_PHOTO or RESULT_VIDEO with the path in EXTRA_PATH_RESULT, RESULT_ERROR when no
 * camera app answers or the capture cannot be read. A cancelled capture leaves the choice open.
 */
class CameraActivity : AppCompatActivity() {
    /** Where the camera app was asked to write the photo (a media-store item), if anywhere. */
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // The activity can be recreated while the camera app is in front. Without this restore,
        // the photo item and its picture would be lost.
        photoUri = savedInstanceState?.getParcelable(STATE_PHOTO_URI)
        findViewById<Button>(R.id.btn_take_photo).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.btn_record_video).setOnClickListener { recordVideo() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_PHOTO_URI, photoUri)
    }

    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoUri = try {
            // If the insert throws or returns null, no EXTRA_OUTPUT is set and savePhoto falls
            // back to the small picture in "data".
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } catch (e: Exception) {
            null
        }
        // Without a media-store item the camera app returns only a small picture in "data".
        photoUri?.let { intent.putExtra(MediaStore.EXTRA_OUTPUT, it) }
        launch(intent, REQUEST_PHOTO)
    }

    private fun recordVideo() {
        launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO)
    }

    private fun launch(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // No app handles the intent, so the error is reported at once instead of waiting for a
            // result.
            setResult(RESULT_ERROR)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture only removes the unused media-store item. The screen stays
        // open so the user can choose again.
        if (resultCode != RESULT_OK) {
            deletePhotoItem()
            return
        }
        val path = try {
            when (requestCode) {
                REQUEST_PHOTO -> savePhoto(data)
                // The video comes back as a URI in the result's data. With none, path stays null
                // and the result is RESULT_ERROR.
                REQUEST_VIDEO -> data?.data?.let { copy(it, FileGenerator.generateFile(Message.TYPE_VIDEO)) }
                else -> return
            }
        } catch (e: Exception) {
            null
        }
        // The media-store item is only where the camera wrote the photo. It is removed after the
        // copy, whether or not the copy worked.
        deletePhotoItem()
        if (path == null) {
            setResult(RESULT_ERROR)
        } else {
            val code = if (requestCode == REQUEST_PHOTO) RESULT_PHOTO else RESULT_VIDEO
            setResult(code, Intent().putExtra(EXTRA_PATH_RESULT, path))
        }
        finish()
    }

    private fun savePhoto(data: Intent?): String? {
        val file = FileGenerator.generateFile(Message.TYPE_IMAGE)
        // A camera app that ignored the media-store item may still have returned a small picture.
        val copied = photoUri?.let {
            try {
                copy(it, file)
            } catch (e: Exception) {
                null
            }
        }
        if (copied != null) return copied
        val thumbnail = data?.extras?.get("data") as? Bitmap ?: return null
        FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    private fun copy(uri: Uri, file: File): String? {
        MediaUriUtils.copyUriToFile(uri, file)
        // An empty file counts as a failed copy, so savePhoto can still try the thumbnail.
        return if (file.length() > 0) file.path else null
    }

    private fun deletePhotoItem() {
        photoUri?.let {
            try {
                contentResolver.delete(it, null, null)
            } catch (e: Exception) {
            }
        }
        // Cleared so a second delete, or the next capture, never touches the old item.
        photoUri = null
    }

    companion object {
        const val RESULT_PHOTO = 101
        const val RESULT_VIDEO = 102
        const val RESULT_ERROR = 103
        const val EXTRA_PATH_RESULT = "path_result"
        private const val REQUEST_PHOTO = 1
        private const val REQUEST_VIDEO = 2
        private const val STATE_PHOTO_URI = "photo_uri"
    }
}
