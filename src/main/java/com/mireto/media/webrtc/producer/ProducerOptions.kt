package com.mireto.media.webrtc.producer

import com.mireto.media.CodecOptions
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpEncodingParameters

/**
 * Options for producing one track over a transport. Only `stream` is required; `track` and every
 * option may be null, and `encodings` and `codecOptions` may also hold null entries.
 */
class ProducerOptions(
    /**
     * Track to send.
     */
    val track: MediaStreamTrack?,

    /**
     * `MediaStream` that contains the track.
     */
    val stream: MediaStream,

    /**
     * Encodings for sending the track.
     */
    val encodings: List<RtpEncodingParameters?>?,

    /**
     * Codec specific options (e.g. opusStereo, opusDtx, videoGoogleStartBitrate,
     * etc).
     */
    val codecOptions: List<CodecOptions?>?,

    /**
     * Whether to stop tracks when pausing a producer.
     */
    val stopTracks: Boolean?,

    /**
     * Disable the track when pausing a producer.
     */
    val disableTrackOnPause: Boolean?,

    /**
     * Should `setRTPEncodingParameters({ active: false })` be triggered when pausing the
     * producer.
     */
    val zeroRtpOnPause: Boolean?,

    /**
     * App custom data.
     */
    val appData: Map<String, Any>?
)
