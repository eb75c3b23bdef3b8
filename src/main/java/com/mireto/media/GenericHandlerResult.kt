/*
 * Pairs an offer SDP with a suspend callback; it is open so HandlerSendResult can extend it.
 */
package com.mireto.media

import com.shepeliev.webrtckmp.SessionDescription

open class GenericHandlerResult(open val offerSdp: SessionDescription, open val callback: suspend (SessionDescription) -> Any)
