package models

/**
 * Playback state of one voice or audio message: the time text, the position and length in
 * milliseconds (-1 while unknown), whether it plays, and the waveform of the last frame.
 */
class MessageState {
    var text: String? = null
    /**
     * -1 means unknown, so check progress and max before dividing one by the other.
     */
    var progress: Int = -1
    var max: Int = -1
    var isPlaying: Boolean = false
    var waveData: ByteArray? = null
}
