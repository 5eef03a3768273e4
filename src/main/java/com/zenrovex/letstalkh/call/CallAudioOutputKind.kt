/*
 * Categories of audio output device a call can use.
 */
package com.zenrovex.letstalkh.call

enum class CallAudioOutputKind {
    EARPIECE,
    SPEAKER,
    WIRED,
    BLUETOOTH,
    OTHER,
}
