/*
 * Tracks which voice note a single AudioPlayerHelper is working on. It stops the player and
 * reapplies speed whenever a different note is chosen before play, pause or seek.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrovex.letstalkh.media.AudioPlayerHelper

class ChatVoicePlayback(context: Context) {
    val player = AudioPlayerHelper(context.applicationContext)
    var note: PlayingVoiceNote? by mutableStateOf(null)
        private set

    fun toggle(note: PlayingVoiceNote, speed: Float = player.playbackSpeed.value) {
        select(note, speed)
        player.playPause(note.uri)
    }

    fun seek(note: PlayingVoiceNote, positionMs: Int, speed: Float) {
        select(note, speed)
        player.seekTo(note.uri, positionMs)
    }

    /**
     * Calls for the current note leave speed and position alone, and switching notes stops the old
     * one first.
     */
    private fun select(selected: PlayingVoiceNote, speed: Float) {
        if (note != selected) {
            player.stop()
            note = selected
            player.setPlaybackSpeed(speed)
        }
    }

    fun close() {
        player.stop()
        note = null
    }
}
