/*
 * Holds fixed composable lambdas for the status media editor: toolbar icons, dialog and button
 * labels, a text-field placeholder and trim-preset labels. Each is a val on a singleton object, so
 * every read returns the same lambda instance instead of building a new one at each use. None take
 * parameters or read state, so they can be passed in any order. The icons tinted white are drawn
 * the same way, while the caption and dialog ones use AppColors.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors

/** Shared stateless composable content used by the status media editor screen. */
internal object ComposableSingletonsStatusMediaEditorScreen {

    // GIF badge label
    internal val gifBadgeText: @Composable () -> Unit = {
        Text(
            "GIF",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the contentDescription is the
     * text accessibility services announce.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

    /**
     * The toolbar icons from here through saveIcon share a 20 dp size and white tint, so changing
     * one alone makes the row uneven.
     */
    internal val stickersAndGifsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.SentimentSatisfied,
            contentDescription = "Stickers & GIFs",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val addTextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.TextFields,
            contentDescription = "Add Text",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * This is the one icon loaded from app resources through painterResource, so R.drawable.doodle
     * must exist. Icon's tint filter replaces the drawable's own colors with white.
     */
    internal val doodleIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.doodle),
            contentDescription = "Doodle",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val musicIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MusicNote,
            contentDescription = "Music",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val filtersIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = "Filters",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.FileDownload,
            contentDescription = "Save",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * This icon has no size modifier, so it takes Icon's default size. It uses the theme's muted
     * color rather than white.
     */
    internal val addEmojiIcon: @Composable () -> Unit = {
        Icon(Icons.Default.EmojiEmotions, contentDescription = "Add emoji to caption", tint = AppColors.muted)
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
     * passed straight in as button content. The plain () -> Unit ones cannot.
     */
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val addTextOverlayTitle: @Composable () -> Unit = {
        Text("Add Text Overlay")
    }

    /**
     * This is a placeholder, shown only while the text field is empty.
     */
    internal val typeTextPlaceholder: @Composable () -> Unit = {
        Text("Type text")
    }

    /**
     * The accent tint separates the confirm action from the muted and white icons.
     */
    internal val doneIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = "Done", tint = AppColors.accent)
    }

    /**
     * The three preset labels share white 11 sp text. They render text only and carry no duration
     * values.
     */
    internal val first15sButtonText: @Composable RowScope.() -> Unit = {
        Text("First 15s", color = Color.White, fontSize = 11.sp)
    }

    internal val first30sButtonText: @Composable RowScope.() -> Unit = {
        Text("First 30s", color = Color.White, fontSize = 11.sp)
    }

    internal val last30sButtonText: @Composable RowScope.() -> Unit = {
        Text("Last 30s", color = Color.White, fontSize = 11.sp)
    }

    /**
     * The label is bold and sets no fontSize, so its size comes from the surrounding text style,
     * unlike the 11 sp presets.
     */
    internal val applyInstantGopTrimButtonText: @Composable RowScope.() -> Unit = {
        Text("Apply Instant GOP Trim", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
