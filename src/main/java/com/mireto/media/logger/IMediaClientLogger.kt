package com.mireto.media.logger

/**
 * Trace sink for the media client. Callers hand in their own implementation.
 */
interface IMediaClientLogger {
    fun traceLog(message: String)
    fun traceWarning(message: String)
    fun traceError(message: String)
}
