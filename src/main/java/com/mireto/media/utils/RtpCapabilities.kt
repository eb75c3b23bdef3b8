/*
 * Plain data types for the RTP capabilities a device reports: each codec's media kind, payload
 * type, clock rate, channels, fmtp parameters and RTCP feedback, and header extensions with their
 * ids, gathered by RtpCapabilities.
 */
package com.mireto.media.utils

import kotlinx.serialization.json.JsonPrimitive

/**
 * value holds the lowercase kind string, as in an SDP m-line.
 */
enum class RTCRtpMediaType(val value: String) {
    AUDIO("audio"),
    VIDEO("video"),
}

data class RtcpFeedback(val type: String, val parameter: String?)

data class LocalRtpCodecParameters(
    val mimeType: RTCRtpMediaType,
    val codecMimeType: String,
    val preferredPayloadType: Int?,
    val clockRate: Int?,
    val channels: Int?,
    val parameters: MutableMap<String, JsonPrimitive>,
    val rtcpFeedback: MutableList<RtcpFeedback>,
)

data class RtpHeaderExtension(val mimeType: RTCRtpMediaType, val uri: String, val id: Int)

/**
 * Codecs and header extensions that a device can send or receive.
 */
data class RtpCapabilities(
    val codecs: MutableList<LocalRtpCodecParameters>,
    val headerExtensions: MutableList<RtpHeaderExtension>,
)
