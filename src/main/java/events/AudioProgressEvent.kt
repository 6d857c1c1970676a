package events

/**
 * The voice clip at list [position] of the chat [chatId] is at [progress] ms; [waveform] is the
 * last captured wave frame (null before the first one).
 */
class AudioProgressEvent(val chatId: String, val position: Int, val progress: Int, val waveform: ByteArray?)
