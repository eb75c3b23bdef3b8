package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow wrapper that filters and forwards only Close events from an SfuEmitData flow.
 *
 * This class wraps another [Flow] of [SfuEmitData] and uses [CloseEventCollector] to filter
 * the events, only emitting those that are [SfuMediaEvents.Close] events.
 *
 * @property source The source flow of [SfuEmitData] to filter
 */
internal class CloseEventFlow(
    private val source: Flow<SfuEmitData>,
) : Flow<SfuEmitData> {
    /**
     * This flow is cold. Each collect starts a new collection of source, wrapping the given
     * collector in a CloseEventCollector.
     */
    override suspend fun collect(collector: FlowCollector<SfuEmitData>) {
        source.collect(CloseEventCollector(collector))
    }
}
