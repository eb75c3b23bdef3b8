/*
 * Runs one send-only or receive-only SFU transport on top of a UnifiedPlan handler and its peer
 * connection. Signalling goes out as requests emitted on observer, and each call then suspends on
 * externalObserver until a matching answer event comes back. produce and consume each run under
 * their own mutex and wait on connectionDeferred while the state is not Connected. Remote tracks
 * reach onTrack and are matched to consumer creation tasks by a "<id>:<kind>" key. A track with no
 * waiting task is parked in consumerTrackPool or unknownTracksMap, and a task with no track
 * registers a handler that a 5-second timer fails. close tears down the handler, producers and
 * consumers once, then emits Close.
 */
package com.mireto.media.webrtc.transport

import com.mireto.media.GenericHandlerResult
import com.mireto.media.HandlerInterface
import com.mireto.media.HandlerRunOptions
import com.mireto.media.HandlerSendOptions
import com.mireto.media.UnifiedPlan
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.sdp.SdpRtcpfb
import com.mireto.media.sdp.SdpSession
import com.mireto.media.webrtc.SfuConnectionState
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.consumer.Consumer
import com.mireto.media.webrtc.consumer.ConsumerCreationTaskException
import com.mireto.media.webrtc.consumer.ConsumerCreationTaskOptions
import com.mireto.media.webrtc.consumer.ConsumerId
import com.mireto.media.webrtc.consumer.ConsumerTrackEvent
import com.mireto.media.webrtc.datachannel.DataChannel
import com.mireto.media.webrtc.producer.InternalProducerOptions
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerId
import com.mireto.media.webrtc.producer.ProducerOptions
import com.mireto.media.webrtc.producer.ProducerState
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.TrackEvent
import com.shepeliev.webrtckmp.onEnded
import com.shepeliev.webrtckmp.readyState

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.time.Duration.Companion.seconds

/**
 * options supplies the id, direction, ICE setup and appData; coroutineScope hosts every background
 * collector and timer this class launches.
 */
