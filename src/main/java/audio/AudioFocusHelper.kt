package audio

import android.content.Context
import android.content.ServiceConnection
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.widget.ImageView

/**
 * Audio focus for calls, unbinding from the calling service, and the play button of voice rows.
 */
object AudioFocusHelper {

    /** Asks for audio focus on [streamType]; the request to abandon it later (null before API 26). */
    fun requestAudioFocus(
        audioManager: AudioManager,
        listener: AudioManager.OnAudioFocusChangeListener,
        streamType: Int,
        focusGain: Int
    ): AudioFocusRequest? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, focus is requested through a request object, and that same object
            // must be passed back to abandon it.
            val request = AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(
                    AudioAttributes.Builder().setLegacyStreamType(streamType).build()
                )
                .setOnAudioFocusChangeListener(listener)
                .build()
            audioManager.requestAudioFocus(request)
            return request
        }
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(listener, streamType, focusGain)
        return null
    }

    fun abandonAudioFocus(audioManager: AudioManager, listener: AudioManager.OnAudioFocusChangeListener, request: AudioFocusRequest?) {
        // A null request, as returned before API 26, falls back to abandoning by listener,
        // matching how focus was requested.
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(listener)
        }
    }

    /** Unbinds [connection]; one that is no longer bound is ignored. */
    fun unbindService(context: Context, connection: ServiceConnection) {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound.
            // Catching it makes repeated unbinds harmless.
            context.unbindService(connection)
        } catch (e: IllegalArgumentException) {
            // not bound
        }
    }

    /**
     * A voice or audio row's play button works only once the file is on the device:
     * [notTransferred] disables it, and with [dim] it is also faded.
     */
    fun setPlayPauseState(button: ImageView, notTransferred: Boolean, dim: Boolean) {
        button.isEnabled = !notTransferred
        // The button is faded only when it is both disabled and dim is set. The enabled state
        // depends on notTransferred alone.
        button.alpha = if (notTransferred && dim) 0.4f else 1f
    }
}
