/*
 * Sends a call signal as an empty-text CALL_SIGNAL message whose payload expires 60 seconds after
 * sentAt. It skips signals that fail session validation and waits for the send job to finish.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.call.CallSignalSecurity
import com.zenrovex.letstalkh.crypto.ratchet.SessionRepair

suspend fun ChatRepository.sendCallSignal(
    payload: CallSignalPayload,
    recipientId: String
) {
    if (!CallSignalSecurity.validSession(payload.callId, payload.sentAt)) return
    sendMessage(
        peerId = recipientId,
        text = "",
        payloadKind = "CALL_SIGNAL",
        storedPayload = "CALL_SIGNAL::${gson.toJson(payload)}",
        senderControlId = SessionRepair.newControlId(),
        expiresAt = payload.sentAt + 60_000L
    ).join()
}
