/*
 * Wraps one SfuMediaEvents; the constructor type rejects events from other families.
 */
package com.mireto.media.webrtc

class SfuEmitData(event: SfuMediaEvents) : MediaEmitData(event)
