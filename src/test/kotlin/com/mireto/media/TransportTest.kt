/*
 * Tests for Transport built through Session. They cover the events init forwards, connect's offer
 * and answer and its failure on a bad answer, and the rewriting of a remote offer. They also cover
 * close, closeProducersLocally, ICE restart, ICE server updates, stats, and the assembly of
 * chunked data-channel messages. The tests work directly on the handler's peer connection, on its
 * observer and on the transport's externalObserver to raise events and read descriptions.
 */
package com.mireto.media

import com.mireto.media.sdp.SdpRtcpfb
import com.mireto.media.sdp.SdpSession
import com.mireto.media.webrtc.SfuConnectionState
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.UnifiedPlanEmitData
import com.mireto.media.webrtc.UnifiedPlanEvents
import com.mireto.media.webrtc.datachannel.DataChannel
import com.mireto.media.webrtc.transport.REASON_DISCONNECTION_CLEANUP
import com.mireto.media.webrtc.transport.TransportOptions
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.SessionDescriptionType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json

class TransportTest {
    @Test
    fun `init forwards connection states once each and ice candidates`() = runTest {
        // Connecting is held back so the recorder is running before connect starts.
        val transport = Session(this).transport(sending = true, connect = false)
        val events = record(transport.observer)
        transport.connect()
        runCurrent()
        transport.handler.observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuConnectionState.Connected)))

        val states = events.filterIsInstance<SfuMediaEvents.ConnectionStateChanged>().map { it.state }
        // Connecting and Connected must each appear once, even though a further Connected change
        // is emitted on the handler's observer after connect has run.
        assertEquals(listOf(SfuConnectionState.Connecting, SfuConnectionState.Connected), states)
        assertTrue(events.filterIsInstance<SfuMediaEvents.IceCandidate>().single().candidate.candidate.contains("127.0.0.1"))
    }

    @Test
    fun `connect sends the offer and applies the answer, a rejected answer fails it`() = runTest {
        val session = Session(this)
        val transport = session.transport(sending = false, connect = false)
        val events = record(transport.observer)
        transport.connect()
        runCurrent()

        // The first recorded event is Connect with the offer. That offer must be the local
        // description, and the answer must be set as the remote one.
        val offer = assertIs<SfuMediaEvents.Connect>(events.first()).sdp
        assertEquals(offer, transport.handler.pc.localDescription)
        assertEquals(SessionDescriptionType.Answer, transport.handler.pc.remoteDescription!!.type)
        assertEquals(SfuConnectionState.Connected, transport.sfuConnectionState)

        // No SfuStandIn is attached here, so the answer is emitted by hand. launch queues the
        // emit, and it runs once connect suspends to wait for the answer.
        val unanswered = session.device.createRecvTransport(TransportOptions(iceServers = emptyList()))
        unanswered.init()
        // This answer has an m-line but no a=mid line, and connect fails on it with
        // IllegalStateException.
        val noMid = SessionDescription(SessionDescriptionType.Answer, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
        launch { unanswered.externalObserver.emit(SfuEmitData(SfuMediaEvents.ConnectAnswer(noMid))) }
        assertFailsWith<IllegalStateException> { unanswered.connect() }
    }

    @Test
    fun `setRemoteOffer keeps only the first payload's nack in audio sections`() = runTest {
        val transport = Session(this).transport(sending = false, connect = false)
        val remote = PeerConnection(RtcConfiguration())
        // The remote peer connection gets one send-only transceiver per track kind, so its offer
        // holds an audio section and a video section.
        for (kind in MediaStreamTrackKind.entries) {
            val init = CommonRtpTransceiverInit(RtpTransceiverDirection.SendOnly, listOf(MediaStream()), emptyList())
            remote.addTransceiver(MediaStreamTrack(kind), kind, init)
        }

        val answer = transport.setRemoteOffer(remote.createOffer(OfferAnswerOptions()))

        assertEquals(answer, transport.handler.pc.localDescription)
        val (audio, video) = SdpSession(answer.sdp).media
        // Only one rtcp-fb line, nack on 111, is left in the audio section, while the video
        // section keeps all 10.
        assertEquals(listOf(SdpRtcpfb("111", "nack", null)), audio.rtcpFb)
        assertEquals(10, video.rtcpFb.size)
    }

    @Test
    fun `close runs once and closes producers and consumers, closed transports refuse`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val recv = session.transport(sending = false)
        val producer = send.produce(producerOptions())
        val consumer = recv.consume(listOf(stateOf(producer, send))).single().await()
        val sendEvents = record(send.observer)
        val producerEvents = record(producer.observer)
        val consumerEvents = record(consumer.observer)

        send.close()
        // A second close must change nothing: exactly one Close event is counted.
        send.close()
        recv.close()

        assertEquals(1, sendEvents.count { it is SfuMediaEvents.Close })
        assertEquals("transport closed", producerEvents.filterIsInstance<SfuMediaEvents.Close>().single().reason)
        assertEquals("transport closed", consumerEvents.filterIsInstance<SfuMediaEvents.Close>().single().reason)
        assertTrue(producer.closed && consumer.closed && recv.consumers.isEmpty())
        // A closed transport refuses getStats, restartIce and updateIceServers with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { send.getStats() }
        assertFailsWith<IllegalStateException> { send.restartIce() }
        assertFailsWith<IllegalStateException> { send.updateIceServers(emptyList()) }
    }

    @Test
    fun `closeProducersLocally deactivates senders, stats, ICE restart and ICE servers work while open`() = runTest {
        val send = Session(this).transport(sending = true)
        val producer = send.produce(producerOptions())
        val transceiver = send.handler.mapMidTransceiver.getValue(producer.localId)

        send.closeProducersLocally(REASON_DISCONNECTION_CLEANUP)

        // closeProducersLocally closes and forgets the producers but leaves the transport open.
        // Each transceiver is set inactive with no track, and stats, updateIceServers and
        // restartIce keep working.
        assertTrue(producer.closed && send.producers.isEmpty() && !send.closed)
        assertEquals(RtpTransceiverDirection.Inactive, transceiver.direction)
        assertEquals(null, transceiver.sender.track)

        send.updateIceServers(listOf(IceServer(listOf("turn:localhost:3478"))))
        // The stats entry under key "T01" lists the servers last given to updateIceServers.
        val stats = send.getStats().stats.getValue("T01").members
        assertEquals(listOf("turn:localhost:3478"), stats["iceServers"])
        val ufrag = Regex("a=ice-ufrag:(\\S+)")
        val before = ufrag.find(send.handler.pc.localDescription!!.sdp)!!.value
        // restartIce returns an offer that becomes the local description and carries a different
        // ice-ufrag line.
        val restart = send.restartIce()
        assertEquals(restart.offerSdp, send.handler.pc.localDescription)
        assertNotEquals(before, ufrag.find(restart.offerSdp.sdp)!!.value)
    }

    @Test
    fun `a chunked data-channel message is assembled, a malformed chunk dropped`() = runTest {
        val session = Session(this)
        val recv = session.transport(sending = false)
        val events = record(recv.observer)
        val text = """{"from":"peer-1","text":"a message longer than one chunk"}"""

        // With chunkSize 8 the text goes out as many chunks. The returned channel then carries a
        // non-chunk text, which is dropped, and a second message is still assembled, so exactly
        // two messages are expected.
        val channel = session.sfu.sendMessage(recv, "chat", text, chunkSize = 8)
        channel.send("{not a chunk".encodeToByteArray())
        session.sfu.sendMessage(recv, "chat", text, chunkSize = 8)
        runCurrent()

        val messages = events.filterIsInstance<SfuMediaEvents.DataChannelMessage>().map { it.map }
        assertEquals(List(2) { Json.parseToJsonElement(text) }, messages.map { it["parsedMessage"] })
        // Each message map holds the DataChannel wrapper under "channel", and its label is the one
        // passed to sendMessage.
        assertEquals("chat", (messages.first()["channel"] as DataChannel).channel.label)
    }
}
