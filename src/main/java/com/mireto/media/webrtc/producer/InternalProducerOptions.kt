/*
 * Carries the values a Producer copies into its own fields when built: its ids, track, pause
 * flags, handler and app data.
 */
package com.mireto.media.webrtc.producer

import com.mireto.media.HandlerInterface
import com.shepeliev.webrtckmp.MediaStreamTrack

/**
 * The internal constructor lets only code in this module create these options.
 */
class InternalProducerOptions internal constructor(
    val id: ProducerId,
    val localId: String,
    val track: MediaStreamTrack,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean,
    val zeroRtpOnPause: Boolean,
    val handler: HandlerInterface,
    val appData: Map<String, Any>
)
