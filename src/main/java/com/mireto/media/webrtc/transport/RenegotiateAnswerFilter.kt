/*
 * Predicate returning true only when the given SfuEmitData carries a RenegotiateAnswer event,
 * false for every other event.
 */
package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents

internal class RenegotiateAnswerFilter() {
    suspend operator fun invoke(value: SfuEmitData): Boolean {
        return value.event is SfuMediaEvents.RenegotiateAnswer
    }
}
