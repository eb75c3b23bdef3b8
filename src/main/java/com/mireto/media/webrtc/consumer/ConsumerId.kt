/*
 * Typed wrapper around a consumer's id string; only this module can construct one.
 */
package com.mireto.media.webrtc.consumer

@JvmInline
value class ConsumerId internal constructor(val value: String)
