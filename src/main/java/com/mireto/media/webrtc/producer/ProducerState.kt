/*
 * Holds one producer's mutable description; ProducerType.fromState reads its kind and screenShare
 * fields to classify the producer.
 */
package com.mireto.media.webrtc.producer

/**
 * State of a producer
 */
class ProducerState(
    var producerId: ProducerId,
    var producingPeerId: String,
    var producingTransportId: String,
    var kind: String,
    var paused: Boolean,
    var screenShare: Boolean,
    var mimeType: String,
) {
    /**
     * producerId prints in ProducerId's own value-class form, wrapping the raw string.
     */
    override fun toString(): String {
        return "ProducerState(producerId=${producerId}, producingPeerId=${producingPeerId}, producingTransportId=$producingTransportId, kind=$kind, paused=$paused, screenShare=$screenShare, mimeType=$mimeType)"
    }
}
