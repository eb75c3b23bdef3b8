/*
 * Sealed event family for the unified-plan path, sharing SfuConnectionState with the SFU events.
 */
package com.mireto.media.webrtc

import com.shepeliev.webrtckmp.IceGatheringState

sealed class UnifiedPlanEvents : MediaEvents() {
    class DataChannelMessage(val map: Map<String, Any>) : UnifiedPlanEvents()

    class ConnectionStateChange(val state: SfuConnectionState) : UnifiedPlanEvents()
    class IceGatheringStateChange(val state: IceGatheringState) : UnifiedPlanEvents()
    /**
     * Fully qualified because the nested IceCandidate name shadows the library type here.
     */
    class IceCandidate(val candidate: com.shepeliev.webrtckmp.IceCandidate) : UnifiedPlanEvents()

    object NegotiationNeeded : UnifiedPlanEvents()
}
