package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Awaits until the next [SfuMediaEvents.ProduceAnswer] event is emitted on the receiver.
 */
internal suspend fun Flow<SfuEmitData>.awaitProduceAnswer(): SfuEmitData {
    // Earlier events are skipped and collection stops at the match. Throws NoSuchElementException
    // if the flow ends without one.
    return filter {
        it.event is SfuMediaEvents.ProduceAnswer
    }.first()
}
