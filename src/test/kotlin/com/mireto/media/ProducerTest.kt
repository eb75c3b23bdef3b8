/*
 * Tests for producing on a sending transport. They cover the offer carried by the Produce event
 * and the producer tied to its transceiver. They also cover refusals, pause and resume with
 * zeroRtpOnPause, track replacement, spatial layers and encoding parameters, stats, and close.
 * Each test looks up the handler's transceiver in mapMidTransceiver by the producer's localId to
 * see what the sender really holds.
 */
package com.mireto.media

import com.mireto.media.sdp.SdpRtcpfb
import com.mireto.media.sdp.SdpSession
import com.mireto.media.webrtc.SfuMediaEvents
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.SessionDescription
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ProducerTest {
    @Test
    fun `produce sends with the codec options and returns the producer of its transceiver`() = runTest {
        val send = Session(this).transport(sending = true)
        // The recorder is in place before produce so that the Produce, NewProducer and
        // E2EEProducerActive events are caught.
        val events = record(send.observer)
        val track = MediaStreamTrack(MediaStreamTrackKind.Audio)

        val producer = send.produce(producerOptions(track, codecOptions = listOf(CodecOptions("opus", null)), appData = mapOf("e2ee" to true)))
        runCurrent()

        val request = events.filterIsInstance<SfuMediaEvents.Produce>().single().map
        // The Produce event's map carries the offer under "offer", and the audio section is picked
        // out by its m-line type.
        val audio = SdpSession((request["offer"] as SessionDescription).sdp).media.single { it.mline!!.type == "audio" }
        assertEquals(listOf("opus"), audio.rtp.map { it.codec })
        assertEquals("111", audio.mline!!.fmt)
        // With the opus codec option, the audio m-line lists only payload 111, and its fmtp line
        // has usedtx=1 added after the device's minptime and useinbandfec.
        assertEquals("minptime=10;useinbandfec=1;usedtx=1", audio.fmtp.single().config)
        assertTrue(SdpRtcpfb("111", "nack", null) in audio.rtcpFb)
        assertSame(track, send.handler.mapMidTransceiver.getValue(producer.localId).sender.track)
        assertSame(producer, events.filterIsInstance<SfuMediaEvents.NewProducer>().single().producer)
        assertEquals(producer.id, events.filterIsInstance<SfuMediaEvents.E2EEProducerActive>().single().producerId)
    }

    @Test
    fun `produce refuses a missing track, a receiving transport and an ended track`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val ended = MediaStreamTrack(MediaStreamTrackKind.Audio).apply { stop() }

        // A null track fails with exactly the message "TypeError: Missing Track", and only the
        // base Exception type is checked.
        assertEquals("TypeError: Missing Track", assertFailsWith<Exception> { send.produce(producerOptions(track = null)) }.message)
        // A receiving transport refuses produce with UnsupportedOperationException, and an ended
        // track is refused with IllegalStateException.
        assertFailsWith<UnsupportedOperationException> { session.transport(sending = false).produce(producerOptions()) }
        assertFailsWith<IllegalStateException> { send.produce(producerOptions(ended)) }
    }

    @Test
    fun `producer pauses, resumes, replaces its track and sets its encodings`() = runTest {
        val send = Session(this).transport(sending = true)
        val encodings = List(3) { RtpEncodingParameters() }
        // Three encodings give the video producer spatial layers 0 to 2, and zeroRtpOnPause is
        // set.
        val cam = send.produce(producerOptions(MediaStreamTrack(MediaStreamTrackKind.Video), encodings, zeroRtpOnPause = true))
        val sender = send.handler.mapMidTransceiver.getValue(cam.localId).sender

        cam.pause()
        // With zeroRtpOnPause, pausing removes the sender's track entirely, and resume puts back
        // the same track instance.
        assertTrue(cam.paused && !cam.track.enabled && sender.track == null)
        cam.resume()
        assertTrue(!cam.paused && cam.track.enabled && sender.track === cam.track)

        val replacement = MediaStreamTrack(MediaStreamTrackKind.Video)
        cam.replaceTrack(replacement)
        assertSame(replacement, sender.track)
        assertSame(replacement, cam.track)
        // replaceTrack(null) throws IllegalArgumentException and leaves the sender holding the
        // replacement.
        assertFailsWith<IllegalArgumentException> { cam.replaceTrack(null) }
        assertSame(replacement, sender.track)

        cam.setMaxSpatialLayer(1)
        // setMaxSpatialLayer(1) leaves indices 0 and 1 active and turns index 2 off, since 2 is
        // above the limit.
        assertEquals(listOf(true, true, false), sender.parameters.encodings.map { it.active })
        cam.setRtpEncodingParameters(RtpEncodingParameters(maxBitrateBps = 500_000))
        // Setting maxBitrateBps applies it to all three encodings, and all of them come back
        // active, including layer 2, which was off.
        assertEquals(List(3) { RtpEncodingParameters(true, 500_000) }, sender.parameters.encodings)
        assertEquals(replacement.id, cam.getStats()!!.stats.values.single().members["trackId"])

        val mic = send.produce(producerOptions())
        // An audio producer has no spatial layers, so setMaxSpatialLayer throws
        // UnsupportedOperationException.
        assertFailsWith<UnsupportedOperationException> { mic.setMaxSpatialLayer(0) }
    }

    @Test
    fun `producer close reports stopSending's result and the transport forgets it, a track end is reported`() = runTest {
        val send = Session(this).transport(sending = true)
        val events = record(send.observer)
        val producer = send.produce(producerOptions(appData = mapOf("e2ee" to true)))
        val other = send.produce(producerOptions())
        val producerEvents = record(producer.observer)
        val otherEvents = record(other.observer)

        // Stopping the other producer's track only reports TrackEnded. That producer stays in the
        // transport's producers map.
        other.track.stop()
        producer.close("left")
        runCurrent()

        val close = producerEvents.filterIsInstance<SfuMediaEvents.Close>().single()
        assertEquals("left", close.reason)
        // The Close event carries the given reason and a non-null result.
        assertNotNull(close.result)
        assertEquals(setOf(other.id), send.producers.keys)
        assertEquals(producer.id, events.filterIsInstance<SfuMediaEvents.E2EEProducerInactive>().single().producerId)
        assertEquals(listOf(SfuMediaEvents.TrackEnded), otherEvents)
    }
}
