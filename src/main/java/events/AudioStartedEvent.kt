package events

/**
 * The voice clip at list [position] of the chat [chatId] started playing on the audio stream
 * [streamType].
 */
class AudioStartedEvent(val chatId: String, val position: Int, val streamType: Int)
