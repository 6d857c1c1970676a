package app.transfer

import com.devlomi.fireapp.model.realms.Status

/**
 * Maps a status' type value to the message type that [MessagePreview] expects before
 * looking up its display text.
 */
object StatusTypeMapper {

    /**
     * Uses the mapped code, not the raw type.
     */
    fun getStatusText(status: Status): String =
        MessagePreview.getTypeLabel(mapType(status.type))

    fun getStatusTextResource(statusCode: Int): Int =
        MessagePreview.getIconForType(mapType(statusCode))

    /**
     * Type 1 becomes 2, type 2 becomes 5; every other value, including 0, maps to 1.
     */
    fun mapType(type: Int): Int = when (type) {
        1 -> 2
        2 -> 5
        else -> 1
    }
}
