package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector implementation that filters SfuEmitData events to only collect Close events.
 *
 * This collector checks if the incoming event is a [SfuMediaEvents.Close] event and only forwards
 * those events to the downstream collector. All other events are ignored.
 *
 * @property downstream The downstream [FlowCollector] to forward Close events to
 */
internal class CloseEventCollector(
    private val downstream: FlowCollector<SfuEmitData>,
) : FlowCollector<SfuEmitData> {
    /**
     * Non-Close events are dropped without suspending. The downstream sees only Close events, in
     * source order.
     */
    override suspend fun emit(value: SfuEmitData) {
        if (value.event is SfuMediaEvents.Close) {
            downstream.emit(value)
        }
    }
}
