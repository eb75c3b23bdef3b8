// Stand-in for the WebRTC KMP engine (com.shepeliev.webrtckmp), which no registry here serves.
// Only the members that the library, its example and the SFU stand-in call; see README.md.
package com.shepeliev.webrtckmp

enum class MediaStreamTrackKind { Audio, Video }

enum class RtpTransceiverDirection { SendOnly, RecvOnly, Inactive }

enum class IceConnectionState { New, Checking, Connected, Completed, Failed, Disconnected, Closed }

enum class IceGatheringState { New, Gathering, Complete }

enum class IceTransportPolicy { All }

enum class BundlePolicy { MaxBundle }

enum class RtcpMuxPolicy { Require }

enum class SessionDescriptionType { Offer, Answer }

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

data class IceServer(val urls: List<String>, val username: String = "", val password: String = "")

data class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val candidate: String)

data class RtcConfiguration(
    val iceServers: List<IceServer> = emptyList(),
    val iceTransportPolicy: IceTransportPolicy = IceTransportPolicy.All,
    val bundlePolicy: BundlePolicy = BundlePolicy.MaxBundle,
    val rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.Require,
)

data class OfferAnswerOptions(val iceRestart: Boolean = false)

class CommonRtpTransceiverInit(
    val direction: RtpTransceiverDirection,
    val streams: List<MediaStream>,
    val encodings: List<RtpEncodingParameters>,
)

/** Codec parameters a caller may pass for sending; the engine offers its own codecs. */
class RtpCodecParameters

data class RtpEncodingParameters(var active: Boolean = true, var maxBitrateBps: Int? = null)

class RtpParameters(val encodings: List<RtpEncodingParameters>)

data class RtcStats(val id: String, val type: String, val members: Map<String, Any?>)

data class RtcStatsReport(val stats: Map<String, RtcStats>)