class Transport(
    private val options: InternalTransportOptions,
    internal val coroutineScope: CoroutineScope,
    internal val logger: IMediaClientLogger
) {
    val id: String? = options.id

    /**
     * Stays null until assigned from outside; produce sends it as producingTransportId, so a
     * produce before assignment sends null.
     */
    var serverId: String? = null

    /**
     * Flips to true only in close(). getStats, restartIce, updateIceServers and consume throw once
     * it is set; produce does not check it.
     */
    var closed = false
        private set

    val direction: RtpTransceiverDirection = options.direction

    /**
     * init passes the run options and the track callback to this handler; connect, produce and
     * consume all work through it.
     */
    var handler = UnifiedPlan(coroutineScope, logger)
        private set

    /**
     * Only Connected counts for isConnected(); every other state makes produce and consume wait on
     * connectionDeferred.
     */
    var sfuConnectionState: SfuConnectionState = SfuConnectionState.New
        internal set

    /**
     * produce and consume await this while the transport is not Connected; because it is a var,
     * waiters hold whichever instance existed when they started waiting.
     */
    internal var connectionDeferred = CompletableDeferred<Unit>()

    val appData: Map<String, Any?> = options.appData ?: mapOf()

    /**
     * observer carries outgoing requests (Connect, Produce, ConsumePeer, Renegotiate) and
     * lifecycle events; externalObserver carries the answers fed in from outside. With no replay
     * or buffer, a value emitted while nobody collects is dropped.
     */
    val observer = MutableSharedFlow<SfuEmitData>()
    val externalObserver = MutableSharedFlow<SfuEmitData>()

    private val producerMutex = Mutex()

    private val consumerMutex = Mutex()

    /**
     * Keyed by the server-assigned producer id. Entries are added by produce and removed by
     * watchProducerClose or by drainProducersForClose.
     */
    internal val producers =
        mutableMapOf<ProducerId, Producer>()

    /**
     * handleConsumer removes an entry when that consumer closes; close clears the rest.
     */
    internal val consumers =
        mutableMapOf<ConsumerId, Consumer>()

    /** Pending consumer creation handlers, keyed by "<streamId>:<kind>" */
    private val consumerTrackEvents =
        mutableMapOf<String, suspend (e: ConsumerTrackEvent) -> Unit>()

    /** Consumer WebRTC tracks received from the peer connection */
    private val consumerTrackPool =
        mutableMapOf<ConsumerId, ConsumerTrackEvent>()

    /**
     * Track events that arrived with no pending handler, keyed by "<mid>:<kind>". A later
     * consumerCreationTask with the same key takes them out, and they are also dropped when their
     * track ends.
     */
    private val unknownTracksMap = mutableMapOf<String, TrackEvent>()

    internal var consumerCounter = 0

    internal val dataChannelMutex = Mutex()

    internal val _dataChannels = mutableMapOf<String, DataChannel>()

    /**
     * A read-only view of _dataChannels itself, so changes made through _dataChannels show here.
     */
    val dataChannels: Map<String, DataChannel> = _dataChannels

    private fun isConnected(): Boolean {
        return sfuConnectionState == SfuConnectionState.Connected;
    }

    fun isCurrentlyConnected(): Boolean {
        return isConnected()
    }

    /**
     * Builds the run options and points onTrackHandler at OnTrackHandler bound to this transport,
     * so every remote track ends in onTrack.
     */
    suspend fun init() {

        val handlerOptions = HandlerRunOptions(
            direction = this.options.direction,
            iceServers = this.options.iceServers,
            iceTransportPolicy = this.options.iceTransportPolicy,
            additionalSettings = this.options.additionalSettings,
            proprietaryConstraints = this.options.proprietaryConstraints,
            onTrackHandler = OnTrackHandler(this)::invoke
        )
        this.handler.init(
            handlerOptions
        );
        // Launched after handler.init so handler events reach TransportEventCollector for as long
        // as coroutineScope lives.
        coroutineScope.launch {
            handler.observer.collect(TransportEventCollector(this@Transport))
        }
    }

    /**
     * Unlike close, this leaves the handler, consumers and the closed flag alone. It deactivates
     * each producer's sender before closing that producer with the given reason.
     */
    suspend fun closeProducersLocally(reason: String = REASON_TRANSPORT_CLOSED) {
        val producers = drainProducersForClose(producerMutex, producers)
        closeProducerSendersLocally(
            producersToClose = producers,
            handler = handler,
            logger = logger,
            reason = reason,
        )
    }

    /**
     * closed is set before the first suspension, so a second close that starts while this one is
     * suspended returns at once.
     */
    suspend fun close() {
        if (this.closed) {
            return;
        }

        logger.traceLog("RtkMediaClient: Transport: close()");

        this.closed = true;

        this.handler.close();
        // The handler is already closed here. Producers are drained under producerMutex and closed
        // without sender deactivation.
        for (producer in drainProducersForClose(producerMutex, producers)) {
            producer.close(REASON_TRANSPORT_CLOSED);
        }
        // Iterates a copy, because closing a consumer fires the listener from handleConsumer,
        // which removes entries from the live map.
        val consumers = ArrayList(this.consumers.values)
        for (consumer in consumers) {
            consumer.close(REASON_TRANSPORT_CLOSED);
        }

        this.consumers.clear();
        this.consumerTrackPool.clear();
        this.consumerTrackEvents.clear();

        this.observer.emit(SfuEmitData(SfuMediaEvents.Close()))
    }

    suspend fun getStats(): RtcStatsReport {
        if (this.closed) {
            throw IllegalStateException("closed");
        }

        return this.handler.getTransportStats();
    }

    /**
     * Sends the handler's offer as Connect and waits with no timeout for ConnectAnswer. It then
     * passes the answer SDP to the callback from handler.connect. sfuConnectionState is not
     * changed here.
     */
    suspend fun connect() {
        logger.traceLog("RtkMediaClient: Connecting transport: " + this.id);
        try {
            val connectResult = this.handler.connect();
            this.observer.emit(
                SfuEmitData(SfuMediaEvents.Connect(connectResult.offerSdp))
            );

            // first only sees answers emitted after it subscribes. It has no timeout, so connect
            // suspends until a ConnectAnswer arrives. Failures are logged and rethrown.
            val res = externalObserver.first(ConnectAnswerFilter()::invoke)
            // Any other event type throws ClassCastException here; the catch below logs it and
            // rethrows it.
            val event = res.event as SfuMediaEvents.ConnectAnswer
            connectResult.callback.invoke(event.sdp)
        } catch (e: Exception) {
            logger.traceLog("RtkMediaClient: Transport: Failed to connect - " + e)
            throw e
        }
    }

    suspend fun restartIce(): GenericHandlerResult {
        logger.traceLog("RtkMediaClient: Transport: restartIce()");
        if (this.closed) {
            throw IllegalStateException("closed");
        }
        return this.handler.restartIce();
    }

    suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("RtkMediaClient: Transport: updateIceServers()");
        if (this.closed) {
            throw IllegalStateException("closed");
        }
        this.handler.updateIceServers(iceServers);
    }

    /**
     * The whole sequence runs under producerMutex, so producers are created one at a time and
     * drainProducersForClose waits for an in-flight produce.
     */
    suspend fun produce(options: ProducerOptions): Producer {
        return producerMutex.withLock {

            // Checks run in order: missing track, then wrong direction, then ended track; the
            // first failure wins.
            if (options.track == null) {
                throw Exception("TypeError: Missing Track");
            } else if (this.direction != RtpTransceiverDirection.SendOnly) {
                throw UnsupportedOperationException("Not a sending transport");
            } else if (options.track.readyState is MediaStreamTrackState.Ended) {
                throw IllegalStateException("Track ended");
            }

            // The wait happens while producerMutex is held, so every other produce call queues
            // behind it.
            if (!isConnected()) {
                connectionDeferred.await();
            }

            val encodings = options.encodings ?: listOf()
            // Only a Boolean true counts; a string "true" or a missing key gives false.
            val screenShare = options.appData?.get("screenShare") == true

            val sendOptions = HandlerSendOptions(
                track = options.track,
                stream = options.stream,

                screenShare = screenShare,
                encodings = encodings.filterNotNull().toMutableList(),
                codecOptions = options.codecOptions?.filterNotNull()?.toMutableList()
            );

            val result = handler.send(sendOptions);

            // "mid" is put first, so a caller appData entry named "mid" replaces the transceiver
            // mid sent to the server.
            val appData = mutableMapOf<String, Any?>()
            appData["mid"] = result.mid
            options.appData?.let { appData.putAll(it) }

            // paused is true only when disableTrackOnPause is explicitly true and the track is
            // disabled. A null disableTrackOnPause gives false here even though the Producer below
            // defaults it to true.
            val map = mapOf(
                "offer" to result.offerSdp,
                "kind" to options.track.kind,
                "paused" to (options.disableTrackOnPause == true && !options.track.enabled),

                "appData" to appData,
                "codecOptions" to options.codecOptions,
                "producingTransportId" to this.serverId
            )

            this.observer.emit(
                SfuEmitData(SfuMediaEvents.Produce(map as Map<String, Any>),)
            );

            // The server reply must carry a SessionDescription under "answer" and a String under
            // "producerId"; otherwise the casts below throw.
            val res = externalObserver.awaitProduceAnswer()
            val event = res.event as SfuMediaEvents.ProduceAnswer
            val answer = event.map["answer"] as SessionDescription;
            val producerId = ProducerId(event.map["producerId"] as String)
            // The answer goes to the callback returned by send before the Producer is built and
            // registered.
            result.callback.invoke(answer)
            // The transceiver mid becomes the producer's localId. It is the key for the E2EE
            // transceiver lookup below and for deactivateSender.
            val localId = result.mid

            // Defaults: stopTracks and disableTrackOnPause are true, and zeroRtpOnPause is false.
            // The Producer gets the caller's appData, without the added "mid".
            val producer = Producer(
                InternalProducerOptions(
                    localId = localId,
                    id = producerId,
                    handler = this.handler,
                    track = options.track,
                    stopTracks = options.stopTracks ?: true,
                    disableTrackOnPause = options.disableTrackOnPause ?: true,
                    zeroRtpOnPause = options.zeroRtpOnPause ?: false,
                    appData = options.appData ?: mapOf()
                ),
                coroutineScope,
                logger
            );

            logger.traceLog("RtkMediaClient: Transport: " + producer.kind + " producer created " + producer.id)

            // Registered before NewProducer is emitted, so listeners of that event can already
            // find the producer in producers.
            this.producers[producerId] = producer;

            // Forget the producer once it reports that it has been closed
            coroutineScope.launch {
                watchProducerClose(this@Transport, producer)
            }

            this.observer.emit(SfuEmitData(SfuMediaEvents.NewProducer(producer)));

            // E2EEProducerActive needs the RTP sender from the transceiver at localId; if none is
            // found, only a trace is logged.
            if (options.appData?.get("e2ee") == true) {
                val sender = handler.mapMidTransceiver.get(localId)?.sender

                if (sender == null) {
                    logger.traceLog("RtkMediaClient: Transport: E2EE sender not found for localId=$localId, E2EEProducerActive not emitted")
                } else {
                    observer.emit(
                        SfuEmitData(
                            SfuMediaEvents.E2EEProducerActive(
                                producerId = producerId,
                                sender = sender,
                                appData = options.appData
                            )
                        )
                    )
                }
            }

            producer
        }

    }

    /**
     * Returns one deferred per entry in the server's consumersMap, not per requested producer. The
     * deferreds may still be pending when this returns.
     */
    suspend fun consume(producers: List<ProducerState>): List<CompletableDeferred<Consumer>> {
        return consumerMutex.withLock {

            // If the caller was cancelled while waiting for consumerMutex, this throws before any
            // request is sent.
            currentCoroutineContext().ensureActive()
            logger.traceLog("RtkMediaClient: Transport: consume() with producers = $producers")

            if (this.closed) {
                throw IllegalStateException("closed");
            } else if (this.direction != RtpTransceiverDirection.RecvOnly) {
                throw UnsupportedOperationException("Not a receiving transport");
            }

            if (!isConnected()) {
                connectionDeferred.await();
            }

            val deferredResults = mutableListOf<CompletableDeferred<Consumer>>()

            this.observer.emit(
                SfuEmitData(SfuMediaEvents.ConsumePeer(producers))
            );

            val res = externalObserver.first(ConsumePeerAnswerFilter()::invoke)
            val event = res.event as SfuMediaEvents.ConsumePeerAnswer

            val entries = event.consumersMap;

            // Keys are producer ids and values are consumer states. The added "screenShare" entry
            // replaces any screenShare key from the server appData, because the right side of +
            // wins.
            for (entry in entries) {
                val producerId = entry.key;
                val consumerState = entry.value;

                val consumerCreationTaskOptions =
                    ConsumerCreationTaskOptions(
                        consumerId = ConsumerId(consumerState.consumerId),
                        trackId = consumerState.trackId,
                        streamId = consumerState.streamId,
                        screenShare = consumerState.screenShare,
                        paused = consumerState.paused,
                        kind = consumerState.kind,
                        producingPeerId = consumerState.producingPeerId,
                        producingTransportId = consumerState.producingTransportId,
                        mimeType = consumerState.mimeType,
                        producerId = producerId,
                        appData =
                        consumerState.appData +
                                mapOf(
                                    "screenShare" to consumerState.screenShare
                                )
                    );

                // Handlers are registered before Renegotiate is emitted, so tracks that arrive
                // during renegotiation find a waiting task.
                deferredResults.add(this.consumerCreationTask(consumerCreationTaskOptions));
            }

            this.observer.emit(
                SfuEmitData(SfuMediaEvents.Renegotiate(event.sdp))
            );

            // The renegotiate answer is only logged; consume suspends here until it arrives.
            val resAnswer = externalObserver.first(RenegotiateAnswerFilter()::invoke)
            val renegotiateAnswer = resAnswer.event as SfuMediaEvents.RenegotiateAnswer
            logger.traceLog("RtkMediaClient: Transport: Renegotiate answer "+ renegotiateAnswer)


            // withLock is inline, so this returns from consume itself and releases consumerMutex
            // on the way out.
            return deferredResults;
        }
    }


    /**
     * Reacts to the consumer's first close event only. It drops the consumer and its transceiver
     * mapping, then emits E2EEConsumerInactive when appData["e2ee"] is Boolean true.
     */
    internal fun handleConsumer(consumer: Consumer, scope: CoroutineScope) {
        CloseEventFlow(consumer.observer).take(1).onEach {
            this.consumers.remove(consumer.id);

            this.handler.mapMidTransceiver.remove(consumer.localId)


            if (consumer.appData?.get("e2ee") == true) {
                observer.emit(SfuEmitData(SfuMediaEvents.E2EEConsumerInactive(consumer.id, consumer.peerId,)))
            }
        }.launchIn(scope)
    }

    /**
     * Resolves a consumer along one of three paths: a pooled track under the consumer id, an
     * earlier unmatched track under the dedupe key, or a handler registered for onTrack. Every
     * path races the 5-second timer.
     */
    private suspend fun consumerCreationTask(options: ConsumerCreationTaskOptions): CompletableDeferred<Consumer> {
        // For example, a streamId of "s1" with a video kind gives a key like "s1:video". onTrack
        // builds its key from the transceiver mid, so the two meet only when streamId equals that
        // mid.
        val dedupeId = options.streamId + ":" + options.kind;

        val error = ConsumerCreationTaskException(
            options = options,
        )

        val deferredConsumer = CompletableDeferred<Consumer>();

        // After 5 seconds the pending handler is removed and the deferred fails with the error
        // marked isTimedOut. If the deferred already completed, completeExceptionally has no
        // effect. Such errors can be passed to retryFailedConsumerCreationTasks.
        val timeoutTimer = coroutineScope.launch {
            delay(5.seconds);
            if (isActive) {
                consumerTrackEvents.remove(dedupeId);
                error.isTimedOut = true;
                deferredConsumer.completeExceptionally(error);
            }
        }


        // ConsumeHandler gets the timer, the deferred and the shared error object along with this
        // transport and the options.
        val consumeHandler: suspend (ConsumerTrackEvent) -> Unit =
            ConsumeHandler(timeoutTimer, deferredConsumer, error, this, options)::invoke

        // Get or create WebRTC track
        val poolEvent = this.consumerTrackPool.get(options.consumerId);

        // Track picked up from a previous update
        if (poolEvent != null) {
            // A pooled event missing its track or transceiver registers nothing, so the deferred
            // is left for the timer to fail.
            if (poolEvent.track != null && poolEvent.transceiver != null) {
                consumeHandler(poolEvent);
            }
        } else {
            // Trying to restore lost track event,
            // That can be case when this consumer recreated and its track event
            // have been occurred earlier
            val unknownTrack = this.unknownTracksMap.get(dedupeId);

            if (unknownTrack != null) {
                this.unknownTracksMap.remove(dedupeId);

                val trackEvent = ConsumerTrackEvent(
                    mid = unknownTrack.transceiver.mid,
                    receiver = unknownTrack.receiver,
                    track = unknownTrack.track,
                    transceiver = unknownTrack.transceiver,
                )
                consumeHandler(trackEvent);
            } else {
                // onTrack invokes this handler when a track with this key arrives, then removes
                // it.
                consumerTrackEvents[dedupeId] = consumeHandler;
            }
        }

        return deferredConsumer;
    }

    /**
     * Scans the remote SDP's media sections whose m-line type matches the track kind in lowercase.
     * The result is the id of the last ssrc entry whose space-separated value contains the track
     * id. For example, id "1234" with value "s1 t1" gives 1234 for track "t1". With no match it is
     * null, and a null remote description throws.
     */
    internal fun getConsumerSsrc(track: MediaStreamTrack?): Long? {
        var ssrc: Long? = null
        val remoteDescription = this.handler.pc.remoteDescription;

        val parsedSdp = SdpSession(remoteDescription?.sdp!!)
        parsedSdp.media.forEach {
            if (it.mline?.type == track?.kind.toString().lowercase()) {
                it.ssrcs.forEach {
                    val containsTrackData = it.value?.split(" ")?.contains(track?.id) ?: false
                    if (containsTrackData) {
                        ssrc = it.id.toLongOrNull()
                    }
                }
            }
        }

        return ssrc
    }

    /**
     * Pools every remote track by its id, then either hands it to the waiting consumer task with
     * key "<mid>:<kind>" or parks it in unknownTracksMap.
     */
    internal suspend fun onTrack(event: TrackEvent) {
        val mid = event.transceiver.mid;
        val track = event.track;

        val dedupeId = "$mid:${track?.kind}"
        val trackId = track?.id
        val convertedTrackId = if (trackId != null) ConsumerId(trackId) else null

        // When the track ends, its pool entry and any parked event are dropped, so a later
        // consumer task cannot pick up a dead track.
        track?.onEnded?.onEach {
            this.consumerTrackPool.remove(convertedTrackId)
            this.unknownTracksMap.remove(dedupeId)
        }?.launchIn(coroutineScope)

        val consumerTrackEvent = ConsumerTrackEvent(
            mid = event.transceiver.mid,
            receiver = event.receiver,
            track = event.track,
            transceiver = event.transceiver,
        )

        // Pool track
        this.consumerTrackPool[convertedTrackId!!] = consumerTrackEvent

        // The key combines the transceiver mid and track kind, e.g. "3:audio".
        val deferredTrack = this.consumerTrackEvents.get(dedupeId);

        if (deferredTrack != null) {
            // The handler is invoked before the entry is removed, so the removal happens only
            // after the handler returns.
            deferredTrack.invoke(consumerTrackEvent)
            this.consumerTrackEvents.remove(dedupeId);
        } else {
            logger.traceWarning("RtkMediaClient: Transport: Track event handler not found for key = " + dedupeId)
            this.unknownTracksMap[dedupeId] = event;
        }
    }

    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        handler.pc.setRemoteDescription(sdp);
    }

    private suspend fun setLocalDescription(sdp: SessionDescription) {
        handler.pc.setLocalDescription(sdp)
    }

    /**
     * Applies the remote offer and builds an answer. It rewrites the answer's audio sections, sets
     * the rewritten answer as the local description and returns it.
     */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        this.setRemoteDescription(offer);
        val answer = this.handler.pc.createAnswer(OfferAnswerOptions())

        val parsedSDP = SdpSession(answer.sdp);

        // Audio sections keep only a NACK feedback entry for their first payload type
        val list = parsedSDP.media.toList().map {
            if (it.mline?.type == "audio") {
                val payloads = it.mline!!.fmt
                // The first payload type of the m-line format list is used; a format "111 63 9"
                // gives a single "111 nack" entry. A non-numeric first token makes toInt throw.
                val payload = payloads.split(" ").first().toInt()
                val opusRtcpFb = SdpRtcpfb(payload.toString(), "nack", null)
                it.rtcpFb = mutableListOf(opusRtcpFb)
                it
            } else {
                it
            }
        }

        parsedSDP.media = list.toMutableList();


        // The rewritten SDP text keeps the original answer type.
        val rewrittenAnswer = SessionDescription(answer.type, parsedSDP.write())

        setLocalDescription(rewrittenAnswer)

        return rewrittenAnswer;
    }

    /**
     * Re-runs each failed task with its original options and keeps their order. It runs without
     * consumerMutex and sends no ConsumePeer or Renegotiate.
     */
    suspend fun retryFailedConsumerCreationTasks(tasks: List<ConsumerCreationTaskException>): List<CompletableDeferred<Consumer>> {
        val results = mutableListOf<CompletableDeferred<Consumer>>();

        for (task in tasks) {
            val options = task.options
            results.add(consumerCreationTask(options));
        }

        return results;
    }
}

