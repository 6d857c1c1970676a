/*
 * Call kinds and the numbers stored for them.
 */
package calls

enum class CallType(val value: Int) {
    VOICE(1),
    VIDEO(2),
    CONFERENCE_VOICE(3),
    CONFERENCE_VIDEO(4);

    val isGroup: Boolean
        get() = this == CONFERENCE_VOICE || this == CONFERENCE_VIDEO

    /**
     * fromValue(4) gives CONFERENCE_VIDEO; an unknown 0 gives VOICE.
     */
    companion object {
        @JvmStatic
        fun fromValue(value: Int): CallType = values().firstOrNull { it.value == value } ?: VOICE
    }
}
