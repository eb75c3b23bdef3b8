/*
 * Checks the handler name and the capabilities MediaDevice reports with the UnifiedPlan factory
 * built by Session. Send capabilities are compared codec by codec and extension by extension, and
 * receive capabilities must equal them in full.
 */
package com.mireto.media

import com.mireto.media.utils.RTCRtpMediaType
import com.mireto.media.utils.RtcpFeedback
import com.mireto.media.utils.RtpHeaderExtension
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonPrimitive

class MediaDeviceTest {
    @Test
    fun `device names its handler`() = runTest {
        assertEquals("UnifiedPlan", Session(this).device.handlerName)
    }

    @Test
    fun `capabilities come from a probe offer's first audio and video sections`() = runTest {
        val device = Session(this).device
        val send = device.getSendRtpCapabilities()

        val opus = send.codecs.first { it.codecMimeType == "audio/opus" }
        assertEquals(RTCRtpMediaType.AUDIO, opus.mimeType)
        assertEquals(listOf(111, 48000, 2), listOf(opus.preferredPayloadType, opus.clockRate, opus.channels))
        // Numeric fmtp values become number primitives, so minptime=10 gives JsonPrimitive(10),
        // while profile-level-id 42e01f below stays a string.
        assertEquals(mapOf("minptime" to JsonPrimitive(10), "useinbandfec" to JsonPrimitive(1)), opus.parameters)
        assertEquals(listOf(RtcpFeedback("transport-cc", null)), opus.rtcpFeedback)

        val h264 = send.codecs.first { it.codecMimeType == "video/H264" }
        assertEquals(JsonPrimitive("42e01f"), h264.parameters["profile-level-id"])
        assertEquals(JsonPrimitive(1), h264.parameters["packetization-mode"])
        assertEquals(RtcpFeedback("nack", "pli"), h264.rtcpFeedback.last())
        // Exactly these four codecs are expected, audio before video; PCMU at index 1 has no
        // channel count.
        assertEquals(listOf("audio/opus", "audio/PCMU", "video/VP8", "video/H264"), send.codecs.map { it.codecMimeType })
        assertEquals(null, send.codecs[1].channels)

        assertEquals(
            listOf(
                RtpHeaderExtension(RTCRtpMediaType.AUDIO, "urn:ietf:params:rtp-hdrext:ssrc-audio-level", 1),
                RtpHeaderExtension(RTCRtpMediaType.VIDEO, "urn:ietf:params:rtp-hdrext:toffset", 2),
                RtpHeaderExtension(RTCRtpMediaType.VIDEO, "urn:3gpp:video-orientation", 3),
            ),
            send.headerExtensions,
        )
        // Receive capabilities are expected to equal the send ones.
        assertEquals(send, device.getRecvRtpCapabilities())
    }
}
