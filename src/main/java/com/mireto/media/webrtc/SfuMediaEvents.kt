/*
 * Closed set of SFU event types, each an immutable payload holder, so a when-expression over
 * SfuMediaEvents can be exhaustive. Several come in request/answer pairs whose payload types
 * match. Events with no parameters are singleton objects.
 */
package com.mireto.media.webrtc

import com.mireto.media.GenericHandlerResult
import com.mireto.media.webrtc.consumer.Consumer
import com.mireto.media.webrtc.consumer.ConsumerId
import com.mireto.media.webrtc.consumer.ConsumerStateObject
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerId
import com.mireto.media.webrtc.producer.ProducerState
import com.mireto.media.webrtc.transport.Transport
import com.shepeliev.webrtckmp.RtpReceiver
import com.shepeliev.webrtckmp.RtpSender
import com.shepeliev.webrtckmp.SessionDescription

sealed class SfuMediaEvents : MediaEvents() {
    class Renegotiate(val sdp: SessionDescription) : SfuMediaEvents()
    class RenegotiateAnswer(val sdp: SessionDescription) : SfuMediaEvents()

    class ReconnectTransport(val transport: Transport) : SfuMediaEvents()

    class NewConsumer(val consumer: Consumer) : SfuMediaEvents()
    class NewProducer(val producer: Producer) : SfuMediaEvents()

    /**
     * Both fields default to null, so Close() is valid and handlers must accept a missing reason
     * or result.
     */
    class Close(val reason: String? = null, val result: GenericHandlerResult? = null) : SfuMediaEvents()

    class Connect(val sdp: SessionDescription) : SfuMediaEvents()
    class ConnectAnswer(val sdp: SessionDescription) : SfuMediaEvents()

    /**
     * The payload is an untyped String-to-Any map, so the compiler checks neither its keys nor its
     * value types.
     */
    class Produce(val map: Map<String, Any>) : SfuMediaEvents()
    class ProduceAnswer(val map: Map<String, Any>) : SfuMediaEvents()

    /**
     * force is false when omitted.
     */
    class Rejoin(val force: Boolean = false) : SfuMediaEvents()

    object Pause: SfuMediaEvents()
    object Resume: SfuMediaEvents()

    object TrackEnded : SfuMediaEvents()

    class ConnectionStateChanged(val state: SfuConnectionState): SfuMediaEvents()
    /**
     * Fully qualified because the nested name IceCandidate shadows the library type inside this
     * class.
     */
    class IceCandidate(val candidate: com.shepeliev.webrtckmp.IceCandidate): SfuMediaEvents()

    class DataChannelMessage(val map: Map<String, Any>) : SfuMediaEvents()

    class ConsumePeer(val producers: List<ProducerState>) : SfuMediaEvents()
    /**
     * Pairs a session description with consumer state keyed by the ProducerId of each consumed
     * producer.
     */
    class ConsumePeerAnswer(
        val sdp: SessionDescription,
        val consumersMap: Map<ProducerId, ConsumerStateObject>
    ) : SfuMediaEvents()

    class E2EEProducerActive(
        val producerId: ProducerId,
        val sender: RtpSender,
        val appData: Map<String, Any>
    ) : SfuMediaEvents()

    class E2EEConsumerActive(
        val consumerId: ConsumerId,
        val receiver: RtpReceiver,
        val participantId: String,
        val appData: Map<String, Any>
    ) : SfuMediaEvents()

    /**
     * Inactive events carry only identifiers, without the sender, receiver or appData of the
     * Active events.
     */
    class E2EEProducerInactive(val producerId: ProducerId): SfuMediaEvents()
    class E2EEConsumerInactive(val consumerId: ConsumerId, val participantId: String): SfuMediaEvents()
}
