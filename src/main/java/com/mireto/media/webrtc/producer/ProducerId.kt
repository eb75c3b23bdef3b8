package com.mireto.media.webrtc.producer

/**
 * ID denoting a producer running on a transport
 */
@JvmInline
value class ProducerId(val value: String)
