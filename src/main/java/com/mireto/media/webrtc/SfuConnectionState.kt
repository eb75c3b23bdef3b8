package com.mireto.media.webrtc

/**
 * Connection lifecycle states, reported by both SfuMediaEvents and UnifiedPlanEvents.
 */
enum class SfuConnectionState {
    New,
    Connecting,
    Connected,
    Failed,
    Disconnected,
    Closed
}
