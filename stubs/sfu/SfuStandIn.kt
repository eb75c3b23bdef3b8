// Stand-in for the SFU media server and the app's signalling layer, which can't be had here.
// It answers a Transport's requests with a stand-in PeerConnection of its own; see README.md.
package sfu

import com.mireto.media.webrtc.MediaEvents
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.consumer.ConsumerStateObject
import com.mireto.media.webrtc.datachannel.DCMessageChunked
import com.mireto.media.webrtc.producer.ProducerId
import com.mireto.media.webrtc.transport.Transport
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.DataChannel
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SfuStandIn(private val scope: CoroutineScope) {
    private val connections = mutableMapOf<Transport, PeerConnection>()
    private val producerAppData = mutableMapOf<ProducerId, Map<String, Any>>()
    private var producerCount = 0
    private var consumerCount = 0

    /** Collects the transport's requests, from now on, and answers them on its externalObserver. */
    fun attach(transport: Transport): Job {
        val pc = PeerConnection(RtcConfiguration())
        connections[transport] = pc
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.observer.collect { handle(transport, pc, it.event) }
        }
    }

    /** Opens a data channel to the transport and sends [text] over it in chunks of [chunkSize]. */
    fun sendMessage(transport: Transport, label: String, text: String, chunkSize: Int = 16): DataChannel {
        val channel = connections.getValue(transport).createDataChannel(label)
        val id = UUID.randomUUID().toString()
        val chunks = text.chunked(chunkSize)
        chunks.forEachIndexed { index, chunk ->
            val json = Json.encodeToString(DCMessageChunked.serializer(), DCMessageChunked(id, index, chunks.size, chunk))
            channel.send(json.encodeToByteArray())
        }
        return channel
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun handle(transport: Transport, pc: PeerConnection, event: MediaEvents) {
        when (event) {
            is SfuMediaEvents.Connect -> reply(transport, SfuMediaEvents.ConnectAnswer(answer(pc, event.sdp)))

            is SfuMediaEvents.Produce -> {
                val answer = answer(pc, event.map["offer"] as SessionDescription)
                val producerId = "producer-${++producerCount}"
                producerAppData[ProducerId(producerId)] = event.map["appData"] as Map<String, Any>
                reply(transport, SfuMediaEvents.ProduceAnswer(mapOf("answer" to answer, "producerId" to producerId)))
            }

            is SfuMediaEvents.ConsumePeer -> {
                val consumers = event.producers.associate { producer ->
                    val consumerId = "consumer-${++consumerCount}"
                    val kind = if (producer.kind == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video
                    val init = CommonRtpTransceiverInit(RtpTransceiverDirection.SendOnly, listOf(MediaStream(producer.producingPeerId)), emptyList())
                    val transceiver = pc.addTransceiver(MediaStreamTrack(kind, consumerId), kind, init)
                    producer.producerId to ConsumerStateObject(
                        consumerId = consumerId, trackId = consumerId, streamId = transceiver.mid,
                        screenShare = producer.screenShare, paused = producer.paused, kind = kind,
                        producingTransportId = producer.producingTransportId, producingPeerId = producer.producingPeerId,
                        mimeType = producer.mimeType, appData = producerAppData[producer.producerId] ?: emptyMap(),
                    )
                }
                val offer = pc.createOffer(OfferAnswerOptions())
                pc.setLocalDescription(offer)
                reply(transport, SfuMediaEvents.ConsumePeerAnswer(offer, consumers))
            }

            is SfuMediaEvents.Renegotiate -> {
                val answer = transport.setRemoteOffer(event.sdp)
                pc.setRemoteDescription(answer)
                reply(transport, SfuMediaEvents.RenegotiateAnswer(answer))
            }

            else -> {}
        }
    }

    private suspend fun answer(pc: PeerConnection, offer: SessionDescription): SessionDescription {
        pc.setRemoteDescription(offer)
        return pc.createAnswer(OfferAnswerOptions()).also { pc.setLocalDescription(it) }
    }

    /** Waits until the transport listens for answers, then answers. */
    private suspend fun reply(transport: Transport, event: SfuMediaEvents) {
        transport.externalObserver.subscriptionCount.first { it > 0 }
        transport.externalObserver.emit(SfuEmitData(event))
    }
}
