/*
 * Names the three ways a Bolt can be sent.
 */
package com.mireto.media.webrtc.datachannel

internal enum class BoltSendType {
    REQUEST,
    RESPONSE,
    NOTIFY,
    ;

    override fun toString(): String = super.toString().uppercase()

    companion object {
        // Upper-cases the input first, so "notify" gives NOTIFY; an unknown name makes valueOf
        // throw IllegalArgumentException.
        fun fromString(value: String): BoltSendType = valueOf(value.uppercase())
    }
}
