/*
 * Constructor input for Consumer. Consumer dereferences id and track with !!, so both must be
 * non-null by then despite their nullable types. A null paused or reuseTrack is read as false.
 * paused and mimeType are var, but Consumer copies paused once at construction, so later changes
 * do not reach it. Consumer takes its kind from the track, not from kind here.
 */
package com.mireto.media.webrtc.consumer

import com.mireto.media.HandlerInterface
import com.mireto.media.webrtc.producer.ProducerId
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind

/**
 * Represents the options provided to a Consumer constructor.
 *
 * This class should only be used internally.
 *
 */
class ConsumerOptions(
    val id: ConsumerId?,
    val producerId: ProducerId,
    val producingPeerId: String,
    val producingTransportId: String,
    val kind: MediaStreamTrackKind,
    var paused: Boolean?,
    var mimeType: String?,
    val appData: Map<String, Any?>?,
    val localId: String,
    val handler: HandlerInterface,
    val track: MediaStreamTrack?,
    val reuseTrack: Boolean? = null,
    val ssrc: Long? = null
) {
    /**
     * Lists every field in declaration order for logging, quoting the three plain strings; handler
     * and track print through their own toString.
     */
    override fun toString(): String {
        return "ConsumerOptions(" +
                "id=$id, " +
                "producerId=$producerId, " +
                "producingPeerId='$producingPeerId', " +
                "producingTransportId='$producingTransportId', " +
                "kind=$kind, " +
                "paused=$paused, " +
                "mimeType=${mimeType}, " +
                "appData=$appData, " +
                "localId='$localId', " +
                "handler=$handler, " +
                "track=$track, " +
                "reuseTrack=$reuseTrack, " +
                "ssrc=$ssrc" +
                ")"
    }
}
