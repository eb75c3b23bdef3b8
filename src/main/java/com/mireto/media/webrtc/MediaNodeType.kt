/*
 * Maps integer codes to media node kinds.
 */
package com.mireto.media.webrtc

internal enum class MediaNodeType(val value: Int) {
    HIVE(1),
    ROOM_NODE(2),
    CF(3);

    companion object {
        /**
         * Throws NoSuchElementException for any unknown code.
         */
        fun fromInt(value: Int) = MediaNodeType.entries.first { it.value == value }
    }
}
