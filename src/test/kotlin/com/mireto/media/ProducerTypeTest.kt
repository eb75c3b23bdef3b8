/*
 * Checks ProducerType.fromState: the kind string and the screen-share flag choose one of four
 * types, so "audio" with screenShare true gives SCREENSHARE_AUDIO, and any other kind, such as
 * "data", throws IllegalStateException.
 */
package com.mireto.media

import com.mireto.media.webrtc.producer.ProducerId
import com.mireto.media.webrtc.producer.ProducerState
import com.mireto.media.webrtc.producer.ProducerType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ProducerTypeTest {
    private fun state(kind: String, screenShare: Boolean) =
        ProducerState(ProducerId("p"), "peer", "transport", kind, false, screenShare, "x")

    @Test
    fun `kind and screen share map to a producer type, other kinds throw`() {
        assertEquals(ProducerType.CAM, ProducerType.fromState(state("video", false)))
        assertEquals(ProducerType.SCREENSHARE_VIDEO, ProducerType.fromState(state("video", true)))
        assertEquals(ProducerType.MIC, ProducerType.fromState(state("audio", false)))
        assertEquals(ProducerType.SCREENSHARE_AUDIO, ProducerType.fromState(state("audio", true)))
        assertFailsWith<IllegalStateException> { ProducerType.fromState(state("data", false)) }
    }
}
