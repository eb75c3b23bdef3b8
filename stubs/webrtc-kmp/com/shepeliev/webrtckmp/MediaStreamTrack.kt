// Stand-in for the WebRTC KMP engine (com.shepeliev.webrtckmp): tracks carry no media.
package com.shepeliev.webrtckmp

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

sealed class MediaStreamTrackState {
    object Live : MediaStreamTrackState()
    object Ended : MediaStreamTrackState()
}

/** A local track is made with its kind; a remote one gets the id that the remote SDP names. */
class MediaStreamTrack(val kind: MediaStreamTrackKind, val id: String = UUID.randomUUID().toString()) {
    var enabled = true
    internal val state = MutableStateFlow<MediaStreamTrackState>(MediaStreamTrackState.Live)

    fun stop() {
        state.value = MediaStreamTrackState.Ended
    }

    override fun toString() = "MediaStreamTrack(kind=$kind, id=$id, enabled=$enabled, readyState=${readyState::class.simpleName})"
}

val MediaStreamTrack.readyState: MediaStreamTrackState
    get() = state.value

val MediaStreamTrack.onEnded: Flow<Unit>
    get() = state.filter { it is MediaStreamTrackState.Ended }.map { }

class MediaStream(val id: String = UUID.randomUUID().toString())

class RtpSender internal constructor(
    internal var track: MediaStreamTrack?,
    var parameters: RtpParameters,
    internal val streamId: String,
) {
    internal val ssrc = (1..Int.MAX_VALUE).random().toLong()

    /**
     * This only swaps the field. WebRTC's replaceTrack also rejects a track of a different kind,
     * which this stub accepts.
     */
    suspend fun replaceTrack(track: MediaStreamTrack?) {
        this.track = track
    }
}

class RtpReceiver internal constructor(internal val track: MediaStreamTrack?)

class RtpTransceiver internal constructor(
    val mid: String,
    internal val kind: MediaStreamTrackKind,
    var direction: RtpTransceiverDirection,
    val sender: RtpSender,
    val receiver: RtpReceiver,
)

class TrackEvent(val receiver: RtpReceiver, val track: MediaStreamTrack?, val transceiver: RtpTransceiver)
