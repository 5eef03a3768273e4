/*
 * Keeps one ChatVoicePlayback per context and conversation id. It polls the player's position
 * every 50 ms while audio plays and closes the playback when it leaves composition or its keys
 * change.
 */
@file:JvmName("ChatVoicePlaybackKt")

package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

@Composable
fun rememberChatVoicePlayback(conversationId: String): ChatVoicePlayback {
    val context = LocalContext.current.applicationContext
    val playback = remember(context, conversationId) { ChatVoicePlayback(context) }
    val isPlaying by playback.player.isPlaying.collectAsStateWithLifecycle()
    // isPlaying is read as a captured value, so the loop ends only when this effect is cancelled
    // by a key change, giving about 20 polls per second.
    LaunchedEffect(playback, isPlaying) {
        while (isPlaying) {
            playback.player.pollPosition()
            delay(50)
        }
    }
    DisposableEffect(playback) { onDispose { playback.close() } }
    return playback
}
