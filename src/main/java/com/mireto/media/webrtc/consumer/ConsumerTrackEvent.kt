/*
 * Pairs an incoming track's receiver with its mid; the track and transceiver may be absent and
 * default to null.
 */
package com.mireto.media.webrtc.consumer

import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpReceiver
import com.shepeliev.webrtckmp.RtpTransceiver

internal class ConsumerTrackEvent(
    val mid: String,
    val receiver: RtpReceiver,
    val track: MediaStreamTrack? = null,
    val transceiver: RtpTransceiver? = null,
)
