/*
 * Wraps one received remote media track, copying its identity and starting state from
 * ConsumerOptions when constructed, and exposes pause, resume, stats and close. Each state change
 * emits an SfuEmitData event on observer. A coroutine launched in the given scope also forwards
 * the track's ended events there. Closing is one-way: it cancels that coroutine, stops the track
 * unless reuseTrack was set, and emits Close; after that, pause and resume do nothing and getStats
 * throws.
 */
package com.mireto.media.webrtc.consumer

import com.mireto.media.HandlerInterface
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.producer.ProducerId
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Represents a Consumer.
 *
 * A Consumer handles the receiving of media from a remote producer.
 * Consumers are created from [ConsumerOptions].
 *
 */
class Consumer(
    options: ConsumerOptions,
    coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {
    /**
     * Throws NullPointerException if the options carry no id, so the options must be complete
     * before construction.
     */
    val id: ConsumerId = options.id!!

    val localId: String = options.localId

    private var _closed: Boolean = false
    val closed: Boolean
        get() = _closed

    /**
     * This has the same non-null requirement as id; kind below is read from this track, not from
     * options.kind.
     */
    val track: MediaStreamTrack = options.track!!

    val kind: MediaStreamTrackKind = track.kind

    /**
     * A null paused counts as not paused; this only records the state and does not change
     * track.enabled here.
     */
    private var _paused: Boolean = options.paused ?: false
    val paused: Boolean
        get() = _paused

    val appData: Map<String, Any?>? = options.appData

    val handler: HandlerInterface = options.handler

    /**
     * No replay or buffer is configured, so emit waits for the current collectors, and an event
     * emitted with none is dropped.
     */
    val observer = MutableSharedFlow<SfuEmitData>()

    val producerId: ProducerId = options.producerId

    val ssrc: Long? = options.ssrc

    var peerId: String = options.producingPeerId
        private set

    var transportId: String = options.producingTransportId
        private set

    /**
     * When true, close skips stopping the track.
     */
    private val reuseTrack: Boolean = options.reuseTrack ?: false

    private val trackEndedJob: Job

    init {
        // The collector runs in the caller's scope until close cancels it.
        trackEndedJob = coroutineScope.launch {
            handleTrack()
        }
    }

    /**
     * Gets the receiver side stats for this consumer.
     */
    suspend fun getStats(): RtcStatsReport? {
        // Only this method throws after close; pause and resume just log and return.
        if (_closed) throw IllegalStateException("Consumer closed")

        return handler.getReceiverStats(localId)
    }

    /**
     * Closes the consumer locally
     *
     * @param reason The reason the consumer is being closed. This will be emitted in the Close event
     */
    suspend fun close(reason: String) {
        if (_closed) return

        logger.traceLog("RtkMediaClient: Consumer: close() with reason: $reason")

        // This is set before any suspending call, so a repeated close returns at the guard above.
        _closed = true
        // Stops forwarding track-ended events.
        trackEndedJob.cancel()

        if (!reuseTrack) {
            destroyTrack()
        }

        observer.emit(SfuEmitData(SfuMediaEvents.Close(reason)))
    }

    /**
     * Pause the consumer. This will disable the enabled property of [track]
     */
    suspend fun pause() {
        logger.traceLog("RtkMediaClient: Consumer: pause() for $id")

        if (_closed) {
            logger.traceLog("RtkMediaClient: Consumer: pause(): Consumer closed")
            return
        }

        _paused = true
        // Pause state lives in both _paused and the track's enabled flag; resume restores both in
        // the same order.
        track.enabled = false

        observer.emit(SfuEmitData(SfuMediaEvents.Pause))
    }

    /**
     * Resume the consumer. This will enable the enabled property of [track]
     */
    suspend fun resume() {
        logger.traceLog("RtkMediaClient: Consumer: resume() for $id")

        if (_closed) {
            logger.traceLog("RtkMediaClient: Consumer: resume(): Consumer closed")
            return
        }

        _paused = false
        track.enabled = true

        observer.emit(SfuEmitData(SfuMediaEvents.Resume))
    }

    private suspend fun handleTrack() {
        // onEnded is collected for the job's whole life, so each end event becomes one TrackEnded
        // emission until close cancels the job.
        track.onEnded.collect {
            logger.traceLog("RtkMediaClient: Consumer: Track ended event")
            observer.emit(SfuEmitData(SfuMediaEvents.TrackEnded))
        }
    }

    private fun destroyTrack() {
        // Errors from stop are logged rather than thrown, so close still emits its Close event.
        try {
            track.stop()
        } catch (e: Exception) {
            logger.traceError("$e")
        }
    }

    override fun toString(): String {
        return "Consumer(" +
                "id='$id', " +
                "localId='$localId', " +
                "producerId='$producerId', " +
                "closed=$_closed, " +
                "_handler=$handler, " +
                "track=$track, " +
                "_reuseTrack=$reuseTrack, " +
                "paused=$_paused, " +
                "peerId='$peerId', " +
                "transportId='$transportId', " +
                "appData=$appData, " +
                "kind=$kind, " +
                "ssrc=$ssrc, " +
                "observer=$observer" +
                ")"
    }
}
