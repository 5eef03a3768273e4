package com.zenrovex.letstalkh.ui.components

import android.net.Uri

/** Message identity and URI of the voice note being played. */
data class PlayingVoiceNote(val messageId: String, val uri: Uri)
