package model

/**
 * The transfer progress (percent) of the message [messageId] in the chat [receiverId].
 */
class ProgressInfo(val progress: Int, val receiverId: String, val messageId: String)
