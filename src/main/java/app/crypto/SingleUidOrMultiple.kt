/*
 * Carries encryption recipients: one receiver uid and optional broadcast uids.
 */
package app.crypto

data class SingleUidOrMultiple(val uid: String?, val uids: List<String>?)
