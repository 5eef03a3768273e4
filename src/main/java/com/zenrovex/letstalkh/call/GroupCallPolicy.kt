/*
 * Checks and addresses signals for group calls capped at eight participants: addressed copies a
 * signal with one recipient into a wire message, valid checks its fields, validConference adds
 * identity checks on top, and offers decides which peer offers.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust

object GroupCallPolicy {
    const val MAX_PARTICIPANTS = 8

    fun addressed(groupId: String, signal: GroupCallSignal, recipient: String): GroupCallWire {
        require(recipient.isNotBlank() && recipient.length <= 80)
        return GroupCallWire(groupId, signal.copy(target = recipient))
    }

    /**
     * Requires a valid session, a known action, at most eight distinct non-blank members, a
     * description for OFFER or ANSWER, and a bounded candidate for ICE; any exception counts as
     * invalid.
     */
    fun valid(s: GroupCallSignal, now: Long = System.currentTimeMillis()): Boolean = try {
        CallSignalSecurity.validSession(s.callId, s.sentAt, now) && s.action in setOf(
            "INVITE", "JOIN", "ROSTER", "OFFER", "ANSWER", "ICE", "LEAVE", "END", "DECLINE", "FULL"
        ) && s.target.length <= 80 && s.members.size <= MAX_PARTICIPANTS &&
            s.members.distinct().size == s.members.size && s.members.all { it.isNotBlank() && it.length <= 80 } &&
            (s.action !in setOf("OFFER", "ANSWER") || CallSignalSecurity.validDescription(s.sdp, s.fingerprint)) &&
            (s.action != "ICE" || s.candidate?.let { it.length <= 4096 } == true && s.line in 0..32 && (s.mid?.length ?: 0) <= 128)
    } catch (_: Throwable) { false }

    /**
     * Plain string order means that, for two distinct ids, exactly one side offers: "alice" offers
     * to "bob", and "bob" waits.
     */
    fun offers(local: String, remote: String) = local < remote

    fun validConference(id: String, signal: GroupCallSignal): Boolean {
        if (id != signal.callId || !valid(signal)) return false
        for (value in sequenceOf(id, signal.target).plus(signal.members.asSequence())) {
            // Each id must already be in canonical form, not merely convertible to it.
            if (PreKeyTrust.canonicalUserId(value) != value) return false
        }
        // A replaced call id is accepted only on INVITE.
        val replaces = signal.replacesCallId
        return replaces == null ||
            (signal.action == "INVITE" && PreKeyTrust.canonicalUserId(replaces) != null)
    }
}
