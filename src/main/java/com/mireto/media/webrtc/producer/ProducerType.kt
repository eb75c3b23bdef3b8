/*
 * Classifies a producer as camera, microphone, or screen-share video or audio.
 */
package com.mireto.media.webrtc.producer

enum class ProducerType {
    CAM,
    MIC,
    SCREENSHARE_VIDEO,
    SCREENSHARE_AUDIO;

    companion object {
        /**
         * Only kinds "video" and "audio" map, and screenShare selects the screen-share variant;
         * for example, "audio" with screenShare true gives SCREENSHARE_AUDIO, and any other kind
         * throws.
         */
        fun fromState(state: ProducerState) = when (state.kind) {
            "video" -> if (state.screenShare) SCREENSHARE_VIDEO else CAM
            "audio" -> if (state.screenShare) SCREENSHARE_AUDIO else MIC
            else -> throw IllegalStateException("Unknown producer type: ${state.kind}")
        }

    }
}
