/*
 * Callable wrapper that forwards each TrackEvent unchanged to the transport's onTrack, adding no
 * filtering or state of its own.
 */
package com.mireto.media.webrtc.transport

import com.shepeliev.webrtckmp.TrackEvent

internal class OnTrackHandler(private val transport: Transport) {
    suspend operator fun invoke(value: TrackEvent) {
        // Handle receiver transport onTrack callback
        transport.onTrack(value)
    }
}
