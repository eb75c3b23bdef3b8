package com.mireto.media.webrtc.device

import com.mireto.media.HandlerInterface
import com.mireto.media.logger.IMediaClientLogger
import com.mireto.media.sdp.SdpSession
import com.mireto.media.utils.LocalRtpCodecParameters
import com.mireto.media.utils.RTCRtpMediaType
import com.mireto.media.utils.RtcpFeedback
import com.mireto.media.utils.RtpCapabilities
import com.mireto.media.utils.RtpHeaderExtension
import com.mireto.media.webrtc.transport.InternalTransportOptions
import com.mireto.media.webrtc.transport.Transport
import com.mireto.media.webrtc.transport.TransportOptions
import com.shepeliev.webrtckmp.BundlePolicy
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtcpMuxPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive

/**
 * A media device that manages WebRTC transports and RTP capabilities.
 *
 * ```kotlin
 * val device =
 *     MediaDevice(
 *         options =
 *             DeviceOptions(
 *                 handlerFactory = UnifiedPlan.createFactory(logger),
 *             ),
 *         coroutineScope = scope,
 *         logger = logger,
 *     )
 *
 * // Get RTP capabilities for sending
 * val sendCapabilities = device.getSendRtpCapabilities()
 *
 * // Create a send transport
 * val sendTransport = device.createSendTransport(TransportOptions())
 * ```
 *
 * @param options Device configuration options
 * @property coroutineScope Scope for managing coroutines
 * @property logger Logger instance for debugging
 * @property handlerName The name of the handler being used
 */
