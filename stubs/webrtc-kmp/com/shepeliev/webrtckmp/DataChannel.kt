// Stand-in for the WebRTC KMP engine (com.shepeliev.webrtckmp): a data channel is linked to its
// counterpart on the peer connection at the other end, in this process.
package com.shepeliev.webrtckmp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow

class DataChannel internal constructor(val label: String, val id: Int) {
    private var remote: DataChannel? = null
    private val opened = Channel<Unit>(Channel.UNLIMITED)
    private val closed = Channel<Unit>(Channel.UNLIMITED)
    private val messages = Channel<ByteArray>(Channel.UNLIMITED)

    val onOpen: Flow<Unit> get() = opened.receiveAsFlow()
    val onClose: Flow<Unit> get() = closed.receiveAsFlow()
    val onError: Flow<String> = emptyFlow()
    val onMessage: Flow<ByteArray> get() = messages.receiveAsFlow()

    internal fun link(other: DataChannel) {
        remote = other
        other.remote = this
        opened.trySend(Unit)
        other.opened.trySend(Unit)
    }

    /** Delivers [data] to the linked channel; false when there is none. */
    fun send(data: ByteArray): Boolean = remote?.messages?.trySend(data)?.isSuccess ?: false

    fun close() {
        remote = null
        closed.trySend(Unit)
    }
}
