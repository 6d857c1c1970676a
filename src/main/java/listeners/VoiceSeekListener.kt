package listeners

import com.devlomi.fireapp.model.realms.Message

/**
 * A voice or audio row's seek bar was dragged by the user to [progress] of [max] (milliseconds).
 */
interface VoiceSeekListener {
    fun onSeek(message: Message, progress: Int, max: Int)
}
