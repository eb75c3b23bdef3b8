/*
 * Module-internal choice between sending and receiving; RECV maps to RecvOnly transceivers and
 * anything else to SendOnly.
 */
package com.mireto.media.webrtc.device

@Suppress("SpellCheckingInspection")
internal enum class Direction {
    SEND,
    RECV,
}
