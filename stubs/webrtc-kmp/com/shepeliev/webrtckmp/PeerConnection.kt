// Stand-in for the WebRTC KMP engine (com.shepeliev.webrtckmp). It writes and reads real SDP and
// walks the ICE states, but sends no packets: two connections in this process whose descriptions
// were exchanged (matching ICE ufrag) are linked for data channels. See README.md.
package com.shepeliev.webrtckmp

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Each connection registers its ICE ufrag in the process-wide peers map, and createDataChannel
 * uses that map to find the connection whose remote ufrag points back at this one. Offers are
 * written from the transceivers, and answers mirror the sections of the remote offer. Setting the
 * second description runs checkIce. Events wait in unlimited channels until the extension flows
 * below collect them, and each event goes to one collector.
 */
class PeerConnection(private var configuration: RtcConfiguration) {
    private val transceivers = mutableListOf<RtpTransceiver>()
    private val dataChannels = mutableListOf<DataChannel>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sessionVersion = 0
    private var iceUfrag = token(8)
    private var icePwd = token(24)
    private var remoteUfrag: String? = null
    private val fingerprint = List(32) { "%02X".format(Random.nextInt(256)) }.joinToString(":")
    private var iceState = IceConnectionState.New
    private var gatheringState = IceGatheringState.New

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    internal val trackEvents = Channel<TrackEvent>(Channel.UNLIMITED)
    internal val iceCandidates = Channel<IceCandidate>(Channel.UNLIMITED)
    internal val iceStates = Channel<IceConnectionState>(Channel.UNLIMITED)
    internal val gatheringStates = Channel<IceGatheringState>(Channel.UNLIMITED)
    internal val negotiationNeeded = Channel<Unit>(Channel.UNLIMITED)
    internal val remoteDataChannels = Channel<DataChannel>(Channel.UNLIMITED)

    init {
        peers[iceUfrag] = this
    }

    fun addTransceiver(track: MediaStreamTrack?, kind: MediaStreamTrackKind, init: CommonRtpTransceiverInit): RtpTransceiver {
        val parameters = RtpParameters(init.encodings.ifEmpty { listOf(RtpEncodingParameters()) })
        val sender = RtpSender(track, parameters, init.streams.firstOrNull()?.id ?: "-")
        // The mid is set here from the list index, unlike WebRTC, where a new transceiver has no
        // mid until a description carrying it is applied.
        val transceiver = RtpTransceiver("${transceivers.size}", kind, init.direction, sender, RtpReceiver(null))
        transceivers += transceiver
        negotiationNeeded.trySend(Unit)
        return transceiver
    }

    /**
     * This only clears the track. WebRTC also turns a sending direction into recvonly or inactive
     * and marks negotiation as needed, which this stub does not do.
     */
    fun removeTrack(sender: RtpSender) {
        sender.track = null
    }

    fun setConfiguration(configuration: RtcConfiguration) {
        this.configuration = configuration
    }

    suspend fun createOffer(options: OfferAnswerOptions): SessionDescription {
        if (options.iceRestart) {
            peers.remove(iceUfrag)
            iceUfrag = token(8)
            icePwd = token(24)
            peers[iceUfrag] = this
        }
        val sections = transceivers.map { Section(it, it.direction.name.lowercase(), null) }
        return SessionDescription(SessionDescriptionType.Offer, write(sections, "actpass"))
    }

    /** Mirrors the remote offer: its sections in its order, with the codecs it offered. */
    suspend fun createAnswer(options: OfferAnswerOptions): SessionDescription {
        val remote = checkNotNull(remoteDescription) { "createAnswer needs a remote offer" }
        val sections = remoteSections(remote.sdp).map { s ->
            val transceiver = transceivers.first { it.mid == s.mid }
            val direction = if (s.direction == "inactive") "inactive" else transceiver.direction.name.lowercase()
            Section(transceiver, direction, s.payloads)
        }
        return SessionDescription(SessionDescriptionType.Answer, write(sections, "active"))
    }

    suspend fun setLocalDescription(description: SessionDescription) {
        // No signalling-state check is made, unlike WebRTC, which rejects a description out of
        // order, such as an answer set before any remote offer.
        localDescription = description
        checkIce()
    }