@OptIn(ExperimentalUuidApi::class)
class MediaDevice(
    options: DeviceOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {
    private val handlerFactory: () -> HandlerInterface

    /** The name of the WebRTC handler being used */
    val handlerName: String
        get() = _handlerName

    private var _handlerName: String

    /**
     * The handler is created here only to read its name and is not kept. Transports receive the
     * factory itself.
     */
    init {
        handlerFactory = options.handlerFactory
        // Handler name.
        val handler = this.handlerFactory()
        _handlerName = handler.name
    }

    /**
     * Probes the platform by building a throwaway peer connection. It offers one audio and one
     * video transceiver in the given direction, then reads codecs and header extensions from that
     * offer. The connection is closed on both success and failure.
     */
    private suspend fun getRtpCapabilities(direction: Direction): RtpCapabilities {
        // Create a temporary peer connection for capabilities detection
        val pc =
            PeerConnection(
                RtcConfiguration(
                    bundlePolicy = BundlePolicy.MaxBundle,
                    iceTransportPolicy = IceTransportPolicy.All,
                    rtcpMuxPolicy = RtcpMuxPolicy.Require,
                ),
            )

        try {
            // Add transceivers to generate SDP offer
            val tempDirection =
                if (direction == Direction.RECV) RtpTransceiverDirection.RecvOnly
                else RtpTransceiverDirection.SendOnly

            pc.addTransceiver(
                null,
                MediaStreamTrackKind.Audio,
                CommonRtpTransceiverInit(tempDirection, emptyList(), emptyList()),
            )
            pc.addTransceiver(
                null,
                MediaStreamTrackKind.Video,
                CommonRtpTransceiverInit(tempDirection, emptyList(), emptyList()),
            )

            // Generate offer SDP
            val options = OfferAnswerOptions()

            // The offer is only parsed and is never set as a local description.
            val offer = pc.createOffer(options)
            val parsedOffer = SdpSession(offer.sdp)

            // Extract RTP capabilities from SDP
            val capabilities = extractRtpCapabilities(parsedOffer)
            pc.close()
            return capabilities
        } catch (e: Exception) {
            // Close errors here are swallowed so the original failure is what propagates.
            try {
                pc.close()
            } catch (e: Exception) {
                // Ignore close errors
            }
            throw e
        }
    }

    /**
     * Get RTP capabilities for sending media.
     *
     * @return [RtpCapabilities] for sending
     */
    suspend fun getSendRtpCapabilities(): RtpCapabilities {
        return getRtpCapabilities(Direction.SEND)
    }

    /**
     * Get RTP capabilities for receiving media.
     *
     * @return [RtpCapabilities] for receiving
     */
    suspend fun getRecvRtpCapabilities(): RtpCapabilities {
        return getRtpCapabilities(Direction.RECV)
    }

    /**
     * Create a send transport for sending media.
     *
     * @param options Transport configuration options
     * @return a [Transport] for sending media
     */
    fun createSendTransport(options: TransportOptions): Transport {
        return createTransport(options, RtpTransceiverDirection.SendOnly)
    }

    /**
     * Create a receive transport for receiving media.
     *
     * @param options Transport configuration options
     * @return a [Transport] for receiving media
     */
    fun createRecvTransport(options: TransportOptions): Transport {
        return createTransport(options, RtpTransceiverDirection.RecvOnly)
    }

    private fun createTransport(
        options: TransportOptions, direction: RtpTransceiverDirection
    ): Transport {

        logger.traceLog("RtkMediaClient: Creating ${direction.name} transport with options: $options")

        // Each transport gets a fresh random UUID as its id.
        val transportId = Uuid.random().toString()

        // iceServers is required, and a null value throws NullPointerException here.
        val transportOptions =
            InternalTransportOptions(
                id = transportId,
                direction = direction,
                handlerFactory = handlerFactory,
                iceServers = options.iceServers!!,
                iceTransportPolicy = options.iceTransportPolicy,
                additionalSettings = options.additionalSettings,
                proprietaryConstraints = options.proprietaryConstraints,
                appData = options.appData,
            )

        return Transport(
            options = transportOptions, coroutineScope = coroutineScope, logger = logger
        )
    }

    private fun extractRtpCapabilities(sdpSession: SdpSession): RtpCapabilities {
        val codecsMap = mutableMapOf<Int, LocalRtpCodecParameters>()
        val headerExtensions = mutableListOf<RtpHeaderExtension>()
        var gotAudio = false
        var gotVideo = false

        for (m in sdpSession.media) {
            // An m-line without a type throws.
            val kind =
                m.mline?.type ?: throw IllegalArgumentException("Required value was null.")
            when (kind.lowercase()) {
                "audio" -> {
                    // Only the first audio and first video m-section are read. Further sections of
                    // the same kind, and other kinds, are skipped.
                    if (gotAudio) continue
                    gotAudio = true
                }

                "video" -> {
                    if (gotVideo) continue
                    gotVideo = true
                }

                else -> continue
            }

            // Map RTP codecs
            m.rtp.forEach { rtp ->
                val codec =
                    LocalRtpCodecParameters(
                        mimeType = RTCRtpMediaType.entries.first { it.value == kind },
                        codecMimeType = "$kind/${rtp.codec}",
                        preferredPayloadType = rtp.payload,
                        clockRate = rtp.rate,
                        channels = rtp.encoding,
                        parameters = mutableMapOf(),
                        rtcpFeedback = mutableListOf(),
                    )
                // Keyed by payload type so fmtp and rtcp-fb lines can find their codec. Audio and
                // video share this map, so a repeated payload type replaces the earlier codec.
                codecsMap[requireNotNull(codec.preferredPayloadType)] = codec
            }

            // Update codecs parameters
            m.fmtp.forEach { fmtp ->
                val parameters = parseParams(fmtp.config).toMutableMap()
                // fmtp lines whose payload type had no rtpmap entry are dropped.
                val codec = codecsMap[fmtp.payload]

                codec?.let { c ->
                    // Normalize profile-level-id value to string
                    parameters["profile-level-id"]?.let {
                        // Stored as a string even when parseParams read it as a number, so 420032
                        // becomes "420032" and keeps its digits as text.
                        parameters["profile-level-id"] = JsonPrimitive(it.content)
                    }
                    // A later fmtp line for the same payload type replaces these parameters
                    // instead of merging with them.
                    c.parameters.clear()
                    c.parameters.putAll(parameters)
                }
            }

            // Update codecs RTCP feedback
            m.rtcpFb.forEach { fb ->
                codecsMap[fb.payload.toInt()]?.rtcpFeedback?.add(
                    RtcpFeedback(type = fb.type, parameter = fb.subtype)
                )
            }

            // Map RTP header extensions
            m.ext.forEach { ext ->
                // Ignore encrypted extensions
                if (ext.encryptUri.isNullOrEmpty()) {
                    // Extensions with an encryption URI are skipped. Others are recorded per media
                    // kind, so one URI may appear for both audio and video.
                    headerExtensions.add(
                        RtpHeaderExtension(
                            mimeType = RTCRtpMediaType.entries.first { it.value == kind },
                            uri = ext.uri,
                            id = ext.value,
                        )
                    )
                }
            }
        }

        // mutableMapOf keeps insertion order, so codecs come out in first-seen payload-type order,
        // and replacing a value keeps its original slot.
        return RtpCapabilities(
            codecs = codecsMap.values.toMutableList(),
            headerExtensions = headerExtensions,
        )
    }

    private fun parseParams(str: String): Map<String, JsonPrimitive> {
        val params = mutableMapOf<String, JsonPrimitive>()
        // For example, "minptime=10;useinbandfec=1" gives minptime=10 and useinbandfec=1, both as
        // numbers.
        val parts = str.split(";")

        for (part in parts) {
            val idx = part.indexOf("=")
            val key: String
            val value: String?

            if (idx == -1) {
                key = part
                value = null
            } else {
                key = part.substring(0, idx).trim()
                value = part.substring(idx + 1).trim()
            }

            // Try parsing as number
            val intValue = value?.toIntOrNull()

            // Values outside Int range or with decimals, like "0.5", fail toIntOrNull and stay
            // strings. A repeated key keeps its last value.
            if (intValue != null) {
                params[key] = JsonPrimitive(intValue)
            } else {
                params[key] = JsonPrimitive(value)
            }
        }

        return params
    }
}
