package com.mireto.media.webrtc.datachannel

import com.mireto.media.logger.IMediaClientLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Wraps a WebRTC data channel and assembles the chunked messages that arrive on it.
 */
class DataChannel(
    val channel: com.shepeliev.webrtckmp.DataChannel,
    private val logger: IMediaClientLogger,
) {
    private val pendingChunks = mutableMapOf<String, Array<String?>>()

    /**
     * Keeps [chunk] with the other chunks of its message; returns the whole message, parsed as
     * JSON, once its last chunk is in, and null before.
     */
    fun processMessage(chunk: DCMessageChunked): JsonElement? {
        val chunks = pendingChunks.getOrPut(chunk.id) { arrayOfNulls(chunk.totalChunks) }
        chunks[chunk.chunkIndex] = chunk.chunk
        if (chunks.any { it == null }) return null

        pendingChunks.remove(chunk.id)
        logger.traceLog("RtkMediaClient: DataChannel: message ${chunk.id} assembled from ${chunks.size} chunks on ${channel.label}")
        return Json.parseToJsonElement(chunks.joinToString(""))
    }
}
