package app.transfer

import android.net.Uri

/**
 * Converts a list of [Uri]s to their string forms.
 */
object UriListConverter {

    /**
     * Exposed as a static method so Java callers need no INSTANCE reference.
     */
    @JvmStatic
    fun toStringList(uris: List<Uri>): List<String> =
        uris.map { it.toString() }
}
