package events

/**
 * The voice clip at list [position] of the chat [chatId] is ready to play; it lasts [duration] ms.
 */
class AudioLoadedEvent(val chatId: String, val position: Int, val duration: Int)
