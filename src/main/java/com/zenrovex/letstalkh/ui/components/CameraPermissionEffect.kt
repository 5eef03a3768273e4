package com.zenrovex.letstalkh.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Asks for the camera permission while it has not been granted. */
internal fun CoroutineScope.cameraPermissionEffect(
    hasCamera: MutableState<Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Skips the request once access is granted, so running this again does not prompt again.
    if (!hasCamera.value) {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
