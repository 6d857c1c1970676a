package events

/**
 * A file transfer of the message [messageId] reached [progress] percent.
 */
class DownloadProgressEvent(val messageId: String, val progress: Int)
