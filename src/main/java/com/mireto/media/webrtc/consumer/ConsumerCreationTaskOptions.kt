/*
 * Immutable description of one consumer to be created. It holds which producer, peer and transport
 * the media comes from, the track and stream ids, the media kind and mime type, the starting pause
 * and screen-share flags, and the app data. Unlike ConsumerOptions, every field here is non-null.
 */
package com.mireto.media.webrtc.consumer

import com.mireto.media.webrtc.producer.ProducerId
import com.shepeliev.webrtckmp.MediaStreamTrackKind

class ConsumerCreationTaskOptions(
    val consumerId: ConsumerId,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val kind: MediaStreamTrackKind,
    val producingPeerId: String,
    val producingTransportId: String,
    val mimeType: String,
    val producerId: ProducerId,
    val appData: Map<String, Any?>
) {
    /**
     * Renders every field on one line for logging, quoting the plain strings; appData prints
     * through the map's own toString.
     */
    override fun toString(): String {
        return "ConsumerCreationTaskOptions(" +
                "consumerId=$consumerId, " +
                "trackId='$trackId', " +
                "streamId='$streamId', " +
                "screenShare=$screenShare, " +
                "paused=$paused, " +
                "kind=$kind, " +
                "producingPeerId='$producingPeerId', " +
                "producingTransportId='$producingTransportId', " +
                "mimeType='$mimeType', " +
                "producerId=$producerId, " +
                "appData=$appData" +
                ")"
    }
}
