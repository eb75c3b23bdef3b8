/*
 * Bundles the settings handed to HandlerInterface.init: the transceiver direction, optional ICE
 * servers and policy, free-form extra settings, and a suspend track-event callback.
 */
package com.mireto.media

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.TrackEvent

class HandlerRunOptions(
    val direction: RtpTransceiverDirection,
    val iceServers: List<IceServer>?,
    val iceTransportPolicy: IceTransportPolicy?,
    val additionalSettings: Map<String, Any>?,
    val proprietaryConstraints: Any?,
    val onTrackHandler: suspend (TrackEvent) -> Unit
)
