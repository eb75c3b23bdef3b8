/*
 * Wraps one WebRTC PeerConnection used in a single direction, where this side always creates the
 * offer and the caller applies the remote answer through the callback returned with it. init must
 * run before anything else: it fixes the direction, builds the configuration, creates the
 * connection and starts coroutines that turn connection events into UnifiedPlanEmitData on
 * observer. send adds a sendonly transceiver, trims the offer SDP to the requested codecs and,
 * once the answer is applied, files the transceiver in mapMidTransceiver under its mid. The other
 * sender methods look the transceiver up by that mid, and receiver stats use mapMidReceiver, which
 * onTrack fills.
 */
package com.mireto.media

import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.sdp.SdpFmtp
import com.mireto.media.sdp.SdpSession
import com.mireto.media.webrtc.SfuConnectionState
import com.mireto.media.webrtc.UnifiedPlanEmitData
import com.mireto.media.webrtc.UnifiedPlanEvents
import com.shepeliev.webrtckmp.BundlePolicy
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.IceConnectionState
import com.shepeliev.webrtckmp.IceGatheringState
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtcpMuxPolicy
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.onDataChannel
import com.shepeliev.webrtckmp.onIceCandidate
import com.shepeliev.webrtckmp.onIceConnectionStateChange
import com.shepeliev.webrtckmp.onIceGatheringState
import com.shepeliev.webrtckmp.onNegotiationNeeded
import com.shepeliev.webrtckmp.onTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class UnifiedPlan internal constructor(
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger

) : HandlerInterface() {
    /**
     * Has no replay or buffer, so emit suspends until every current subscriber takes the event,
     * and an event emitted while nobody collects is dropped.
     */
    internal val observer = MutableSharedFlow<UnifiedPlanEmitData>()

    private lateinit var _pc: PeerConnection
    private lateinit var _configuration: RtcConfiguration
    /**
     * Set once in init from the run options; the assert helpers compare against it, so calling
     * them before init throws because the lateinit is unset.
     */
    private lateinit var _direction: RtpTransceiverDirection

    companion object {
        /**
         * Each call of the returned lambda builds a new handler with its own Main-dispatcher
         * scope, so every flow it collects runs on the main thread.
         */
        fun createFactory(logger: IMediaClientLogger): () -> HandlerInterface = { UnifiedPlan(
            coroutineScope = CoroutineScope(Dispatchers.Main),
            logger = logger
        ) }
    }

    override val name = "UnifiedPlan"

    override val pc: PeerConnection
        get() = _pc

    override fun close() {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: close()")

        // Lets close be called on a handler whose init never ran; an error from closing is only
        // logged and never rethrown.
        if (::_pc.isInitialized) {
            try {
                _pc.close()
            } catch (err: Exception) {
                logger.traceLog("RtkMediaClient: MediaUnifiedPlan: pc.close() $err")
            }
        }
    }

    override suspend fun init(options: HandlerRunOptions) {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: init()")

        _direction = options.direction

        // Each setting is taken from additionalSettings first, then from the matching option, then
        // from a default; for example, a missing "iceServers" entry with null options.iceServers
        // gives an empty list.
        val iceServers = options.additionalSettings?.get("iceServers") as? List<IceServer>
            ?: options.iceServers
            ?: listOf()

        val iceTransportPolicy = options.additionalSettings?.get("iceTransportPolicy") as? IceTransportPolicy
            ?: options.iceTransportPolicy
            ?: IceTransportPolicy.All

        val bundlePolicy = options.additionalSettings?.get("bundlePolicy") as? BundlePolicy
            ?: BundlePolicy.MaxBundle

        val rtcpMuxPolicy = options.additionalSettings?.get("rtcpMuxPolicy") as? RtcpMuxPolicy
            ?: RtcpMuxPolicy.Require

        _configuration = RtcConfiguration(
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            bundlePolicy = bundlePolicy,
            rtcpMuxPolicy = rtcpMuxPolicy
        )
        _pc = PeerConnection(_configuration)

        _pc.onTrack.onEach { event ->
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: onTrack for mid ${event.transceiver.mid}")
            // The receiver is stored under its mid before the caller's handler runs, so
            // getReceiverStats can find it from inside that handler.
            mapMidReceiver[event.transceiver.mid] = event.receiver
            options.onTrackHandler(event)
        }.launchIn(coroutineScope)

        addEventListeners()
    }

    override suspend fun connect(): GenericHandlerResult {
        // Adds a sendonly video transceiver with no track, so the first offer already carries a
        // media section before any real track is sent.
        _pc.addTransceiver(null, MediaStreamTrackKind.Video, CommonRtpTransceiverInit(
            direction = RtpTransceiverDirection.SendOnly,
            streams = listOf(),
            encodings = listOf()
        ))

        val offer: SessionDescription = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        return GenericHandlerResult(
            offerSdp = offer,
            callback = { answer ->
                _pc.setRemoteDescription(answer)
            }
        )
    }

    override suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: updateIceServers()")

        // Only the ICE servers change; the policies stay those the connection was created with.
        val config = _configuration.copy(iceServers = iceServers)
        _pc.setConfiguration(config)
    }

    override suspend fun restartIce(): GenericHandlerResult {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: restartIce()")

        // With iceRestart set, the offer carries new ICE credentials, and the transport reconnects
        // once the returned callback applies the answer.
        val offer: SessionDescription = _pc.createOffer(OfferAnswerOptions(iceRestart = true))
        _pc.setLocalDescription(offer)

        return GenericHandlerResult(
            offerSdp = offer,
            callback = { answer ->
                _pc.setRemoteDescription(answer)
            }
        )
    }

    override suspend fun getTransportStats(): RtcStatsReport {
        return _pc.getStats()
    }

    override suspend fun send(options: HandlerSendOptions): HandlerSendResult {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Send for ${options.track.kind}")

        assertSendDirection()

        // The track's kind picks the transceiver kind, and null encodings become an empty list.
        val transceiver = _pc.addTransceiver(options.track, options.track.kind, CommonRtpTransceiverInit(
            direction = RtpTransceiverDirection.SendOnly,
            streams = listOf(options.stream),
            encodings = options.encodings ?: emptyList()
        ))

        val offer: SessionDescription = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        var updatedOffer: SessionDescription? = null

        // Only when an opus codec option is given; the fmtp rewrite takes effect only if the exact
        // text "minptime=10;useinbandfec=1" is in the offer, and the feedback line goes at the
        // very end of the SDP text, inside whichever media section is last.
        if (options.codecOptions?.any { it.name == "opus" } == true) {
            var newSdp = offer.sdp.replace("minptime=10;useinbandfec=1", "minptime=10;useinbandfec=1;usedtx=1")
            newSdp += "a=rtcp-fb:111 nack\r\n"

            updatedOffer = SessionDescription(offer.type, newSdp);
        }

        val sdp = SdpSession(updatedOffer?.sdp ?: offer.sdp)

        // Lowercased to match the m-line media type, such as "audio" or "video".
        val kind = options.track.kind.toString().lowercase()

        // Media sections are updated in place
        sdp.media.map { m ->
            if (m.mline?.type != kind) {
                m
            } else {
                // A null codecOptions matches nothing, so the section keeps all of its codecs.
                val codecRtps = m.rtp.filter { f ->
                    options.codecOptions?.map { o -> o.name }?.contains(f.codec) ?: false
                }

                // Each pass replaces the section's lists and the m-line format, so only one codec
                // is left; for example, payloads 96, 98 and 100 with only the codec at 98
                // requested leave rtp [98], feedback and fmtp for 98 only, and fmt "98".
                codecRtps.forEach { f ->
                    val codecRtcpFbs = m.rtcpFb.filter { v ->
                        v.payload == f.payload.toString()
                    }

                    val codecFmtps = m.fmtp.filter { v ->
                        v.payload == f.payload
                    }.toMutableList()

                    // The parameters of every codec option, not only the matching one, are added
                    // as fmtp lines for this payload, and a line with an equal config string is
                    // not added twice.
                    options.codecOptions?.flatMap { v -> v.parameters ?: listOf() }?.forEach { codec ->
                        if (codecFmtps.none { f -> f.config == codec }) {
                            codecFmtps.add(SdpFmtp(f.payload, codec))
                        }
                    }

                    m.rtp = mutableListOf(f)
                    m.rtcpFb = codecRtcpFbs.toMutableList()
                    m.fmtp = codecFmtps.toMutableList()
                    // mline cannot be null here, because a null mline fails the type match above
                    // and takes the first branch.
                    m.mline = m.mline!!.copy(fmt = f.payload.toString())
                }

                m
            }
        }

        // Written from the SdpSession, so the media changes made in place above are part of the
        // returned SDP.
        val modifiedOffer: SessionDescription = SessionDescription(offer.type, sdp.write())

        return HandlerSendResult(
            mid = transceiver.mid,
            offerSdp = modifiedOffer,
            callback = { answer ->
                _pc.setRemoteDescription(answer)
                mapMidTransceiver[transceiver.mid] = transceiver
            }
        )
    }

    override suspend fun deactivateSender(localId: String) {
        assertSendDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: deactivateSender for localId: $localId")

        // The entry is removed at once and no new offer is made; a missing mid is only logged,
        // whereas stopSending throws.
        val transceiver = mapMidTransceiver.remove(localId)

        if (transceiver == null) {
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: deactivateSender no transceiver for $localId")

            return
        }

        transceiver.sender.replaceTrack(null)

        _pc.removeTrack(transceiver.sender)

        // The transceiver is kept as inactive rather than stopped.
        transceiver.direction = RtpTransceiverDirection.Inactive
    }

    override suspend fun stopSending(localId: String): GenericHandlerResult {
        assertSendDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: stopSending for localId: $localId")

        // Unlike deactivateSender, the map entry stays until the answer is applied in the
        // callback, so replaceTrack and stats still work in between.
        val transceiver = mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

        transceiver.sender.replaceTrack(null)

        _pc.removeTrack(transceiver.sender)

        transceiver.direction = RtpTransceiverDirection.Inactive

        // Makes an offer that carries the inactive direction, which the caller must send and
        // answer.
        val offer: SessionDescription = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        return GenericHandlerResult(
            offerSdp = offer,
            callback = { answer ->
                _pc.setRemoteDescription(answer)
                mapMidTransceiver -= localId
            }
        )
    }

    override suspend fun replaceTrack(localId: String, track: MediaStreamTrack?) {
        assertSendDirection()

        // A null track takes the sender's track away, so the sender sends nothing.
        if (track != null) {
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
        } else {
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: replaceTrack() localId=$localId with no track")
        }

        val transceiver = mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

        transceiver.sender.replaceTrack(track)
    }

    override suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long) {
        assertSendDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: setMaxSpatialLayer() with localId=$localId spatialLayer=$spatialLayer")

        val transceiver = mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

        // Changes are applied by assigning the edited parameters back to the sender below.
        val params = transceiver.sender.parameters

        // Encodings above the layer become inactive
        params.encodings.forEachIndexed { idx, encoding ->
            encoding.active = idx <= spatialLayer
        }

        transceiver.sender.parameters = params
    }

    override suspend fun setRtpEncodingParameters(localId: String, params: Any) {
        assertSendDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: setRtpEncodingParameters() with localId=$localId params=$params")

        val transceiver = mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

        val newParams = transceiver.sender.parameters
        // Throws ClassCastException when params is not RtpEncodingParameters.
        val encoding = params as RtpEncodingParameters
        // The one given encoding's active flag and bitrate are copied onto every encoding; for
        // example, active false turns off all layers.
        newParams.encodings.forEach {
            it.active = encoding.active
            it.maxBitrateBps = encoding.maxBitrateBps
        }

        transceiver.sender.parameters = newParams
    }

    override suspend fun getSenderStats(localId: String): RtcStatsReport {
        assertSendDirection()

        val transceiver = mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

        // Returns stats for this one sender only, while getTransportStats covers the whole
        // connection.
        return _pc.getSenderStats(transceiver.sender)
    }

    override suspend fun stopReceiving(localId: String): GenericHandlerResult {
        assertRecvDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: stopReceiving() with localId=$localId")

        throw Exception("Method not implemented")
    }

    override suspend fun pauseReceiving(localId: String): GenericHandlerResult {
        assertRecvDirection()

        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: pauseReceiving() with localId=$localId")

        throw Exception("Method not implemented")
    }

    override suspend fun resumeReceiving(localId: String): GenericHandlerResult {
        assertRecvDirection()

        logger.traceLog("RtkMediaClient: UnifiedPlan: resumeReceiving() with localId=$localId")

        throw Exception("Method not implemented")
    }

    override suspend fun getReceiverStats(localId: String): RtcStatsReport {
        assertRecvDirection()

        // Keys are the mids recorded by the onTrack collector in init.
        val receiver = mapMidReceiver[localId] ?: throw Exception("Associated RtpReceiver not found")

        return _pc.getReceiverStats(receiver)
    }

    private fun assertSendDirection() {
        // Guards the sender methods so a handler set up for receiving throws before touching any
        // transceiver.
        if (_direction != RtpTransceiverDirection.SendOnly) {
            throw Exception(
                "Method can just be called for handlers with send direction"
            )
        }
    }

    private fun assertRecvDirection() {
        if (_direction != RtpTransceiverDirection.RecvOnly) {
            throw Exception(
                "Method can just be called for handlers with recv direction"
            )
        }
    }

    private fun addEventListeners() {
        _pc.onIceConnectionStateChange.onEach { state ->
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceConnectionStateChange: ${state.name}")
            when (state) {
                // Checking maps to Connecting, and both Connected and Completed map to Connected;
                // any state with no branch is only logged.
                IceConnectionState.Checking -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Connecting
                    )))

                IceConnectionState.Connected -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Connected
                    )))

                IceConnectionState.Completed -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Connected
                    )))

                IceConnectionState.Failed -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Failed
                    )))

                IceConnectionState.Disconnected -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Disconnected
                    )
                ))

                IceConnectionState.Closed -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.ConnectionStateChange(
                        state = SfuConnectionState.Closed
                    )))

                else -> logger.traceLog("Unknown IceConnectionState")
            }
        }.launchIn(coroutineScope)

        // Each locally gathered candidate is passed on through observer so the caller can send it
        // to the remote side.
        _pc.onIceCandidate.onEach {  candidate ->
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceCandidate: ${candidate.candidate}")
            observer.emit(UnifiedPlanEmitData(event = UnifiedPlanEvents.IceCandidate(candidate)))
        }.launchIn(coroutineScope)

        _pc.onNegotiationNeeded.onEach {
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: NegotiationNeeded")
            observer.emit(UnifiedPlanEmitData(event = UnifiedPlanEvents.NegotiationNeeded))
        }.launchIn(coroutineScope)

        _pc.onIceGatheringState.onEach { state ->
            logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceGatheringState: ${state.name}")
            // Only Gathering and Complete are passed on; any other gathering state is ignored.
            when (state) {
                IceGatheringState.Gathering -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.IceGatheringStateChange(state = IceGatheringState.Gathering)))

                IceGatheringState.Complete -> observer.emit(
                    UnifiedPlanEmitData(event = UnifiedPlanEvents.IceGatheringStateChange(state = IceGatheringState.Complete)))

                else -> { }
            }
        }.launchIn(coroutineScope)

        // Every remote data channel gets four collectors in the same scope; only messages reach
        // observer, while open, close and error are just logged.
        _pc.onDataChannel.onEach { channel ->
            channel.onOpen.onEach {
                logger.traceLog("RtkMediaClient: MediaUnifiedPlan: DataChannel open: ${channel.label}")
            }.launchIn(coroutineScope)
            channel.onClose.onEach {
                logger.traceLog("RtkMediaClient: MediaUnifiedPlan: DataChannel closed")
            }.launchIn(coroutineScope)
            channel.onError.onEach { error ->
                logger.traceLog("RtkMediaClient: MediaUnifiedPlan: DataChannel ${channel.label} error: $error")
            }.launchIn(coroutineScope)
            channel.onMessage.onEach { message ->
                logger.traceLog("RtkMediaClient: MediaUnifiedPlan: DataChannel ${channel.label} message: ${message.size} bytes")
                // The bytes are decoded as UTF-8 text and sent with the channel itself in a map
                // under the keys "channel" and "message".
                observer.emit(UnifiedPlanEmitData(event = UnifiedPlanEvents.DataChannelMessage(
                    mapOf("channel" to channel, "message" to message.decodeToString()))))
            }.launchIn(coroutineScope)
        }.launchIn(coroutineScope)
    }
}
