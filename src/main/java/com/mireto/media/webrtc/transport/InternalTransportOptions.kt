package com.mireto.media.webrtc.transport

import com.mireto.media.HandlerInterface
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection

/**
 * Internal constructor options
 */
class InternalTransportOptions(
    val id: String? = null,
    val direction: RtpTransceiverDirection,
    val handlerFactory: (() -> HandlerInterface)? = null,
    val iceServers: List<IceServer>,
    val iceTransportPolicy: IceTransportPolicy?,
    val additionalSettings: Map<String, Any>?,
    val proprietaryConstraints: Any?,
    val appData: Map<String, Any?>?,
)