    /** New sections that send to us with an msid get a receiving transceiver and a remote track. */
    suspend fun setRemoteDescription(description: SessionDescription) {
        remoteDescription = description
        remoteUfrag = Regex("a=ice-ufrag:(\\S+)").find(description.sdp)?.groupValues?.get(1)
        for (s in remoteSections(description.sdp)) {
            // A mid that is already known is skipped, so a later offer that changes a section's
            // direction or msid changes nothing here and fires no track event, unlike WebRTC,
            // which updates the transceiver.
            if (transceivers.any { it.mid == s.mid }) continue
            val kind = if (s.kind == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video
            val track = if (s.direction == "sendonly" && s.msid != null) MediaStreamTrack(kind, s.msid.last()) else null
            val direction = when (s.direction) {
                "sendonly" -> RtpTransceiverDirection.RecvOnly
                "recvonly" -> RtpTransceiverDirection.SendOnly
                else -> RtpTransceiverDirection.Inactive
            }
            val transceiver = RtpTransceiver(s.mid, kind, direction, RtpSender(null, RtpParameters(emptyList()), "-"), RtpReceiver(track))
            transceivers += transceiver
            if (track != null) trackEvents.trySend(TrackEvent(transceiver.receiver, track, transceiver))
        }
        checkIce()
    }

    /** Opens a channel to the linked connection, which announces its end on onDataChannel. */
    fun createDataChannel(label: String): DataChannel {
        val channel = DataChannel(label, dataChannels.size)
        dataChannels += channel
        // Without such a peer the channel never opens and send returns false. WebRTC opens a
        // channel once the SCTP association comes up after negotiation.
        val peer = remoteUfrag?.let { peers[it] }?.takeIf { it.remoteUfrag == iceUfrag }
        if (peer != null) {
            val remote = DataChannel(label, channel.id)
            peer.dataChannels += remote
            channel.link(remote)
            peer.remoteDataChannels.trySend(remote)
        }
        return channel
    }

    suspend fun getStats(): RtcStatsReport {
        val transport = RtcStats(
            "T01", "transport", mapOf(
                "iceState" to iceState.name, "iceGatheringState" to gatheringState.name,
                "localUfrag" to iceUfrag, "remoteUfrag" to remoteUfrag,
                "iceServers" to configuration.iceServers.flatMap { it.urls }, "dataChannels" to dataChannels.size,
            )
        )
        val media = transceivers.map { t ->
            RtcStats("M${t.mid}", "media-source", mapOf("mid" to t.mid, "kind" to t.kind.name, "direction" to t.direction.name))
        }
        return RtcStatsReport((listOf(transport) + media).associateBy { it.id })
    }

    suspend fun getSenderStats(sender: RtpSender): RtcStatsReport {
        val transceiver = transceivers.first { it.sender == sender }
        val stats = RtcStats(
            "OT${sender.ssrc}", "outbound-rtp", mapOf(
                "mid" to transceiver.mid, "kind" to transceiver.kind.name, "ssrc" to sender.ssrc,
                "trackId" to sender.track?.id, "active" to sender.parameters.encodings.map { it.active },
            )
        )
        return RtcStatsReport(mapOf(stats.id to stats))
    }

    suspend fun getReceiverStats(receiver: RtpReceiver): RtcStatsReport {
        val transceiver = transceivers.first { it.receiver == receiver }
        val stats = RtcStats(
            "IT${transceiver.mid}", "inbound-rtp", mapOf(
                "mid" to transceiver.mid, "kind" to transceiver.kind.name,
                "trackId" to receiver.track?.id, "trackEnabled" to receiver.track?.enabled,
            )
        )
        return RtcStatsReport(mapOf(stats.id to stats))
    }

    fun close() {
        if (iceState == IceConnectionState.Closed) return
        peers.remove(iceUfrag)
        dataChannels.forEach { it.close() }
        // WebRTC sets the state to closed on close() without firing an event and stops every
        // transceiver. Here a Closed event is sent and remote tracks stay live.
        setIceState(IceConnectionState.Closed)
    }

    /** Once both descriptions are set: gathers one host candidate, then checks and connects. */
    private fun checkIce() {
        if (iceState == IceConnectionState.New && localDescription != null && remoteDescription != null) {
            setGatheringState(IceGatheringState.Gathering)
            val port = Random.nextInt(49152, 65535)
            iceCandidates.trySend(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
            setGatheringState(IceGatheringState.Complete)
            setIceState(IceConnectionState.Checking)
            setIceState(IceConnectionState.Connected)
        }
    }

    private fun setIceState(state: IceConnectionState) {
        iceState = state
        iceStates.trySend(state)
    }

    private fun setGatheringState(state: IceGatheringState) {
        gatheringState = state
        gatheringStates.trySend(state)
    }

    private class Section(val transceiver: RtpTransceiver, val direction: String, val payloads: Set<Int>?)

    private class RemoteSection(val kind: String, val mid: String, val direction: String, val msid: List<String>?, val payloads: Set<Int>)

    private fun remoteSections(sdp: String): List<RemoteSection> {
        val sections = mutableListOf<MutableList<String>>()
        for (line in sdp.lines()) {
            if (line.startsWith("m=")) sections += mutableListOf(line) else sections.lastOrNull()?.add(line)
        }
        return sections.map { lines ->
            fun attribute(name: String) = lines.firstOrNull { it.startsWith("a=$name:") }?.substringAfter(":")
            val mline = lines[0].removePrefix("m=").split(" ")
            RemoteSection(
                kind = mline[0],
                mid = checkNotNull(attribute("mid")) { "m-section without a mid" },
                direction = lines.firstOrNull { it in DIRECTIONS }?.removePrefix("a=") ?: "inactive",
                msid = attribute("msid")?.split(" "),
                payloads = mline.drop(3).mapNotNull { it.toIntOrNull() }.toSet(),
            )
        }
    }

    private fun write(sections: List<Section>, setup: String): String {
        val sdp = StringBuilder()
        fun line(text: String) = sdp.append(text).append("\r\n")
        line("v=0")
        line("o=- $sessionId ${++sessionVersion} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE " + sections.joinToString(" ") { it.transceiver.mid })
        line("a=msid-semantic: WMS")
        for (section in sections) {
            val t = section.transceiver
            val codecs = CODECS.getValue(t.kind).filter { section.payloads == null || it.payload in section.payloads }
            line("m=${t.kind.name.lowercase()} 9 UDP/TLS/RTP/SAVPF ${codecs.joinToString(" ") { "${it.payload}" }}")
            line("c=IN IP4 0.0.0.0")
            line("a=ice-ufrag:$iceUfrag")
            line("a=ice-pwd:$icePwd")
            line("a=fingerprint:sha-256 $fingerprint")
            line("a=setup:$setup")
            line("a=mid:${t.mid}")
            EXTENSIONS.getValue(t.kind).forEach { (id, uri) -> line("a=extmap:$id $uri") }
            line("a=${section.direction}")
            val track = t.sender.track.takeIf { section.direction == "sendonly" }
            if (track != null) line("a=msid:${t.sender.streamId} ${track.id}")
            line("a=rtcp-mux")
            for (codec in codecs) {
                line("a=rtpmap:${codec.payload} ${codec.name}")
                codec.feedback.forEach { line("a=rtcp-fb:${codec.payload} $it") }
                codec.fmtp?.let { line("a=fmtp:${codec.payload} $it") }
            }
            if (track != null) {
                line("a=ssrc:${t.sender.ssrc} cname:$iceUfrag")
                line("a=ssrc:${t.sender.ssrc} msid:${t.sender.streamId} ${track.id}")
            }
        }
        return sdp.toString()
    }

    private class Codec(val payload: Int, val name: String, val feedback: List<String>, val fmtp: String? = null)

    private companion object {
        val peers = ConcurrentHashMap<String, PeerConnection>()
        val DIRECTIONS = listOf("a=sendonly", "a=recvonly", "a=inactive")
        val VIDEO_FEEDBACK = listOf("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli")
        val CODECS = mapOf(
            MediaStreamTrackKind.Audio to listOf(
                Codec(111, "opus/48000/2", listOf("transport-cc"), "minptime=10;useinbandfec=1"),
                Codec(0, "PCMU/8000", emptyList()),
            ),
            MediaStreamTrackKind.Video to listOf(
                Codec(96, "VP8/90000", VIDEO_FEEDBACK),
                Codec(102, "H264/90000", VIDEO_FEEDBACK, "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"),
            ),
        )
        val EXTENSIONS = mapOf(
            MediaStreamTrackKind.Audio to listOf(1 to "urn:ietf:params:rtp-hdrext:ssrc-audio-level"),
            MediaStreamTrackKind.Video to listOf(2 to "urn:ietf:params:rtp-hdrext:toffset", 3 to "urn:3gpp:video-orientation"),
        )

        fun token(length: Int) = List(length) { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
    }
}

val PeerConnection.onTrack: Flow<TrackEvent> get() = trackEvents.receiveAsFlow()
val PeerConnection.onIceCandidate: Flow<IceCandidate> get() = iceCandidates.receiveAsFlow()
val PeerConnection.onIceConnectionStateChange: Flow<IceConnectionState> get() = iceStates.receiveAsFlow()
val PeerConnection.onIceGatheringState: Flow<IceGatheringState> get() = gatheringStates.receiveAsFlow()
val PeerConnection.onNegotiationNeeded: Flow<Unit> get() = negotiationNeeded.receiveAsFlow()
val PeerConnection.onDataChannel: Flow<DataChannel> get() = remoteDataChannels.receiveAsFlow()
