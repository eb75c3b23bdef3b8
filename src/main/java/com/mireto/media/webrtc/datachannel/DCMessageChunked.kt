package com.mireto.media.webrtc.datachannel

import kotlinx.serialization.Serializable

/**
 * One chunk of a data-channel message, sent as JSON. The chunks of message [id], joined in
 * [chunkIndex] order, give the whole message text.
 */
@Serializable
class DCMessageChunked(
    val id: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val chunk: String,
)
