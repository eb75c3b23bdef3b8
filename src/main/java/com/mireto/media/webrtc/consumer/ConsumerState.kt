/*
 * Holds the identifiers tying a consumer to its producer, track and stream.
 */
package com.mireto.media.webrtc.consumer

import com.mireto.media.webrtc.producer.ProducerId

class ConsumerState(
  val producerId: ProducerId,
  val consumerId: ConsumerId,
  val trackId: String,
  val streamId: String
) {
  /**
   * Renders every field, each value wrapped in quotes.
   */
  override fun toString(): String =
    "ConsumerState(producerId='$producerId', consumerId='$consumerId', trackId='$trackId', streamId='$streamId')"
}
