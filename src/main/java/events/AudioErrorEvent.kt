package events

/**
 * The voice clip at list [position] of the chat [chatId] could not be played.
 */
class AudioErrorEvent(val chatId: String, val position: Int)
