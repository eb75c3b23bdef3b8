/*
 * Tests for consuming a remote producer on a receiving transport. Each test builds a Session,
 * produces on a sending transport and then consumes that producer through the ProducerState that
 * stateOf builds. The tests then check the consumer, the transport's consumers map, the remote SDP
 * and the events on the receiving observer. The cases cover the normal path, refusals, a timed-out
 * creation with its retry, and a consumer's pause, resume, stats and close.
 */
package com.mireto.media

import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.consumer.ConsumerCreationTaskException
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.readyState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ConsumerTest {
    @Test
    fun `consume returns a consumer for each producer once its track arrives`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val recv = session.transport(sending = false)
        val producer = send.produce(producerOptions(appData = mapOf("e2ee" to true)))
        // Recording starts before consume so that the NewConsumer, E2EEConsumerActive and
        // Renegotiate events it emits are all caught.
        val events = record(recv.observer)

        val consumer = recv.consume(listOf(stateOf(producer, send))).single().await()
        // runCurrent lets the recording coroutine take in events that were emitted but not yet
        // collected before the assertions read the list.
        runCurrent()

        assertEquals(producer.id, consumer.producerId)
        // The remote description must hold an ssrc line that ties the consumer's ssrc to msid
        // "peer-1", the peer id set by stateOf, and to the consumer track's id.
        assertTrue(recv.handler.pc.remoteDescription!!.sdp.contains("a=ssrc:${consumer.ssrc} msid:peer-1 ${consumer.track.id}"))
        assertSame(consumer, recv.consumers[consumer.id])
        assertSame(consumer, events.filterIsInstance<SfuMediaEvents.NewConsumer>().single().consumer)
        assertEquals(consumer.id, events.filterIsInstance<SfuMediaEvents.E2EEConsumerActive>().single().consumerId)
        // Apart from ConsumePeer, the first event the transport emits must be Renegotiate.
        assertIs<SfuMediaEvents.Renegotiate>(events.first { it !is SfuMediaEvents.ConsumePeer })
    }

    @Test
    fun `consume refuses a closed or a sending transport`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val recv = session.transport(sending = false)
        val state = stateOf(send.produce(producerOptions()), send)
        recv.close()

        assertFailsWith<IllegalStateException> { recv.consume(listOf(state)) }
        assertFailsWith<UnsupportedOperationException> { send.consume(listOf(state)) }
    }

    @Test
    fun `a consumer whose track comes late times out, and its retry takes the track`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val recv = session.transport(sending = false)
        val producer = send.produce(producerOptions())
        // A slow signalling listener holds the renegotiation back past the 5 s timeout.
        backgroundScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // runTest's virtual clock lets this 6 s delay pass without taking real time.
            recv.observer.collect { if (it.event is SfuMediaEvents.ConsumePeer) delay(6.seconds) }
        }

        val task = recv.consume(listOf(stateOf(producer, send))).single()
        val error = assertFailsWith<ConsumerCreationTaskException> { task.await() }

        // isTimedOut marks a timeout failure. Handing the exception back to
        // retryFailedConsumerCreationTasks gives a new task, which succeeds here for the same
        // producer.
        assertTrue(error.isTimedOut)
        assertEquals(producer.id, recv.retryFailedConsumerCreationTasks(listOf(error)).single().await().producerId)
    }

    @Test
    fun `consumer pauses, resumes, reports stats and closes`() = runTest {
        val session = Session(this)
        val send = session.transport(sending = true)
        val recv = session.transport(sending = false)
        val producer = send.produce(producerOptions(appData = mapOf("e2ee" to true)))
        val consumer = recv.consume(listOf(stateOf(producer, send))).single().await()
        // Recording starts after consume, so only the events of pause, resume and close are seen.
        val events = record(recv.observer)

        consumer.pause()
        assertTrue(consumer.paused && !consumer.track.enabled)
        consumer.resume()
        assertTrue(!consumer.paused && consumer.track.enabled)
        // While the consumer is open, getStats gives a single entry whose trackId is the consumer
        // track's id.
        assertEquals(consumer.track.id, consumer.getStats()!!.stats.values.single().members["trackId"])

        consumer.close("gone")
        runCurrent()

        assertTrue(consumer.closed && consumer.track.readyState is MediaStreamTrackState.Ended)
        assertTrue(recv.consumers.isEmpty())
        assertEquals(consumer.id, events.filterIsInstance<SfuMediaEvents.E2EEConsumerInactive>().single().consumerId)
        // Once the consumer is closed, getStats throws IllegalStateException instead of returning
        // null.
        assertFailsWith<IllegalStateException> { consumer.getStats() }
    }
}
