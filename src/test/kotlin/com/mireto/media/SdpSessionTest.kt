/*
 * Tests SdpSession on one description with an audio and a video section. The first test parses
 * each modelled line type and writes the unchanged text back exactly. The second writes back a
 * caller's edits to the codec lists, the m-line and the media list. The fixture puts lines that
 * SdpSession only copies, such as c=, a=mid and a=sendonly, between modelled ones, so both tests
 * also check that those lines keep their places.
 */
package com.mireto.media

import com.mireto.media.sdp.SdpExt
import com.mireto.media.sdp.SdpFmtp
import com.mireto.media.sdp.SdpMLine
import com.mireto.media.sdp.SdpRtcpfb
import com.mireto.media.sdp.SdpRtp
import com.mireto.media.sdp.SdpSession
import com.mireto.media.sdp.SdpSsrc
import kotlin.test.Test
import kotlin.test.assertEquals

class SdpSessionTest {
    private val header = listOf("v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0 1")
    /**
     * The extmap with id 4 lists the encrypt URI before the real one, which the parser splits into
     * uri and encryptUri. The codec lines run rtpmap, rtcp-fb and fmtp for 111, then rtpmap for 0,
     * the same order in which codecLines writes them, so the text comes back unchanged.
     */
    private val audio = listOf(
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 0", "c=IN IP4 0.0.0.0", "a=mid:0",
        "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
        "a=extmap:4 urn:ietf:params:rtp-hdrext:encrypt urn:ietf:params:rtp-hdrext:toffset",
        "a=sendonly", "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc",
        "a=fmtp:111 minptime=10;useinbandfec=1", "a=rtpmap:0 PCMU/8000",
        "a=ssrc:42 cname:abc", "a=ssrc:42 msid:stream track",
    )
    private val video = listOf("m=video 9 UDP/TLS/RTP/SAVPF 96", "a=mid:1", "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack pli")
    /**
     * CRLF line ends with a trailing CRLF match the format write produces, so plain string
     * equality works.
     */
    private val sdp = (header + audio + video).joinToString("\r\n", postfix = "\r\n")

    @Test
    fun `parses each modelled line and writes the text back whole`() {
        val session = SdpSession(sdp)
        val (a, v) = session.media

        assertEquals(SdpMLine("audio", 9, "UDP/TLS/RTP/SAVPF", "111 0"), a.mline)
        assertEquals(listOf(SdpRtp(111, "opus", 48000, 2), SdpRtp(0, "PCMU", 8000, null)), a.rtp)
        assertEquals(listOf(SdpFmtp(111, "minptime=10;useinbandfec=1")), a.fmtp)
        assertEquals(listOf(SdpRtcpfb("111", "transport-cc", null)), a.rtcpFb)
        assertEquals(
            listOf(
                SdpExt(1, "urn:ietf:params:rtp-hdrext:ssrc-audio-level", null),
                SdpExt(4, "urn:ietf:params:rtp-hdrext:toffset", "urn:ietf:params:rtp-hdrext:encrypt"),
            ),
            a.ext,
        )
        assertEquals(listOf(SdpSsrc("42", "cname", "abc"), SdpSsrc("42", "msid", "stream track")), a.ssrcs)
        assertEquals(listOf(SdpRtcpfb("96", "nack", "pli")), v.rtcpFb)
        assertEquals(sdp, session.write())
    }

    @Test
    fun `writes the caller's changes to media, m-line and codec lines, other lines in place`() {
        val session = SdpSession(sdp)
        val a = session.media.first()
        // Keeping only opus drops PCMU's rtpmap line. The new rtcpFb list puts nack in place of
        // transport-cc, and the added fmtp follows the existing one because fmtp lines are written
        // in list order.
        a.rtp = mutableListOf(a.rtp.first())
        a.fmtp.add(SdpFmtp(111, "usedtx=1"))
        a.rtcpFb = mutableListOf(SdpRtcpfb("111", "nack", null))
        // The m-line payload list has to be edited separately, because write does not derive it
        // from rtp.
        a.mline = a.mline!!.copy(fmt = "111")
        // Replacing media with the audio section alone leaves the video section out of the written
        // text.
        session.media = mutableListOf(a)

        val expected = header + listOf(
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0",
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            "a=extmap:4 urn:ietf:params:rtp-hdrext:encrypt urn:ietf:params:rtp-hdrext:toffset",
            "a=sendonly", "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 nack",
            "a=fmtp:111 minptime=10;useinbandfec=1", "a=fmtp:111 usedtx=1",
            "a=ssrc:42 cname:abc", "a=ssrc:42 msid:stream track",
        )
        assertEquals(expected.joinToString("\r\n", postfix = "\r\n"), session.write())
    }
}
