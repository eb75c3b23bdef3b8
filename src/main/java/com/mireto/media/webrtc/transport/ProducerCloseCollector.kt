package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.producer.Producer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per-producer collector that removes a producer from the transport's producer map once the
 * underlying [Producer] emits [SfuMediaEvents.Close] and, for E2EE producers, propagates the
 * `E2EEProducerInactive` event to the transport observer.
 */
internal class ProducerCloseCollector(
    private val transport: Transport,
    private val producer: Producer
) : FlowCollector<SfuEmitData> {

    override suspend fun emit(value: SfuEmitData) {
        if (value.event is SfuMediaEvents.Close) {
            // This runs on every Close event, so for E2EE producers a repeated Close emits
            // E2EEProducerInactive again.
            transport.producers.remove(producer.id)

            val appData = producer.appData

            // Only a Boolean true counts. Missing appData, a missing key or the string "true" emit
            // nothing.
            if (appData != null && appData["e2ee"] == true) {
                transport.observer.emit(
                    SfuEmitData(
                        SfuMediaEvents.E2EEProducerInactive(producer.id)
                    )
                )
            }
        }
    }
}
