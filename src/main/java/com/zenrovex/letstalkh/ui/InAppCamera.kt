/*
 * Opens the chat camera dialog as the in-app camera, passing the dismiss and captured-Uri
 * callbacks through unchanged.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.zenrovex.letstalkh.ui.components.ChatCameraDialog

/**
 * In-app camera. Thin alias over [ChatCameraDialog].
 */
@Composable
internal fun InAppCamera(onDismiss: () -> Unit, onCaptured: (Uri) -> Unit) {
    ChatCameraDialog(onDismiss = onDismiss, onCaptured = onCaptured)
}
