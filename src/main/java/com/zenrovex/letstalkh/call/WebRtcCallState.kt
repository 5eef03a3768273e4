/*
 * Connection states the engine reports through emitState, FAILED included.
 */
package com.zenrovex.letstalkh.call

enum class WebRtcCallState {
    RINGING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED
}
