package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.producer.Producer

/**
 * Collects the given [producer]'s observer without completing; on each [SfuMediaEvents.Close]
 * event the producer is removed from the transport's producer map (and, for E2EE producers, the
 * `E2EEProducerInactive` event is emitted to the transport observer).
 */
internal suspend fun watchProducerClose(transport: Transport, producer: Producer) {
    // This returns only when producer.observer completes, so the calling coroutine stays suspended
    // until then.
    producer.observer.collect(ProducerCloseCollector(transport, producer))
}
