/*
 * Turns a receiver track event into a registered Consumer and settles the pending
 * consumer-creation deferred. It records the track's mid against its transceiver and receiver in
 * the transport handler, builds the Consumer from the creation options plus the track, stores it
 * in the transport's consumer map, hands it to the transport and announces it on the observer.
 * Each path out of invoke cancels the timeout job and completes the deferred: with the consumer on
 * success, or with the prepared exception when the track has already ended or any step throws.
 */
package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.consumer.Consumer
import com.mireto.media.webrtc.consumer.ConsumerCreationTaskException
import com.mireto.media.webrtc.consumer.ConsumerCreationTaskOptions
import com.mireto.media.webrtc.consumer.ConsumerOptions
import com.mireto.media.webrtc.consumer.ConsumerTrackEvent
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Handles the creation and setup of a consumer after a receiver track has been successfully opened
 * by the engine.
 *
 * @property transport Reference to the transport instance managing the consumer lifecycle
 * @property timeoutTimer Job that is cancelled once consumer creation succeeds or fails
 * @property deferredConsumer CompletableDeferred that will be completed with the consumer or error
 * @property options Configuration options for consumer creation
 * @property exception Pre-allocated exception used to fail [deferredConsumer] if consumer creation fails
 */
internal class ConsumeHandler(
    private val timeoutTimer: Job,
    private val deferredConsumer: CompletableDeferred<Consumer>,
    private val exception: ConsumerCreationTaskException,
    private val transport: Transport,
    private val options: ConsumerCreationTaskOptions,
) {
    suspend operator fun invoke(receiverTrackData: ConsumerTrackEvent) {
        // Create a consumer after receiver was created.
        try {
            // The return inside this let leaves invoke itself, so the success completion after the
            // block is skipped for an ended track.
            val consumer: Consumer = receiverTrackData.let {
                // A null track gives a null readyState, so it passes this check and instead fails
                // at the track!! dereference below, landing in the catch.
                if (it.track?.readyState is MediaStreamTrackState.Ended) {
                    timeoutTimer.cancel()
                    deferredConsumer.completeExceptionally(exception)
                    return
                }
                // The mid serves as the consumer's local id and as the key into both handler maps,
                // so later lookups by local id find this transceiver and receiver.
                val consumerLocalId: String = it.mid
                transport.handler.mapMidTransceiver[consumerLocalId] = it.transceiver!!
                transport.handler.mapMidReceiver.put(consumerLocalId, it.receiver)
                it.track!!.enabled = true
                val consumer: Consumer =
                    Consumer(
                        ConsumerOptions(
                            id = options.consumerId,
                            producerId = options.producerId,
                            producingPeerId = options.producingPeerId,
                            producingTransportId = options.producingTransportId,
                            kind = it.track.kind,
                            paused = options.paused,
                            mimeType = options.mimeType,
                            appData = options.appData,
                            localId = consumerLocalId,
                            handler = transport.handler,
                            track = it.track,
                            ssrc = transport.getConsumerSsrc(it.track),
                        ),
                        transport.coroutineScope,
                        transport.logger,
                    )
                // The consumer map is keyed by the server-side consumer id from the options, not
                // by the local mid.
                transport.consumers.put(options.consumerId, consumer)
                transport.consumerCounter += 1
                transport.handleConsumer(consumer, transport.coroutineScope)

                transport.logger.traceLog(
                    "RtkMediaClient: Transport: Consumer created for " +
                        "producerId = ${options.producerId} " +
                        "trackId = ${options.trackId} " +
                        "producingPeerId = ${options.producingPeerId} " +
                        "+ kind = ${options.kind}",
                )
                // NewConsumer is emitted before any E2EE event, so observers see the consumer
                // before its encryption activation.
                transport.observer.emit(SfuEmitData(SfuMediaEvents.NewConsumer(consumer)))

                // Elvis binds tighter than ==, so this is true only when the e2ee entry is a
                // Boolean true; a missing or non-Boolean entry counts as false.
                if (options.appData["e2ee"] as? Boolean ?: false == true) {
                    transport.observer.emit(
                        SfuEmitData(
                            SfuMediaEvents.E2EEConsumerActive(
                                consumerId = options.consumerId,
                                receiver = it.receiver,
                                participantId = options.producingPeerId,
                                appData = options.appData as Map<String, Any>,
                            ),
                        ),
                    )
                }
                // The consumer is the value of the let block and becomes the result assigned
                // above.
                consumer
            }
            timeoutTimer.cancel()
            // Completion happens only after the timer is cancelled; if the deferred was already
            // completed elsewhere, complete has no effect.
            deferredConsumer.complete(consumer)
        } catch (e: Exception) {
            // Any failure, including a null transceiver or track, ends here and fails the deferred
            // with the pre-allocated exception rather than the caught one.
            transport.logger.traceLog("ConsumerDebug: Error while creating consumer: $e")
            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(exception)
        }
    }
}
