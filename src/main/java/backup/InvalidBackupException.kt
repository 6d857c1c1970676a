package backup

/**
 * Thrown when a backup holds no user or was made by another account than the signed-in one.
 */
class InvalidBackupException : Exception("The backup was made by another account")
