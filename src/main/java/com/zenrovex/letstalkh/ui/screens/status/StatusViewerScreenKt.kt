/*
 * Builds the status viewer's menu actions, the views and likes label, and the list of viewers
 * inside the viewers sheet. The actions work on shared Compose state holders: the menu flag, the
 * viewers-sheet flag, the paused flag and an optional ExoPlayer. Opening the sheet pauses
 * playback, and closing it resumes playback. The menu buttons hide the menu before they act.
 * Counts and list rows are read from the viewers State through getViewers when they are drawn.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusViewer

private fun setShowMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setShowViewers(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Composables and click handlers behind the status viewer's menu buttons,
// the views/likes label and the bottom sheet listing who viewed a status.
@Composable
internal fun ColumnScope.ViewersSheetContent(viewers: State<List<StatusViewer>>) {
    // The likes count is the number of viewers whose likedAt is not null. For example, three
    // viewers with one like show "Viewed by 3 · 1 likes".
    Text(
        text = "Viewed by ${getViewers(viewers).size} · ${getViewers(viewers).count { it.likedAt != null }} likes",
        modifier = Modifier.padding(20.dp),
        style = MaterialTheme.typography.titleMedium
    )
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp),
        content = remember(viewers) { viewersListContent(viewers) }
    )
    Spacer(modifier = Modifier.navigationBarsPadding().height(16.dp))
}

@Composable
private fun entityActionButton(
    onClick: (String) -> Unit,
    entity: StatusEntity,
    showMenuState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // The menu is hidden before onClick receives entity.id, so the menu does not stay open behind
    // the action.
    val action = remember(onClick, entity) {
        { ->
            setShowMenu(showMenuState, false)
            onClick(entity.id)
            Unit
        }
    }
    TextButton(
        onClick = action,
        content = content
    )
}

@Composable
private fun playButton(
    isPausedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>,
    showMenuState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // Order: hide the menu, clear the paused flag, then resume the player. If the player is null,
    // only the flags change.
    val action = remember(isPausedState, playerState) {
        { ->
            setShowMenu(showMenuState, false)
            setPaused(isPausedState, false)
            currentPlayer(playerState)?.play()
            Unit
        }
    }
    TextButton(
        onClick = action,
        content = content
    )
}

/**
 * Marks the status as paused and pauses any player before the viewers sheet opens, so playback
 * stops while the sheet is shown.
 */
private fun pauseAndViewButton(
    isPausedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>,
    showViewersState: MutableState<Boolean>
) {
    setPaused(isPausedState, true)
    currentPlayer(playerState)?.pause()
    setShowViewers(showViewersState, true)
}

@Composable
private fun RowScope.viewCountLabel(viewers: State<List<StatusViewer>>) {
    Icon(
        imageVector = Icons.Default.Visibility,
        contentDescription = null,
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(8.dp))
    // Uses the same like rule as the sheet title, with likedAt not null, so both counts agree.
    Text(
        text = "${getViewers(viewers).size} views · ${getViewers(viewers).count { it.likedAt != null }} likes",
        color = Color.White
    )
}

private fun playFromStartButton(
    showViewersState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer?>
) {
    // Reverses pauseAndViewButton: closes the sheet, clears the paused flag and resumes any
    // player.
    setShowViewers(showViewersState, false)
    setPaused(isPausedState, false)
    currentPlayer(playerState)?.play()
}

private fun viewersListContent(
    viewers: State<List<StatusViewer>>
): LazyListScope.() -> Unit {
    return {
        // With no viewers, one empty item is emitted and no rows follow.
        if (getViewers(viewers).isEmpty()) {
            item {}
        }
        items(
            count = getViewers(viewers).size,
            key = { index -> viewerKey(viewers, index) }
        ) { index ->
            StatusViewerItem(viewers, index)
        }
    }
}

/**
 * LazyColumn requires unique keys, so each peerId must appear at most once in the list.
 */
private fun viewerKey(viewers: State<List<StatusViewer>>, index: Int): Any {
    return getViewers(viewers)[index].peerId
}
