/*
 * Carries the inputs to HandlerInterface.send: a track and its stream, plus an optional
 * screen-share flag and encoding, codec and CodecOptions lists, which default to null.
 */
package com.mireto.media

import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpCodecParameters
import com.shepeliev.webrtckmp.RtpEncodingParameters

class HandlerSendOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val screenShare: Boolean?,
    val encodings: MutableList<RtpEncodingParameters>? = null,
    val codecs: MutableList<RtpCodecParameters>? = null,
    val codecOptions: MutableList<CodecOptions>? = null
)
