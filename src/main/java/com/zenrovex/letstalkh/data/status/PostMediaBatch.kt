/*
 * Turns picked media into the user's own status entries and publishes them as one batch. Each
 * distinct item gets its own id, the saved profile name and photo, and a display duration that
 * depends on its type.
 */
package com.zenrovex.letstalkh.data.status

import java.util.UUID

internal suspend fun StatusRepository.postMediaBatch(
    items: List<StatusMediaItem>,
    caption: String?,
    isHd: Boolean
): List<StatusEntity> {
    // An empty selection fails here with this user-facing message.
    require(items.isNotEmpty()) { "Choose a photo or video first." }
    cleanExpiredAndDemoStatuses()
    val displayName = securePreferences.getDisplayName() ?: "My Status"
    val profilePhoto = securePreferences.getProfilePhoto()
    // Duplicate URIs keep their first occurrence, and indexing runs after that filtering. Videos
    // last at least 3 seconds (1 becomes 3), GIFs 8 and images 5. Any other type throws and stops
    // the batch before anything is published.
    val created = items.distinctBy { it.uri }.mapIndexed { index, item ->
        StatusEntity(
            id = UUID.randomUUID().toString(),
            userId = "MY_STATUS",
            userName = displayName,
            userAvatarUri = profilePhoto,
            type = item.type,
            mediaUri = item.uri,
            // Only the first item falls back to the batch caption
            caption = item.caption ?: if (index == 0) caption else null,
            doodleOverlayUri = item.doodleOverlayUri,
            isHd = isHd,
            timestamp = System.currentTimeMillis(),
            durationSeconds = when (item.type) {
                "VIDEO" -> item.durationSeconds.coerceAtLeast(3)
                "GIF" -> 8
                "IMAGE" -> 5
                else -> error("Unsupported status media.")
            }
        )
    }
    return publishNewMediaStatuses(created)
}
