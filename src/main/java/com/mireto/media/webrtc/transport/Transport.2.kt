package com.mireto.media.webrtc.transport

import com.mireto.media.HandlerInterface
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
        // The values view is live, so it is copied to a list before clear(); clearing first would
        // return an empty list.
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
        // Runs even when deactivation failed, so each producer still closes; an exception from
        // close() itself is not caught and ends the loop.
        producer.close(reason)
    }
}
