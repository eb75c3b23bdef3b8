/*
 * Abstract base that carries a single MediaEvents value; subclasses narrow its family.
 */
package com.mireto.media.webrtc

abstract class MediaEmitData(val event: MediaEvents)
