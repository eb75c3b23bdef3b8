/*
 * Extends GenericHandlerResult with a mid string and is the result type that send returns.
 */
package com.mireto.media

import com.shepeliev.webrtckmp.SessionDescription

class HandlerSendResult(val mid: String, override val offerSdp: SessionDescription, override val callback: suspend (SessionDescription) -> Any) : GenericHandlerResult(offerSdp, callback)
