package com.zenrovex.letstalkh.ui.screens.status

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

// -------------------------------------------------------------------------
// Per-item edit state
// -------------------------------------------------------------------------

/**
 * Mutable per-item edit state, held in Compose snapshot state so that the
 * editor UI recomposes when any field or overlay list changes.
 */
internal class StatusMediaEdit(
    sourceUri: Uri,
    val type: String,
    initialCaption: String = ""
) {
    /**
     * Fixed at construction, while uri below starts equal to it but can be reassigned, so the
     * first source stays reachable after edits.
     */
    val source: Uri = sourceUri

    var uri by mutableStateOf(sourceUri)
    var caption by mutableStateOf(initialCaption)
    var filter by mutableStateOf(MediaFilter.NORMAL)
    /**
     * Both doodle and music start null, so a new item has neither until one is assigned.
     */
    var doodle by mutableStateOf<Uri?>(null)
    var music by mutableStateOf<Uri?>(null)
    var muted by mutableStateOf(false)

    /** Video trim window; [trimEnd] == Long.MAX_VALUE means "to the end". */
    var trimStart by mutableLongStateOf(0L)
    var trimEnd by mutableLongStateOf(Long.MAX_VALUE)

    /** Preview-area size. */
    var previewSize by mutableStateOf(IntSize.Zero)

    /** Text overlays. */
    val texts = mutableStateListOf<TextOverlayItem>()

    /** Sticker overlays. */
    val stickers = mutableStateListOf<StickerOverlayItem>()

}
