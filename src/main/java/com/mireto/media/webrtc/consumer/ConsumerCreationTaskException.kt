/*
 * Creation failure that carries the task's options; isTimedOut defaults to false and stays
 * mutable.
 */
package com.mireto.media.webrtc.consumer

class ConsumerCreationTaskException(
    val options: ConsumerCreationTaskOptions,
    var isTimedOut: Boolean = false,
    val name: String = "Consumer Creation Task Exception",
    override val message: String = "Consumer Creation Failed"
): Exception(message) {
}
