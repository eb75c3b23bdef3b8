/*
 * Serializable message header carrying an id, a send type, a version that defaults to VERSION and
 * an optional timestamp.
 */
package com.mireto.media.webrtc.datachannel

import kotlinx.serialization.Serializable

@Serializable
internal data class Bolt(
    val id: String,
    val type: BoltSendType,
    val version: Double = VERSION,
    val timestamp: Long? = null,
) {
    companion object {
        const val VERSION = 1.0
    }
}
