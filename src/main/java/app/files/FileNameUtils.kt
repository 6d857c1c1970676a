package app.files

/**
 * A file by its path (null when there is none), and whether it is enabled.
 */
class FileNameUtils(val path: String?, val enabled: Boolean)
