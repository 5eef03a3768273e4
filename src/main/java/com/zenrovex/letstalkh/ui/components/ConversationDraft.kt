/*
 * Holds one conversation's unsent composer state (text, a ghost flag and pending attachments) as
 * Compose state, parsed once from secure preferences at construction and written back as JSON by
 * save. Callers change the fields, then call save to persist them. Attachment changes are checked
 * against a 50-item cap and the preferences' total byte limit. The first attachment's caption is
 * shown merged with the composer text, so editing that caption or replacing that item clears the
 * text.
 */
package com.zenrovex.letstalkh.ui.components

import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.security.SecurePreferences
import org.json.JSONArray
import org.json.JSONObject

internal class ConversationDraft(
    private val prefs: SecurePreferences,
    private val peer: String,
) {
    /**
     * Malformed JSON gives null, so the draft starts empty instead of throwing.
     */
    private val saved = prefs.readComposerDraft(peer)?.let { runCatching { JSONObject(it) }.getOrNull() }
    var text by mutableStateOf(saved?.optString("text").orEmpty())
    var ghost by mutableStateOf(saved?.optBoolean("ghost") ?: false)
    var attachments by mutableStateOf(
        buildList {
            val array = saved?.optJSONArray("items")
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Non-object entries are skipped, but an object missing a required key still
                    // makes getString or getLong throw.
                    val item = array.optJSONObject(i) ?: continue
                    add(
                        PendingMediaAttachment(
                            uri = Uri.parse(item.getString("uri")),
                            fileName = item.getString("name"),
                            mimeType = item.getString("mime"),
                            sizeBytes = item.getLong("size"),
                            kind = item.getString("kind"),
                            caption = if (item.isNull("caption")) null else item.optString("caption"),
                        ),
                    )
                }
            }
        },
    )
    /**
     * Same list with every caption dropped, copying only the items that had one.
     */
    val previewAttachments by derivedStateOf { attachments.map { if (it.caption != null) it.copy(caption = null) else it } }

    /**
     * Returns the combined list, or null if it would exceed 50 items or the byte limit; it never
     * assigns attachments itself.
     */
    fun withAttachments(items: List<PendingMediaAttachment>): List<PendingMediaAttachment>? {
        val result = attachments + items
        return result.takeIf { it.size <= 50 && it.sumOf { item -> item.sizeBytes } <= prefs.maxAttachmentBytes }
    }

    /**
     * Index 0 shows the draft text joined with its caption, so "hi" and "cat" give "hi\ncat".
     */
    fun attachmentCaption(index: Int): String = attachments.getOrNull(index)?.caption
        .orEmpty().let { if (index == 0) addCameraCaption(text, it) else it }

    fun updateAttachmentCaption(index: Int, uri: Uri, value: String) {
        // Does nothing when the index no longer points at the same uri, for example after the list
        // changed.
        if (attachments.getOrNull(index)?.uri != uri) return
        attachments = attachments.mapIndexed { i, item -> if (i == index) item.copy(caption = value) else item }
        if (index == 0) text = ""
    }

    fun replaceAttachment(
        source: PendingMediaAttachment,
        caption: String,
        edited: List<PendingMediaAttachment>,
    ): Boolean {
        val index = attachments.indexOfFirst { it.uri == source.uri }
        if (index < 0 || edited.isEmpty()) return false
        // Only the first edited item takes the given caption, and only when it has none of its
        // own.
        val replacement = edited.mapIndexed { i, item ->
            item.copy(caption = item.caption ?: if (i == 0) caption else null)
        }
        val result = attachments.take(index) + replacement + attachments.drop(index + 1)
        if (result.size > 50 || result.sumOf { it.sizeBytes } > prefs.maxAttachmentBytes) return false
        attachments = result
        if (index == 0) text = ""
        return true
    }

    fun save() {
        // A draft with no text and no attachments passes null, so a ghost flag alone is not kept.
        val value = if (text.isEmpty() && attachments.isEmpty()) null else JSONObject().apply {
            put("text", text)
            put("ghost", ghost)
            put("items", JSONArray().apply {
                attachments.forEach { item ->
                    put(JSONObject().apply {
                        put("uri", item.uri.toString())
                        put("name", item.fileName)
                        put("mime", item.mimeType)
                        put("size", item.sizeBytes)
                        put("kind", item.kind)
                        // In org.json, put with null removes the key, and the reader's isNull
                        // check treats a missing key as a null caption.
                        put("caption", item.caption)
                    })
                }
            })
        }.toString()
        prefs.writeComposerDraft(peer, value)
    }
}

fun addCameraCaption(draft: String, caption: String): String {
    // A blank caption leaves the draft unchanged, and a blank draft gives just the caption.
    if (caption.isBlank()) return draft
    return if (draft.isBlank()) caption else "$draft\n$caption"
}
