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
    internal val `lambda$2116598715`: @Composable () -> Unit = {
        Text(
            "GIF",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Each lambda is a val of this object, so it is built once and the same instance is passed on
     * every recomposition; that works only because none of them captures state.
     */
    internal val `lambda$1651834361`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

    /**
     * Editor tool icons are 20.dp, below the 24.dp Material3 Icon default; keep every tool at the
     * same size so the buttons line up.
     */
    internal val `lambda$_1291489908`: @Composable () -> Unit = {
        Icon(
            Icons.Default.SentimentSatisfied,
            contentDescription = "Stickers & GIFs",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val `lambda$_194172019`: @Composable () -> Unit = {
        Icon(
            Icons.Default.TextFields,
            contentDescription = "Add Text",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * This icon comes from a drawable rather than Icons, and the White tint recolours it to match
     * the others. Its contentDescription is what screen readers announce.
     */
    internal val `lambda$903145870`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.doodle),
            contentDescription = "Doodle",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val `lambda$_1272450457`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MusicNote,
            contentDescription = "Music",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val `lambda$_1197185648`: @Composable () -> Unit = {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = "Filters",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val `lambda$_99867759`: @Composable () -> Unit = {
        Icon(
            Icons.Default.FileDownload,
            contentDescription = "Save",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * Tinted with AppColors.muted rather than the fixed white of the overlay tools, so it follows
     * the theme.
     */
    internal val `lambda$1807140745`: @Composable () -> Unit = {
        Icon(Icons.Default.EmojiEmotions, contentDescription = "Add emoji to caption", tint = AppColors.muted)
    }

    /**
     * The RowScope receiver lets this fit Row-based slots such as a button's content; a plain ()
     * -> Unit would not match that parameter type.
     */
    internal val `lambda$_254401269`: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val `lambda$1291682633`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$27365988`: @Composable () -> Unit = {
        Text("Add Text Overlay")
    }

    internal val `lambda$_54289165`: @Composable () -> Unit = {
        Text("Type text")
    }

    /**
     * The only icon here tinted with AppColors.accent.
     */
    internal val `lambda$_390857576`: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = "Done", tint = AppColors.accent)
    }

    internal val `lambda$1716422926`: @Composable RowScope.() -> Unit = {
        Text("First 15s", color = Color.White, fontSize = 11.sp)
    }

    internal val `lambda$_620931785`: @Composable RowScope.() -> Unit = {
        Text("First 30s", color = Color.White, fontSize = 11.sp)
    }

    internal val `lambda$760228502`: @Composable RowScope.() -> Unit = {
        Text("Last 30s", color = Color.White, fontSize = 11.sp)
    }

    internal val `lambda$1282074218`: @Composable RowScope.() -> Unit = {
        Text("Apply Instant GOP Trim", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
