/*
 * Wraps one UnifiedPlanEvents; the constructor type rejects SFU events.
 */
package com.mireto.media.webrtc

class UnifiedPlanEmitData(event: UnifiedPlanEvents) : MediaEmitData(event)
