/*
 * Defines the operations a media handler exposes over one PeerConnection: setup through init with
 * HandlerRunOptions, ICE updates and restarts, sending and receiving tracks addressed by local id,
 * and stats queries. Several methods return an optional GenericHandlerResult that holds an offer
 * together with a callback. Subclasses inherit two mutable string-keyed maps of transceivers and
 * receivers.
 */
package com.mireto.media

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpReceiver
import com.shepeliev.webrtckmp.RtpTransceiver

abstract class HandlerInterface {
    abstract val name: String
    abstract val pc: PeerConnection

    abstract fun close()
    abstract suspend fun init(options: HandlerRunOptions)
    abstract suspend fun connect(): GenericHandlerResult?
    abstract suspend fun updateIceServers(iceServers: List<IceServer>)
    abstract suspend fun restartIce(): GenericHandlerResult?
    abstract suspend fun getTransportStats(): RtcStatsReport?
    abstract suspend fun send(options: HandlerSendOptions): HandlerSendResult?
    abstract suspend fun stopSending(localId: String): GenericHandlerResult?
    abstract suspend fun deactivateSender(localId: String)
    abstract suspend fun replaceTrack(localId: String, track: MediaStreamTrack?)
    abstract suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long)
    /**
     * The parameter is typed Any, so the compiler accepts any value and each implementation must
     * check or cast it itself.
     */
    abstract suspend fun setRtpEncodingParameters(localId: String, params: Any)
    abstract suspend fun getSenderStats(localId: String): RtcStatsReport?
    abstract suspend fun stopReceiving(localId: String): GenericHandlerResult?
    abstract suspend fun pauseReceiving(localId: String): GenericHandlerResult?
    abstract suspend fun resumeReceiving(localId: String): GenericHandlerResult?
    abstract suspend fun getReceiverStats(localId: String): RtcStatsReport?

    val mapMidTransceiver = mutableMapOf<String, RtpTransceiver>()
    /**
     * Both maps are public mutable maps created per instance, so callers as well as subclasses can
     * add or remove entries.
     */
    val mapMidReceiver = mutableMapOf<String, RtpReceiver>()
}
