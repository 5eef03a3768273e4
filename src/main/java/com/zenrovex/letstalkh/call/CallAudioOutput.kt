/*
 * One selectable call audio output with its id, label and kind.
 */
package com.zenrovex.letstalkh.call

data class CallAudioOutput(
    val id: Int,
    val label: String,
    val kind: CallAudioOutputKind,
)
