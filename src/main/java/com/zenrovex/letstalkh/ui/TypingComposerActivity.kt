package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Reports typing activity while the lifecycle is resumed, the field is focused and enabled and the
 * text is not blank; calls [stop] on pause or dispose.
 */
@Composable
internal fun TypingComposerActivity(
    owner: Any,
    text: String,
    focused: Boolean,
    enabled: Boolean,
    activity: (Boolean) -> Unit,
    stop: () -> Unit,
) {
    // Keyed by owner, so a new owner starts as not resumed until its own resume effect runs.
    var resumed by remember(owner) { mutableStateOf(false) }
    LifecycleResumeEffect(owner) {
        resumed = true
        onPauseOrDispose {
            resumed = false
            stop()
        }
    }
    // Resumed is a key, so a pause re-runs this and reports false as well as calling stop.
    LaunchedEffect(text, focused, enabled, resumed) {
        activity(resumed && focused && enabled && text.isNotBlank())
    }
}
