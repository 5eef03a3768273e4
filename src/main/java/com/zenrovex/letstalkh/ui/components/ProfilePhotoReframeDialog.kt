/*
 * Shows the given photo in a full-screen dialog running the crop overlay in capture mode and
 * passes the overlay's saved Uri straight to onConfirm. A separate helper turns a bitmap into a
 * cached JPEG file Uri.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenrovex.letstalkh.ui.screens.status.DynamicCropStudioOverlay
import java.io.File
import java.io.FileOutputStream

@Composable
fun ProfilePhotoReframeDialog(
    uri: Uri,
    onDismiss: () -> Unit,
    onConfirm: (Uri) -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        DynamicCropStudioOverlay(
            imageUri = uri,
            onApply = onConfirm,
            onDismiss = onDismiss,
            profilePhoto = true
        )
    }
}

// Writes the bitmap as a JPEG into the cache directory and returns its file Uri;
// the temp file is deleted if writing fails.
fun saveProfileCapture(context: Context, bitmap: Bitmap): Uri {
    val file = File.createTempFile("profile_capture_", ".jpg", context.cacheDir)
    try {
        FileOutputStream(file).use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out))
        }
        return Uri.fromFile(file)
    } catch (e: Exception) {
        file.delete()
        throw e
    }
}
