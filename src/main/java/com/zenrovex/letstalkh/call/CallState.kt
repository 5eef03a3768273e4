/*
 * Phases of one call, from idle through ringing and connecting to connected and ended.
 */
package com.zenrovex.letstalkh.call

// ── Call state machine ─────────────────────────────────────────────────────────

enum class CallState {
    IDLE,
    OUTGOING_CALLING,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    CONNECTING,
    CONNECTED,
    ENDED,
    ;
}
