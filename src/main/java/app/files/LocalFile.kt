package app.files

/**
 * A file on this device by its path (null when there is none), and whether it is enabled.
 */
class LocalFile(val path: String?, val enabled: Boolean = true)
