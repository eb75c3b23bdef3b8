/*
 * Shared helpers for the tests: a logger that discards everything, a Session holding one device
 * and one SfuStandIn that makes transports, a recorder for event flows, and builders for producer
 * options and for a ProducerState that points back at a local producer. Session runs its device
 * and SfuStandIn in the test's backgroundScope, which runTest cancels when the test body ends.
 */
package com.mireto.media

import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.webrtc.MediaEvents
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.device.DeviceOptions
import com.mireto.media.webrtc.device.MediaDevice
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerOptions
import com.mireto.media.webrtc.producer.ProducerState
import com.mireto.media.webrtc.transport.Transport
import com.mireto.media.webrtc.transport.TransportOptions
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.RtpEncodingParameters
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import sfu.SfuStandIn

object NoLogger : IMediaClientLogger {
    override fun traceLog(message: String) {}
    override fun traceWarning(message: String) {}
    override fun traceError(message: String) {}
}

/** A device and the SFU stand-in, joined to transports as the app joins them. */
class Session(scope: TestScope) {
    val device = MediaDevice(DeviceOptions(handlerFactory = UnifiedPlan.createFactory(NoLogger)), scope.backgroundScope, NoLogger)
    val sfu = SfuStandIn(scope.backgroundScope)

    /**
     * A transport is attached to SfuStandIn, then initialised, then connected. connect = false
     * lets a test start recording before connecting.
     */
    suspend fun transport(sending: Boolean, connect: Boolean = true): Transport {
        val options = TransportOptions(iceServers = listOf(IceServer(listOf("stun:localhost:3478"))))
        val transport = if (sending) device.createSendTransport(options) else device.createRecvTransport(options)
        sfu.attach(transport)
        transport.init()
        if (connect) transport.connect()
        return transport
    }
}

/** Events the flow emits from now on. */
fun TestScope.record(flow: Flow<SfuEmitData>): List<MediaEvents> {
    val events = mutableListOf<MediaEvents>()
    // UNDISPATCHED subscribes before record returns, so events emitted right afterwards are not
    // missed. The list only fills as the test scheduler runs the collector, which is why tests
    // call runCurrent before reading it.
    backgroundScope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { events += it.event } }
    return events
}

fun producerOptions(
    track: MediaStreamTrack? = MediaStreamTrack(MediaStreamTrackKind.Audio),
    encodings: List<RtpEncodingParameters>? = null,
    codecOptions: List<CodecOptions>? = null,
    zeroRtpOnPause: Boolean? = null,
    appData: Map<String, Any>? = null,
) = ProducerOptions(track, MediaStream(), encodings, codecOptions, null, null, zeroRtpOnPause, appData)

fun stateOf(producer: Producer, transport: Transport) =
    ProducerState(producer.id, "peer-1", transport.id!!, producer.kind.name.lowercase(), false, false, "x")
