/*
 * Closes voice playback in response to message updates collected from a flow.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.ui.components.ChatVoicePlayback
import com.zenrovex.letstalkh.ui.components.PlayingVoiceNote
import kotlinx.coroutines.flow.FlowCollector

private class VoicePlaybackCloser(
    private val voicePlayback: ChatVoicePlayback,
    private val playingNote: PlayingVoiceNote?
) : FlowCollector<MessageEntity?> {
    override suspend fun emit(value: MessageEntity?) {
        // Closes only if the playback still holds the note captured at construction, and the
        // message is null, not exportable, or has an expiry.
        if (voicePlayback.note == playingNote && (value == null || !MessagePrivacy.canExport(value) || value.expiresAtTimestamp != null)) {
            voicePlayback.close()
        }
    }
}
