/*
 * Vets call signalling before use. fingerprint accepts an SDP only when every audio and video
 * section uses UDP/TLS/RTP/SAVPF under one SHA-256 fingerprint, and validDescription matches the
 * result against the peer's claim. The other checks bound call ids, send times and candidates, and
 * safetyCode derives a short code both sides can compare.
 */
package com.zenrovex.letstalkh.call

import java.security.MessageDigest
import java.util.UUID

object CallSignalSecurity {
    private val fingerprintPattern =
        Regex("""(?i)^a=fingerprint:sha-256 ([0-9a-f]{2}(?::[0-9a-f]{2}){31})[\t ]*$""")

    fun fingerprint(sdp: String): String? {
        if (sdp.length > 128_000 || sdp.contains('\u0000')) return null
        val lines = sdp.lineSequence().toList()
        val media = lines.filter { it.startsWith("m=audio ") || it.startsWith("m=video ") }
        if (media.isEmpty()) return null
        // The third field of an m= line is its transport profile, and any other profile, such as
        // RTP/AVP, rejects the whole description.
        media.forEach { line ->
            if (line.trim().split(Regex("[\\t ]+")).getOrNull(2) != "UDP/TLS/RTP/SAVPF") return null
        }
        // Any fingerprint line that does not match 32 hex pairs returns null, and uppercasing lets
        // lines that differ only in case count once.
        val fingerprints = lines.filter { it.startsWith("a=fingerprint:", ignoreCase = true) }
            .map { fingerprintPattern.matchEntire(it)?.groupValues?.get(1)?.uppercase() ?: return null }
            .toSet()
        if (fingerprints.size != 1) return null
        // Each audio/video section needs its own fingerprint line unless one
        // appeared at session level before the first media section.
        var inMedia = false
        var mediaSectionSeen = false
        var fingerprintBeforeAnyMedia = false
        for (line in lines) {
            if (line.startsWith("m=")) {
                if (inMedia) return null
                // Sections other than audio or video, such as application, never need a
                // fingerprint.
                inMedia = fingerprintBeforeAnyMedia.not() && (
                    line.startsWith("m=audio ") || line.startsWith("m=video ")
                    )
                mediaSectionSeen = true
                continue
            }
            if (fingerprintPattern.matches(line)) {
                if (!mediaSectionSeen) fingerprintBeforeAnyMedia = true
                inMedia = false
            }
        }
        // The last media section must also have been closed by a fingerprint.
        if (inMedia) return null
        return "sha-256 " + fingerprints.single()
    }

    fun validDescription(sdp: String?, claimedFingerprint: String?) = sdp
        ?.takeIf { it.length <= 128_000 }
        ?.let(::fingerprint)
        ?.equals(claimedFingerprint, ignoreCase = true) == true

    /**
     * The id must be a UUID in its canonical lowercase form, and with now at 100000, sentAt values
     * from 40000 through 115000 pass.
     */
    fun validSession(callId: String?, sentAt: Long, now: Long = System.currentTimeMillis()) =
        callId != null && runCatching { UUID.fromString(callId).toString() == callId }.getOrDefault(false) &&
                sentAt in (now - 60_000L)..(now + 15_000L)

    fun validCandidate(mid: String?, index: Int?, candidate: String?) =
        mid != null && mid.length in 1..64 && mid.none(Char::isWhitespace) &&
                mid.none(Char::isISOControl) &&
                index in 0..8 && candidate != null && candidate.length in 1..4096 &&
                candidate.startsWith("candidate:") && candidate.none { it == '\r' || it == '\n' || it == '\u0000' }

    /**
     * Fingerprints are lowercased and sorted, so both peers, each passing its own as local, hash
     * the same text.
     */
    fun safetyCode(callId: String, localFingerprint: String, remoteFingerprint: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(
            (listOf("LetsTalkh call v1", callId) +
                    listOf(localFingerprint.lowercase(), remoteFingerprint.lowercase()).sorted())
                .joinToString("\n").toByteArray(Charsets.UTF_8),
        )
        // Six digest bytes give twelve hex digits, shown as three groups of four.
        return digest.take(6).joinToString("") { "%02X".format(it.toInt() and 0xff) }
            .chunked(4).joinToString(" ")
    }
}