/**
 * Passed to Producer.close by close(), and the default reason for closeProducersLocally and
 * closeProducerSendersLocally.
 */
const val REASON_TRANSPORT_CLOSED = "transport closed"

const val REASON_DISCONNECTION_CLEANUP = "disconnection cleanup"

/**
 * Atomically detach every tracked producer from this transport for disconnect-cleanup teardown.
 *
 * The snapshot is taken and [producers] is cleared while holding [producerMutex].
 */
internal suspend fun drainProducersForClose(
    producerMutex: Mutex,
    producers: MutableMap<ProducerId, Producer>,
): List<Producer> =
    producerMutex.withLock {
        // The copy and the clear both happen under the lock, so a produce cannot add a producer
        // between them.
        producers.values.toList().also { producers.clear() }
    }

/**
 * Deactivate the local WebRTC sender for each [producersToClose] and run [Producer.close].
 *
 * Failures to deactivate a sender are logged via [logger] and swallowed so one bad sender cannot
 * abort the cleanup of the rest.
 *
 * @param reason passed to [Producer.close]. Defaults to [REASON_TRANSPORT_CLOSED].
 */
internal suspend fun closeProducerSendersLocally(
    producersToClose: List<Producer>,
    handler: HandlerInterface,
    logger: IMediaClientLogger,
    reason: String = REASON_TRANSPORT_CLOSED,
) {
    producersToClose.forEach { producer ->
        try {
            handler.deactivateSender(producer.localId)
        } catch (e: Exception) {
            logger.traceWarning(
                "RtkMediaClient: Transport: failed to deactivate sender for producer=${producer.id} localId=${producer.localId}: $e",
            )
        }
        // Runs whether or not deactivation succeeded.
        producer.close(reason)
    }
}
