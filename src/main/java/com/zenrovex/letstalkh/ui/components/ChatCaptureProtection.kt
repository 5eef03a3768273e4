/*
 * Applies a chat's capture policy to windows and images in Compose. ChatCaptureScope provides a
 * ChatCapturePolicy through LocalChatCapturePolicy and pushes its screenshot setting to the
 * hosting activity. On MainActivity it registers the setting under a per-scope owner; on other
 * activities it toggles FLAG_SECURE directly and restores the original state on disposal.
 * ProtectMediaDialogCapture and CaptureProtectedImage read that local. The first flags a dialog
 * window secure while media is protected; the second draws images through SecureBitmapSurface,
 * with a placeholder for rejected byte arrays and while loading. ScreenshotModeDialog lets the
 * user choose between the two policies.
 */
package com.zenrovex.letstalkh.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import coil.Coil
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Callers with no ChatCaptureScope above them get WithoutMedia.
 */
val LocalChatCapturePolicy = staticCompositionLocalOf { ChatCapturePolicy.WithoutMedia }

@Composable
fun ProtectMediaDialogCapture() {
    // This is null unless the current view's parent is a DialogWindowProvider, and then no flag is
    // touched.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    val policy = LocalChatCapturePolicy.current
    // Keying on protectsMedia makes a policy change dispose first. For example, going from
    // protected to unprotected clears the flag this effect added, then the new run reads the flag
    // as clear and adds nothing.
    DisposableEffect(window, policy.protectsMedia) {
        // Treated as already secure when the window or its attributes are unavailable.
        val previousSecure = window?.attributes?.let { it.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 } ?: true
        if (policy.protectsMedia && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            // The flag is cleared only if this effect found it clear, so a flag that was already
            // set stays.
            if (!previousSecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

@Composable
fun ChatCaptureScope(policy: ChatCapturePolicy, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Compose contexts are often wrappers, so the activity is found by unwrapping rather than by a
    // cast.
    val activity = remember(context) { findActivity(context) }
    // Identifies this scope when registering its policy with the activity.
    val owner = remember { Any() }
    // This is read once per activity, before the SideEffect below changes the flag, so disposal on
    // a non-MainActivity host can put back the original state.
    val previousSecure = remember(activity) {
        activity?.window?.attributes?.let { it.flags and WindowManager.LayoutParams.FLAG_SECURE == WindowManager.LayoutParams.FLAG_SECURE } ?: false
    }
    // This runs after every successful recomposition, so a new policy passed to the scope is
    // applied on the next frame.
    SideEffect {
        if (activity is MainActivity) {
            activity.updateChatCapturePolicy(
                owner,
                policy.allowsScreenshot,
            )
        } else if (policy.allowsScreenshot) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
    DisposableEffect(activity) {
        onDispose {
            if (activity is MainActivity) {
                // MainActivity is sent null for this owner; how that combines with other
                // registered scopes is decided in MainActivity.
                activity.updateChatCapturePolicy(owner, null)
            } else if (previousSecure) {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
    CompositionLocalProvider(LocalChatCapturePolicy provides policy, content = content)
}

private fun findActivity(context: Context): Activity? {
    var current = context
    // This walks the ContextWrapper chain from the outermost wrapper inward and returns the first
    // Activity.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        // A wrapper whose base is itself would loop forever, so the walk stops there.
        if (current.baseContext === current) return null
        current = current.baseContext
    }
    // Contexts that are not wrappers and not activities give null, and callers then skip all flag
    // changes.
    return null
}

@Composable
fun CaptureProtectedImage(
    model: Any?,
    description: String?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Only raw byte arrays are inspected. Every other model type counts as safe here, and the
    // result is cached per model.
    val isSafe = remember(model) {
        model !is ByteArray || MediaSafetyInspector.isSafeThumbnail(model)
    }
    if (!isSafe) {
        MediaCapturePlaceholder(modifier)
        return
    }
    // Unprotected media goes straight to Coil with the caller's content scale.
    if (!LocalChatCapturePolicy.current.protectsMedia) {
        AsyncImage(
            model = model,
            contentDescription = description,
            modifier = modifier,
            contentScale = contentScale,
        )
        return
    }
    val context = LocalContext.current
    // Keyed on model, so a new model starts at null and shows the placeholder until its bitmap
    // arrives.
    val bitmap = remember(model) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(model) {
        val loaded = when (model) {
            is Bitmap -> model
            else -> {
                // An existing ImageRequest keeps its own settings; other models are capped at 2560
                // px. A software bitmap is requested, and disk caching is off so the decoded image
                // is not written to Coil's disk cache.
                val request = (if (model is ImageRequest) {
                    model.newBuilder(context)
                } else {
                    ImageRequest.Builder(context).data(model).size(2560)
                }).allowHardware(false)
                    .scale(Scale.FIT)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build()
                (Coil.imageLoader(context).execute(request) as? SuccessResult)
                    ?.drawable
                    ?.let { (it as? BitmapDrawable)?.bitmap }
            }
        }
        // A failed request or a drawable that is not a BitmapDrawable leaves null, so the
        // placeholder stays.
        bitmap.value = loaded
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The placeholder sits under the surface, so it fills the space until a bitmap is shown.
        MediaCapturePlaceholder(Modifier.fillMaxSize())
        bitmap.value?.let { value ->
            AndroidView(
                factory = { SecureBitmapSurface(it) },
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { this.contentDescription = description ?: "Protected media" },
                update = {
                    val crop = contentScale == ContentScale.Crop
                    it.show(value, crop)
                },
                onRelease = { view -> view.show(null, false) },
            )
        }
    }
}

@Composable
fun MediaCapturePlaceholder(modifier: Modifier = Modifier) {
    Surface(modifier, color = AppColors.soft) {
        Icon(
            painterResource(R.drawable.ic_warning),
            contentDescription = null,
            tint = AppColors.muted,
            modifier = Modifier.padding(16.dp).size(22.dp),
        )
    }
}

@Composable
fun ScreenshotModeDialog(
    initial: ChatCapturePolicy,
    onDismiss: () -> Unit,
    onConfirm: (ChatCapturePolicy) -> Unit,
) {
    // Any initial value other than WithMedia starts as WithoutMedia. The state has no key, so a
    // later change to initial does not reset a selection already made.
    val selected = remember {
        mutableStateOf(
            if (initial == ChatCapturePolicy.WithMedia) initial else ChatCapturePolicy.WithoutMedia
        )
    }
    // Dismissing or pressing Cancel calls only onDismiss. Apply calls only onConfirm, so the
    // caller must close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Screenshot options") },
        text = {
            Column {
                Text("Recipients can still choose to share eligible messages in an abuse report.")
                listOf(
                    ChatCapturePolicy.WithoutMedia to "Screenshot without Media",
                    ChatCapturePolicy.WithMedia to "Screenshot with Media",
                ).forEach { (option, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = selected.value == option,
                            onClick = { selected.value = option },
                        )
                        // The label is clickable too, and selects the same option as its radio
                        // button.
                        TextButton(onClick = { selected.value = option }) {
                            Text(label, color = AppColors.text)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(selected.value) }) { Text("Apply") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
