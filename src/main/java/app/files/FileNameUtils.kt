package app.files

/**
 * A file on this device, by path (null when there is none).
 */
class FileNameUtils(val path: String?)
