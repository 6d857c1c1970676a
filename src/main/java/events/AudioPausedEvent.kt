package events

/**
 * The voice clip at list [position] of the chat [chatId] stopped before its end.
 */
class AudioPausedEvent(val chatId: String?, val position: Int)
