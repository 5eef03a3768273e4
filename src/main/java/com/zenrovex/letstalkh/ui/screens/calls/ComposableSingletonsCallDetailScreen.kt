package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * These lambdas capture no state, so each is built once and the same instance is reused wherever
 * it is referenced.
 */
object CallDetailScreenSingletons {
    /**
     * The three action icons share a 22dp size; change them together to keep them even.
     */
    internal val `lambda$-82904731`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Chat,
            contentDescription = "Chat",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val `lambda$1197866460`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "Voice Call",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val `lambda$-904587043`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = "Video Call",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val `lambda$-1223510141`: @Composable () -> Unit = {
        Text("Clear call history?")
    }

    /**
     * The RowScope receiver lets this be passed as row-scoped content, such as a button label.
     */
    internal val `lambda$-1312239126`: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    internal val `lambda$-1098622040`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Labelled "Close" rather than "Back" and tinted white; screen readers announce the content
     * description.
     */
    internal val `lambda$1926489584`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Close",
            tint = Color.White,
        )
    }

    internal val `lambda$632408288`: @Composable () -> Unit = {
        Text("Share recording?")
    }

    /**
     * Warns that the receiving app gets a decrypted copy it may keep or forward; keep this text
     * accurate if what sharing hands over changes.
     */
    internal val `lambda$65496255`: @Composable () -> Unit = {
        Text("Sharing creates a decrypted copy for the selected app. That app can keep or forward it.")
    }

    internal val `lambda$-1377729977`: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    internal val `lambda$1783413253`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Renders nothing; fills a slot that needs a composable but should stay blank.
     */
    internal val `lambda$-703125580`: @Composable () -> Unit = {}

    internal val `lambda$-1122436332`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = AppColors.text,
        )
    }

    internal val `lambda$2047004423`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More Options",
            tint = AppColors.text,
        )
    }

    internal val `lambda$63320638`: @Composable () -> Unit = {
        Text("Clear call history")
    }

    internal val `lambda$-973829212`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share",
            modifier = Modifier.size(20.dp),
            tint = AppColors.muted,
        )
    }

    /**
     * A 16dp gap, then a 1dp divider, emitted together as one lazy-list item.
     */
    internal val `lambda$-1530845050`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider(thickness = 1.dp, color = AppColors.soft)
    }

    internal val `lambda$2108914310`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No call history with this contact.",
            modifier = Modifier.padding(vertical = 24.dp),
            color = AppColors.muted,
        )
    }
}
