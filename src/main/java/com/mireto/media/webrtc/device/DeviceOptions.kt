/*
 * Pairs a handler name, defaulting to "UnifiedPlan", with a factory that creates HandlerInterface
 * instances.
 */
package com.mireto.media.webrtc.device

import com.mireto.media.HandlerInterface

data class DeviceOptions(
    val handlerName: String = "UnifiedPlan",
    val handlerFactory: () -> HandlerInterface,
)
