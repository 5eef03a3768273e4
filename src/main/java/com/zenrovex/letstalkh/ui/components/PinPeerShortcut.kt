/*
 * Asks the launcher to pin a shortcut that reopens MainActivity for one peer, throwing
 * IllegalStateException when pinning is unsupported or the request is refused.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.R
import java.util.UUID

/**
 * Ask the launcher to pin a conversation shortcut.
 */
suspend fun pinPeerShortcut(
    context: Context,
    peerId: String,
    peerName: String
) {
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
        throw IllegalStateException(
            "Your launcher does not support pinned shortcuts."
        )
    }

    // The peer id travels in the shortcut_peer_id extra; CLEAR_TOP with SINGLE_TOP brings an
    // existing MainActivity forward rather than stacking a new copy.
    val baseIntent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        putExtra("shortcut_peer_id", peerId)
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    }

    // UUID.nameUUIDFromBytes is deterministic: this is not a random UUID.
    val digest = UUID.nameUUIDFromBytes(peerId.toByteArray(Charsets.UTF_8))
    // The same peerId always yields the same "chat-" id, so pinning one peer twice targets a
    // single shortcut id; labels are cut to 40 characters.
    val shortcut = ShortcutInfoCompat.Builder(
        context,
        "chat-$digest"
    )
        .setShortLabel(peerName.take(40))
        .setIcon(
            IconCompat.createWithResource(
                context,
                R.drawable.ic_launcher_foreground
            )
        )
        .setIntent(baseIntent)
        .build()

    val accepted = ShortcutManagerCompat.requestPinShortcut(
        context,
        shortcut,
        null
    )

    // Acceptance only means the launcher received the request; the user may still decline the pin
    // dialog.
    if (!accepted) {
        throw IllegalStateException(
            "The launcher could not add this shortcut."
        )
    }
}
