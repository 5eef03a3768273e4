package com.zenrovex.letstalkh.ui.screens.status

import com.zenrovex.letstalkh.BuildConfig
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.zenrovex.letstalkh.data.network.BackendEndpoint
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusViewer
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import okhttp3.Request
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One row of the viewers list: avatar, name, pin and view time, plus like, reaction and screenshot markers.
@Composable
private fun LazyItemScope.StatusViewerItem(viewers: State<List<StatusViewer>>, index: Int) {
    // index must lie within the current viewers list, or the lookup throws.
    val viewer = getViewers(viewers)[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ContactAvatar(
            avatarPath = null,
            name = viewer.name,
            size = 40.dp,
            borderColor = MaterialTheme.colorScheme.surfaceVariant,
            textColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = viewer.name, style = MaterialTheme.typography.bodyLarge)
            // Blank parts are dropped so an empty pin leaves no stray " · " separator before the
            // time.
            Text(
                text = listOf(viewer.pin, viewer.viewedAt.formatStatusTime())
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (viewer.likedAt != null) {
            Icon(Icons.Default.Favorite, contentDescription = "Liked your status", tint = Color.Red)
        }
        viewer.reaction?.let { Text(text = it, modifier = Modifier.padding(start = 8.dp)) }
        if (viewer.screenshotAt != null) {
            Text(
                text = "Screenshot",
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Callers pass the whole status and the action receives only its id.
 */
private fun <T> ((String, (T) -> Unit) -> Unit).invokeStatusAction(status: StatusEntity, onComplete: (T) -> Unit) {
    invoke(status.id, onComplete)
}

private fun <T> ((String, String, String?, (T) -> Unit) -> Unit).invokeStatusAction(
    status: StatusEntity,
    text: String,
    extra: String?,
    onComplete: (T) -> Unit
) {
    invoke(status.id, text, extra, onComplete)
}

// A manual pause stops playback; resuming only plays again when the press-and-hold pause is not active.
private fun onPauseChanged(
    pausedManuallyState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>,
    pressHoldState: MutableState<Boolean>,
    value: Boolean
) {
    setPaused(pausedManuallyState, value)
    if (value) {
        getPlayer(playerState)?.pause()
    } else if (!isPaused(pressHoldState)) {
        getPlayer(playerState)?.play()
    }
}

private fun createStatusPlayer(
    context: Context,
    mediaUrl: String
): ExoPlayer {
    // A leading "/" marks a local file path and becomes a file URI; any other string is parsed as
    // a URI as it stands.
    val uri = if (mediaUrl.startsWith("/")) {
        File(mediaUrl).toUri()
    } else {
        mediaUrl.toUri()
    }
    val httpFactory = DefaultHttpDataSource.Factory()
    val backendBaseUrl = BuildConfig.API_BASE_URL
    val backendHost = backendBaseUrl.toUri().host
    val isHttp = uri.scheme in setOf("http", "https")
    // Host names compare case-insensitively, and only http or https URIs can count as backend
    // media, so file and content URIs never get backend headers.
    val isBackendMedia = isHttp && backendHost != null && uri.host.equals(backendHost, ignoreCase = true)
    // Remote media hosted by the backend is fetched with the headers of an authorized backend request.
    val authenticatedRequest = if (isBackendMedia) {
        val jwt = SecurePreferences(context).getJwtToken()
        BackendEndpoint(backendBaseUrl).authorize(
            Request.Builder()
                .url(uri.toString())
                .build(),
            jwt
        )
    } else {
        null
    }
    if (authenticatedRequest != null) {
        // Default request properties go on every request this HTTP factory makes, which is why
        // they are set only when the media host is the backend host.
        httpFactory.setDefaultRequestProperties(authenticatedRequest.headers.toMap())
    }
    // DefaultDataSource reads file and content URIs itself and hands http and https URIs to
    // httpFactory.
    val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
    // When a request was authorized, its URL is what gets played, so the authorized request
    // decides the fetched address; otherwise the original URI is used.
    val mediaSourceUri = authenticatedRequest?.url?.toString()?.toUri() ?: uri
    val mediaItem = MediaItem.fromUri(mediaSourceUri)
    val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    // The player only gets its media source here; preparing, playing and releasing it are left to
    // the caller.
    return ExoPlayer.Builder(context).build().apply {
        setMediaSource(mediaSource)
    }
}

private fun Long.formatStatusTime(): String {
    // For example, a diff of 150,000 ms gives "2m ago" and three hours gives a clock time such as
    // "03:15 PM"; a timestamp in the future gives a negative diff and shows "Just now".
    val diff = System.currentTimeMillis() - this
    return when {
        diff < 60_000 -> "Just now"
        diff < 60_000 * 60 -> "${diff / 60_000}m ago"
        diff < 60_000 * 60 * 24 -> SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(this))
        else -> "Yesterday"
    }
}

private fun setIndex(indexState: MutableIntState, value: Int) {
    indexState.intValue = value
}

private fun getEntity(entityState: State<StatusEntity>): StatusEntity {
    return entityState.value
}

private fun getViewers(viewersState: State<List<StatusViewer>>): List<StatusViewer> {
    return viewersState.value
}

private fun setPlayer(playerState: MutableState<ExoPlayer?>, value: ExoPlayer?) {
    playerState.value = value
}

private fun setText(textState: MutableState<String>, value: String) {
    textState.value = value
}

private fun setCurrentIndex(currentIndexState: MutableIntState, value: Int) {
    currentIndexState.intValue = value
}

private fun identityFloat(value: Float): Float = value

private fun neverMatches(value: String): Boolean = false
