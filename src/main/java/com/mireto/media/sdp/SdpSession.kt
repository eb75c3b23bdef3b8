package com.mireto.media.sdp

/** `m=<type> <port> <proto> <fmt>`; fmt is the space-separated payload list. */
data class SdpMLine(val type: String, val port: Int, val proto: String, val fmt: String)

/** `a=rtpmap:<payload> <codec>/<rate>[/<encoding>]` */
data class SdpRtp(val payload: Int, val codec: String, val rate: Int?, val encoding: Int?)

/** `a=fmtp:<payload> <config>` */
data class SdpFmtp(val payload: Int, val config: String)

/** `a=rtcp-fb:<payload> <type>[ <subtype>]`; the payload may be `*`. */
data class SdpRtcpfb(val payload: String, val type: String, val subtype: String?)

/** `a=extmap:<value>[/<direction>] [<encryptUri> ]<uri>` */
data class SdpExt(val value: Int, val uri: String, val encryptUri: String?)

/** `a=ssrc:<id> <attribute>[:<value>]` */
data class SdpSsrc(val id: String, val attribute: String, val value: String?)

/**
 * One media section. Codec lines (rtpmap, fmtp, rtcp-fb) are written from [rtp], [fmtp] and
 * [rtcpFb] where the first of them stood; every other line is written back as it was read.
 */
class SdpMedia(var mline: SdpMLine?) {
    var rtp = mutableListOf<SdpRtp>()
    var fmtp = mutableListOf<SdpFmtp>()
    var rtcpFb = mutableListOf<SdpRtcpfb>()
    val ext = mutableListOf<SdpExt>()
    val ssrcs = mutableListOf<SdpSsrc>()

    /** Raw lines in order; null marks where the codec lines go. */
    internal val lines = mutableListOf<String?>()

    internal fun codecLines(): List<String> {
        val out = mutableListOf<String>()
        for (r in rtp) {
            out += "a=rtpmap:${r.payload} ${r.codec}/${r.rate}" + (r.encoding?.let { "/$it" } ?: "")
            rtcpFb.filter { it.payload == r.payload.toString() }.forEach { out += fbLine(it) }
            fmtp.filter { it.payload == r.payload }.forEach { out += fmtpLine(it) }
        }
        val payloads = rtp.map { it.payload }
        rtcpFb.filter { it.payload.toIntOrNull() !in payloads }.forEach { out += fbLine(it) }
        fmtp.filter { it.payload !in payloads }.forEach { out += fmtpLine(it) }
        return out
    }

    private fun fmtpLine(fmtp: SdpFmtp) = "a=fmtp:${fmtp.payload} ${fmtp.config}"

    private fun fbLine(fb: SdpRtcpfb) = "a=rtcp-fb:${fb.payload} ${fb.type}" + (fb.subtype?.let { " $it" } ?: "")
}

/**
 * A session description parsed from SDP text; [write] gives the text back with the changes made to
 * [media] and its modelled entries.
 */
class SdpSession(sdp: String) {
    private val header = mutableListOf<String>()
    var media = mutableListOf<SdpMedia>()

    init {
        for (line in sdp.lines().filter { it.isNotEmpty() }) {
            if (line.startsWith("m=")) {
                val parts = line.substring(2).split(" ", limit = 4)
                media.add(SdpMedia(SdpMLine(parts[0], parts[1].toInt(), parts[2], parts.getOrElse(3) { "" })))
            } else if (media.isEmpty()) {
                header.add(line)
            } else {
                parseAttribute(media.last(), line)
            }
        }
        media.filter { null !in it.lines }.forEach { it.lines.add(null) }
    }

    private fun parseAttribute(m: SdpMedia, line: String) {
        val codecLine = RTPMAP.matchEntire(line)?.let { r ->
            val (payload, codec, rate, encoding) = r.destructured
            m.rtp.add(SdpRtp(payload.toInt(), codec, rate.toInt(), encoding.toIntOrNull()))
        } ?: FMTP.matchEntire(line)?.let { r ->
            m.fmtp.add(SdpFmtp(r.groupValues[1].toInt(), r.groupValues[2]))
        } ?: RTCPFB.matchEntire(line)?.let { r ->
            m.rtcpFb.add(SdpRtcpfb(r.groupValues[1], r.groupValues[2], r.groupValues[3].ifEmpty { null }))
        }
        if (codecLine != null) {
            if (null !in m.lines) m.lines.add(null)
            return
        }
        EXTMAP.matchEntire(line)?.let { r ->
            val (value, first, second) = r.destructured
            val encrypted = first == ENCRYPT_URI
            m.ext.add(SdpExt(value.toInt(), if (encrypted) second else first, if (encrypted) first else null))
        }
        SSRC.matchEntire(line)?.let { r ->
            m.ssrcs.add(SdpSsrc(r.groupValues[1], r.groupValues[2], r.groupValues[3].ifEmpty { null }))
        }
        m.lines.add(line)
    }

    fun write(): String {
        val out = header.toMutableList()
        for (m in media) {
            m.mline?.let { out += "m=${it.type} ${it.port} ${it.proto} ${it.fmt}" }
            m.lines.forEach { line -> if (line == null) out += m.codecLines() else out += line }
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }

    private companion object {
        const val ENCRYPT_URI = "urn:ietf:params:rtp-hdrext:encrypt"
        val RTPMAP = Regex("a=rtpmap:(\\d+) ([^/]+)/(\\d+)(?:/(\\d+))?")
        val FMTP = Regex("a=fmtp:(\\d+) (.*)")
        val RTCPFB = Regex("a=rtcp-fb:(\\S+) (\\S+)(?: (.+))?")
        val EXTMAP = Regex("a=extmap:(\\d+)(?:/\\S+)? (\\S+)(?: (\\S+))?")
        val SSRC = Regex("a=ssrc:(\\d+) ([^:]+)(?::(.*))?")
    }
}
