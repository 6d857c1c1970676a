package events

/**
 * The voice clip at list [position] of the chat [chatId] played to its end ([duration] ms).
 */
class AudioCompletedEvent(val chatId: String, val position: Int, val duration: Int)
