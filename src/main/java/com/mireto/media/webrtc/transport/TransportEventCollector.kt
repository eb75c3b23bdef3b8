/*
 * Turns unified-plan events into SFU events on the owning Transport's observer, reading and
 * writing that transport's shared state as it goes. Connection state changes update
 * sfuConnectionState and settle or replace connectionDeferred, the deferred that connection
 * waiters await. ICE candidates are forwarded as they arrive. Data channel messages get a wrapper
 * cached per channel label, are decoded from JSON chunks, and are emitted only once a whole
 * message is assembled. Any other event type is ignored.
 */
package com.mireto.media.webrtc.transport

import com.mireto.media.webrtc.SfuConnectionState
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.UnifiedPlanEmitData
import com.mireto.media.webrtc.UnifiedPlanEvents
import com.mireto.media.webrtc.datachannel.DCMessageChunked
import com.shepeliev.webrtckmp.DataChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Collects unified-plan events and translates them into SFU-level events emitted to the
 * [Transport] observer.
 */
internal class TransportEventCollector(
    private val transport: Transport
) : FlowCollector<UnifiedPlanEmitData> {

    override suspend fun emit(value: UnifiedPlanEmitData) {
        when (value.event) {
            is UnifiedPlanEvents.ConnectionStateChange -> {
                // A repeated state is dropped entirely: nothing is logged, the deferred is
                // untouched, and nothing is re-emitted.
                if (value.event.state != transport.sfuConnectionState) {
                    transport.logger.traceLog(
                        "RtkMediaClient: ${transport.direction} Transport: Connection state changed to ${value.event.state.name}"
                    )

                    // The state is stored before the deferred is settled, so code resumed by the
                    // deferred already reads the new state.
                    transport.sfuConnectionState = value.event.state

                    when (value.event.state) {
                        SfuConnectionState.Connected -> {
                            // If the deferred was already settled, for example Failed then
                            // Connected without passing through New or Connecting, complete
                            // returns false and has no effect.
                            transport.connectionDeferred.complete(Unit)
                        }
                        SfuConnectionState.Failed -> {
                            // Callers of await on this deferred get this IllegalStateException
                            // rethrown.
                            transport.connectionDeferred.completeExceptionally(
                                IllegalStateException("Transport connection failed")
                            )
                        }
                        SfuConnectionState.New, SfuConnectionState.Connecting -> {
                            // A new connection attempt needs a fresh deferred once the previous one settled
                            if (transport.connectionDeferred.isCompleted) {
                                // Callers that already hold the old deferred keep it; only later
                                // reads of the field see the new one.
                                transport.connectionDeferred = CompletableDeferred()
                            }
                        }
                        else -> {}
                    }

                    // This check comes after the state bookkeeping, so the state and deferred are
                    // still updated on a closed transport.
                    if (!transport.closed) {
                        transport.observer.emit(
                            SfuEmitData(
                                SfuMediaEvents.ConnectionStateChanged(value.event.state)
                            )
                        )
                    }
                }
            }

            is UnifiedPlanEvents.IceCandidate -> {
                if (!transport.closed) {
                    transport.observer.emit(
                        SfuEmitData(
                            SfuMediaEvents.IceCandidate(value.event.candidate)
                        )
                    )
                }
            }

            is UnifiedPlanEvents.DataChannelMessage -> {
                val data = value.event.map
                // These casts sit outside both try blocks, so a missing or wrongly typed entry
                // throws out of emit.
                val rtcDataChannel = data["channel"] as DataChannel

                // The lock makes lookup-and-insert atomic, so concurrent messages on a new label
                // share one wrapper and its chunk state.
                val dataChannel = transport.dataChannelMutex.withLock {
                    transport._dataChannels.getOrPut(rtcDataChannel.label) {
                        com.mireto.media.webrtc.datachannel.DataChannel(rtcDataChannel, transport.logger)
                    }
                }

                val messageText = data["message"] as String

                transport.logger.traceLog(
                    "RtkMediaClient: Transport: DataChannel message received - $messageText on ${rtcDataChannel.id} ${rtcDataChannel.label}"
                )

                // A chunk that fails to parse is logged and dropped; return ends only this emit
                // call, and collection continues with later events.
                val messageChunk = try {
                    Json.decodeFromString(DCMessageChunked.serializer(), messageText)
                } catch (e: Exception) {
                    transport.logger.traceLog("RtkMediaClient: Transport: Error parsing datachannel message chunk - $e")
                    return
                }

                try {
                    // Null until all chunks of the message have arrived
                    val parsedMessage = dataChannel.processMessage(messageChunk) ?: return

                    transport.observer.emit(
                        SfuEmitData(
                            SfuMediaEvents.DataChannelMessage(
                                mapOf("channel" to dataChannel, "parsedMessage" to parsedMessage)
                            )
                        )
                    )
                } catch (e: Exception) {
                    // Assembly errors are logged and swallowed, so one bad message does not stop
                    // collection.
                    transport.logger.traceWarning("RtkMediaClient: Transport: Error assembling datachannel message chunks - $e")
                }
            }

            else -> {}
        }
    }
}
