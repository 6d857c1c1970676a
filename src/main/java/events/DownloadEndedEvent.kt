package events

/**
 * The file transfer of the message [messageId] ended (posted when it finishes, fails or is
 * cancelled).
 */
class DownloadEndedEvent(val messageId: String)
