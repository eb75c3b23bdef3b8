/*
 * Groups optional ICE servers, ICE transport policy and extra settings for a WebRTC transport.
 */
package com.mireto.media.webrtc.transport

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy

/**
 * Every field defaults to null, so callers pass only the options they need.
 */
class TransportOptions(
    val iceServers: List<IceServer>? = null,
    val iceTransportPolicy: IceTransportPolicy? = null,
    val additionalSettings: Map<String, Any>? = null,
    val proprietaryConstraints: Any? = null,
    val appData: Map<String, Any>? = null,
)
