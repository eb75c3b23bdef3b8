package com.mireto.media.webrtc.producer

import com.mireto.media.HandlerInterface
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.transport.REASON_DISCONNECTION_CLEANUP
import com.mireto.media.webrtc.transport.REASON_TRANSPORT_CLOSED
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.onEnded
import com.shepeliev.webrtckmp.readyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Logic for a media producer.
 */
class Producer(
    options: InternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {
    /** Producer id. */
    val id: ProducerId = options.id

    /** Producer local id. */
    val localId: String = options.localId

    /** Whether the Producer is closed. */
    private var _closed = false

    /** Associated handler. */
    val handler: HandlerInterface = options.handler

    /** Media track. */
    private var _track: MediaStreamTrack = options.track

    /** Media kind. */
    val kind: MediaStreamTrackKind = track.kind

    /** Whether the Producer is paused. */
    private var _paused: Boolean = if (options.disableTrackOnPause) !track.enabled else false

    /** Max spatial layer. */
    var maxSpatialLayer: Long? = null
        private set

    /** App custom data. */
    val appData: Map<String, Any>? = options.appData

    /** Observer instance. */
    val observer = MutableSharedFlow<SfuEmitData>()

    /** Whether the track is stopped when it is destroyed. */
    private val stopTracks: Boolean = options.stopTracks

    /** Whether the track is disabled while the Producer is paused. */
    private val disableTrackOnPause: Boolean = options.disableTrackOnPause

    /** Whether the sent track is removed while the Producer is paused. */
    private val zeroRtpOnPause: Boolean = options.zeroRtpOnPause

    /**
     * Closed flag.
     */
    val closed: Boolean get() = _closed

    /**
     * Track.
     */
    val track: MediaStreamTrack get() = _track

    /**
     * Paused flag.
     */
    val paused: Boolean get() = _paused

    /** Watches the current track's end; replaceTrack and close cancel it. */
    private var trackEndedJob: Job

    /**
     * Collects onEnded of the initial track in the given scope and emits TrackEnded on the
     * observer for each ended event.
     */
    init {
        trackEndedJob = coroutineScope.launch {
            handleTrack()
        }
    }

    /**
     * Closes the Producer.
     */
    suspend fun close(reason: String) {
        // A second close() returns here and emits nothing.
        if (closed)
            return
        logger.traceLog("RtkMediaClient: Producer: close() with reason: $reason")
        // The flag is set before any suspending call, so a close() that runs during the awaits
        // below returns early.
        _closed = true
        trackEndedJob.cancel()
        destroyTrack()
        // For these two reasons stopSending is not called and Close carries no handler result;
        // every other reason gets stopSending's result in its Close event.
        if (reason != REASON_TRANSPORT_CLOSED && reason != REASON_DISCONNECTION_CLEANUP) {
            val handlerResult = handler.stopSending(localId)
            observer.emit(SfuEmitData(SfuMediaEvents.Close(reason,handlerResult)))
        }else{
            observer.emit(SfuEmitData(SfuMediaEvents.Close(reason)))
        }
    }

    /**
     * Gets the Producer stats.
     *
     * @returns webrtc's RTCStatsReport
     * @throws IllegalStateException If Producer closed
     */
    suspend fun getStats(): RtcStatsReport? {
        if (closed)
            throw IllegalStateException("Producer closed")
        return handler.getSenderStats(localId)
    }

    /**
     * Pauses sending media.
     */
    suspend fun pause() {
        logger.traceLog("RtkMediaClient: Producer: pause() for $id")
        if (closed) {
            logger.traceLog("RtkMediaClient: Producer: pause(): Producer closed")
            return
        }
        _paused = true
        if (disableTrackOnPause)
            track.enabled = false
        if (zeroRtpOnPause)
            // With zeroRtpOnPause the sender gets no track while paused; resume() gives it back
            // the current track.
            handler.replaceTrack(localId, null)
        observer.emit(SfuEmitData(SfuMediaEvents.Pause))
    }

    /**
     * Resumes sending media.
     */
    suspend fun resume() {
        logger.traceLog("RtkMediaClient: Producer: resume() for $id")
        if (closed) {
            logger.traceLog("RtkMediaClient: Producer: resume(): Producer closed")
            return
        }

        // Like pause(), resume() returns early when closed, so the state and the handler are
        // left untouched.
        _paused = false
        if (disableTrackOnPause)
            track.enabled = true
        if (zeroRtpOnPause)
            handler.replaceTrack(localId, track)
        observer.emit(SfuEmitData(SfuMediaEvents.Resume))
    }

    /**
     * Replaces the current track with a new one.
     *
     * @param newTrack New local Media Track.
     * @throws IllegalStateException If Producer closed or the new track ended.
     * @throws IllegalArgumentException If the new track is null.
     */
    suspend fun replaceTrack(newTrack: MediaStreamTrack?) {
        logger.traceLog("RtkMediaClient: BaseProducer: replaceTrack() with ${newTrack?.id}")
        if (closed) {
            // A track handed to a closed Producer is stopped when stopTracks is set, so it does
            // not keep running once the call throws.
            if (newTrack != null && stopTracks) {
                try {
                    newTrack.stop()
                } catch (e: Exception) {
                    logger.traceError("RtkMediaClient: BaseProducer: error on replaceTrack(): ${e.message}")
                }
            }
            throw IllegalStateException("Producer closed")
        } else if (newTrack == null) {
            throw IllegalArgumentException("Missing Track")
        } else if (newTrack.readyState is MediaStreamTrackState.Ended) {
            throw IllegalStateException("Track ended")
        }
        // Without this, destroyTrack() would stop the very track that stays in use.
        if (newTrack == track) {
            logger.traceLog("RtkMediaClient: BaseProducer: replaceTrack(): Same track, ignored")
            return
        }
        // While paused with zeroRtpOnPause the sender keeps no track
        if (!(zeroRtpOnPause && paused))
            handler.replaceTrack(localId, newTrack)
        trackEndedJob.cancel()
        // Stops the outgoing track (only when stopTracks) before the field points at the new one.
        destroyTrack()
        _track = newTrack
        // A track swapped in while paused starts disabled, matching the state pause() would have
        // set.
        if (disableTrackOnPause) track.enabled = !paused
        trackEndedJob = coroutineScope.launch { handleTrack() }
    }

    /**
     * Sets the video max spatial layer.
     *
     * @throws IllegalStateException If is closed.
     * @throws UnsupportedOperationException If is not video.
     */
    suspend fun setMaxSpatialLayer(spatialLayer: Long) {
        if (closed)
            throw IllegalStateException("closed")
        if (kind != MediaStreamTrackKind.Video)
            throw UnsupportedOperationException("Not a Video Producer")
        // The handler is called on the first set and then only when the layer changes.
        if (maxSpatialLayer == null || spatialLayer!= maxSpatialLayer) {
            handler.setMaxSpatialLayer(localId, spatialLayer)
            // Stored after the handler call, so a throwing handler leaves the old value in place.
            maxSpatialLayer = spatialLayer
        }
    }

    /**
     * Sets the RTP encoding parameters.
     *
     * @throws IllegalStateException If is closed.
     */
    suspend fun setRtpEncodingParameters(params: RtpEncodingParameters) {
        if (closed)
            throw IllegalStateException("Producer closed")
        handler.setRtpEncodingParameters(localId, params)
    }

    private suspend fun handleTrack() {
        track.onEnded.collect {
            logger.traceLog("RtkMediaClient: Producer: Track ended event")
            observer.emit(SfuEmitData(SfuMediaEvents.TrackEnded))
        }
    }

    /**
     * Stop errors are logged and not rethrown, so close() and replaceTrack() still go on.
     */
    private fun destroyTrack() {
        try {
            if (stopTracks)
                track.stop()
        } catch (e: Exception) {
            logger.traceError(e.toString())
        }
    }

    override fun toString(): String =
        """Producer(""" +
                """id='$id', """ +
                """localId='$localId', """ +
                """closed=$closed, handler=$handler, """ +
                """track=$track, kind=$kind, """ +
                """paused=$paused, maxSpatialLayer=$maxSpatialLayer, """ +
                """stopTracks=$stopTracks, disableTrackOnPause=$disableTrackOnPause, """ +
                """zeroRtpOnPause=$zeroRtpOnPause, """ +
                """appData=$appData, """ +
                """observer=$observer)"""
}
