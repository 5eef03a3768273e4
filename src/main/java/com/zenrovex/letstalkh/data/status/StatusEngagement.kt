/*
 * Keeps a JSON list of the peers who viewed, liked, screenshotted or reacted to a status. decode
 * reads that list leniently, and record merges one peer's event into it and returns the new JSON.
 */
package com.zenrovex.letstalkh.data.status

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object StatusEngagement {
    private val type = object : TypeToken<List<StatusViewer>>() {}.type

    /**
     * Any parse error yields an empty list. Entries lacking a non-blank peer, a positive viewedAt,
     * a name or a pin are dropped, and at most 2,000 are kept.
     */
    fun decode(raw: String): List<StatusViewer> =
        runCatching {
            Gson().fromJson<List<StatusViewer>>(raw, type).orEmpty()
                .filter {
                    !it.peerId.isNullOrBlank() && it.viewedAt > 0L
                        && it.name != null && it.pin != null
                }
                .take(2_000)
        }.getOrDefault(emptyList())

    fun record(
        raw: String,
        peer: String,
        pin: String,
        name: String,
        now: Long,
        liked: Boolean,
        screenshot: Boolean = false,
        reaction: String? = null
    ): String {
        require(peer.isNotBlank() && now > 0L)
        val viewers = decode(raw)
        val existing = viewers.firstOrNull { it.peerId == peer }
        // Earlier timestamps win. A peer seen at 100 and recorded again at 200 with liked true
        // keeps viewedAt 100 and gets likedAt 200, and liked false never clears a like.
        val updated = StatusViewer(
            peerId = peer,
            pin = pin.take(32),
            name = name.take(150),
            viewedAt = existing?.viewedAt ?: now,
            likedAt = existing?.likedAt ?: now.takeIf { liked },
            screenshotAt = existing?.screenshotAt ?: now.takeIf { screenshot },
            reaction = reaction?.takeIf { it in StatusProtocol.reactions } ?: existing?.reaction,
            reactedAt = if (reaction != null) now else existing?.reactedAt
        )
        // The peer's old entry is replaced and the list is sorted newest viewedAt first. A repeat
        // viewer keeps their place because their viewedAt does not change.
        return Gson().toJson((viewers.filter { it.peerId != peer } + updated).sortedByDescending { it.viewedAt })
    }
}
