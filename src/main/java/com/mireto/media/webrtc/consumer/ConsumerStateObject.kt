/*
 * Holds one consumed track's identifiers, kind, pause and screen-share flags, producing transport
 * and peer, MIME type and free-form app data.
 */
package com.mireto.media.webrtc.consumer

import com.shepeliev.webrtckmp.MediaStreamTrackKind

class ConsumerStateObject(
    val consumerId: String,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val kind: MediaStreamTrackKind,
    val producingTransportId: String,
    val producingPeerId: String,
    val mimeType: String,
    val appData: Map<String, Any> = emptyMap(),
) {
    override fun toString(): String {
        // Leaves out producingPeerId and mimeType, so two objects that differ only in those fields
        // print the same.
        return "ConsumerStateObject(consumerId='$consumerId', trackId='$trackId', streamId='$streamId', screenShare=$screenShare, paused=$paused, kind=$kind, producingTransportId='$producingTransportId', appData=$appData)"
    }
}
