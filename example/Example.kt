// The caller's part, in one short run: device, capabilities, a send and a receiving transport
// answered by the SFU stand-in, producers, consumers, a chunked data-channel message, stats, close.
import com.mireto.media.CodecOptions
import com.mireto.media.UnifiedPlan
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.device.DeviceOptions
import com.mireto.media.webrtc.device.MediaDevice
import com.mireto.media.webrtc.producer.ProducerOptions
import com.mireto.media.webrtc.producer.ProducerState
import com.mireto.media.webrtc.transport.TransportOptions
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import sfu.SfuStandIn

/**
 * Trace lines are dropped and warnings and errors are printed with an indent, so the output holds
 * only the printed results and any problems.
 */
private val logger = object : IMediaClientLogger {
    override fun traceLog(message: String) {}
    override fun traceWarning(message: String) = println("  warning: $message")
    override fun traceError(message: String) = println("  error: $message")
}

fun main() = runBlocking {
    // The scope uses runBlocking's dispatcher but has its own Job, so scope.cancel() at the end
    // stops what the device and SfuStandIn launched in it without cancelling main's coroutine.
    val scope = CoroutineScope(coroutineContext + Job())
    val device = MediaDevice(DeviceOptions(handlerFactory = UnifiedPlan.createFactory(logger)), scope, logger)
    println("handler: ${device.handlerName}")
    for ((name, caps) in listOf("send" to device.getSendRtpCapabilities(), "recv" to device.getRecvRtpCapabilities())) {
        // Each codec prints as mime type and preferred payload type followed by its fmtp
        // parameters, for example audio/opus/111 with minptime and useinbandfec.
        println("$name codecs: " + caps.codecs.joinToString { "${it.codecMimeType}/${it.preferredPayloadType} ${it.parameters}" })
        println("$name header extensions: " + caps.headerExtensions.joinToString { "${it.id} ${it.uri}" })
    }

    val sfu = SfuStandIn(scope)
    val options = TransportOptions(iceServers = listOf(IceServer(listOf("stun:localhost:3478"))))
    val send = device.createSendTransport(options)
    // SfuStandIn is attached before init and connect so that it is already listening when connect
    // sends its offer and waits for the answer; the receiving transport below follows the same
    // order.
    sfu.attach(send)
    send.init()
    send.connect()

    val stream = MediaStream()
    // Only the mic passes codec options, naming opus; all the other ProducerOptions arguments are
    // null here.
    val mic = send.produce(ProducerOptions(MediaStreamTrack(MediaStreamTrackKind.Audio), stream, null, listOf(CodecOptions("opus", null)), null, null, null, null))
    val cam = send.produce(ProducerOptions(MediaStreamTrack(MediaStreamTrackKind.Video), stream, null, null, null, null, null, null))
    println("send transport ${send.id}: ${send.sfuConnectionState}")
    for (producer in listOf(mic, cam)) println("produced ${producer.kind} ${producer.id.value}, localId ${producer.localId}")
    // Pausing flips both paused and the track's enabled flag, and resume flips them back, as the
    // two printed lines show.
    mic.pause()
    println("mic paused: ${mic.paused}, track enabled: ${mic.track.enabled}")
    mic.resume()
    println("mic resumed: paused=${mic.paused}, track enabled: ${mic.track.enabled}")

    val recv = device.createRecvTransport(options)
    sfu.attach(recv)
    recv.init()
    recv.connect()
    val states = listOf(mic, cam).map {
        // Each state presents one of our own producers as if "peer-1" had published it on the send
        // transport; the kind string is the enum name in lowercase, so Audio gives "audio".
        // send.id is read with !! because connect has run by this point.
        ProducerState(it.id, "peer-1", send.id!!, it.kind.name.lowercase(), false, false, "${it.kind.name.lowercase()}/x")
    }
    // consume returns one deferred per state, and map keeps their order, so consumers[1] is the
    // consumer of cam, the video producer.
    val consumers = recv.consume(states).map { it.await() }
    println("recv transport ${recv.id}: ${recv.sfuConnectionState}")
    for (consumer in consumers) println("consumed ${consumer.kind} ${consumer.id.value} of ${consumer.producerId.value}, localId ${consumer.localId}, ssrc ${consumer.ssrc}")
    consumers[1].pause()
    println("video consumer paused: ${consumers[1].paused}, track enabled: ${consumers[1].track.enabled}")

    // UNDISPATCHED starts collecting at once, before sendMessage runs, so the message event cannot
    // go by unseen. The cast holds because the predicate of first only accepts that event type.
    val message = async(start = CoroutineStart.UNDISPATCHED) {
        recv.observer.first { it.event is SfuMediaEvents.DataChannelMessage }.event as SfuMediaEvents.DataChannelMessage
    }
    sfu.sendMessage(recv, "chat", """{"from":"peer-1","text":"hello from the other side, in chunks"}""")
    // The chunks are joined on the receiving side, and the parsed JSON is read from the event's
    // map under "parsedMessage".
    println("data channel message: ${message.await().map["parsedMessage"]}")

    println("send transport stats: ${send.getStats().stats.values.map { it.type to it.members }}")
    println("mic stats: ${mic.getStats()?.stats?.values?.map { it.members }}")
    println("video consumer stats: ${consumers[1].getStats()?.stats?.values?.map { it.members }}")

    // The final line checks that closing each transport also closed its producers or consumers.
    recv.close()
    send.close()
    println("closed: send=${send.closed} recv=${recv.closed}, producers closed=${mic.closed && cam.closed}, consumers closed=${consumers.all { it.closed }}")
    scope.cancel()
}
