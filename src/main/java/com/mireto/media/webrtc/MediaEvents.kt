/*
 * Sealed root; SfuMediaEvents and UnifiedPlanEvents are the event families that extend it.
 */
package com.mireto.media.webrtc

sealed class MediaEvents
