/*
 * Calls onScreenshot when the screen is captured while the hosting activity is resumed, using the
 * platform screen capture callback from UPSIDE_DOWN_CAKE onward. It finds the activity by
 * unwrapping the context. A disposable effect keyed on activity, lifecycle and enabled then adds a
 * lifecycle observer. That observer attaches the callback while the lifecycle is STARTED or above
 * and detaches it below that. On disposal the observer is removed and any attached callback is
 * detached. Older platforms, a missing activity or enabled set to false produce an effect that
 * does nothing.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun StatusScreenshotObserver(
    enabled: Boolean,
    onScreenshot: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context.statusActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Held as updated state so the callback, created once per effect, calls the latest lambda
    // without being registered again.
    val onScreenshotState = rememberUpdatedState(onScreenshot)

    DisposableEffect(activity, lifecycle, enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            activity == null ||
            !enabled
        ) {
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() = Unit
            }
        }

        // Only report screenshots taken while this screen is in the foreground.
        val callback = Activity.ScreenCaptureCallback {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                onScreenshotState.value()
            }
        }
        var registered = false
        // Keeps the callback registered only while the lifecycle is at least STARTED.
        fun updateRegistration() {
            val active = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (active && !registered) {
                // If registration fails, registered stays false, so the next lifecycle event tries
                // again.
                registered = runCatching {
                    activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
                }.isSuccess
            } else if (!active && registered) {
                runCatching { activity.unregisterScreenCaptureCallback(callback) }
                registered = false
            }
        }

        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                updateRegistration()
            }
        }
        lifecycle.addObserver(observer)
        updateRegistration()

        object : DisposableEffectResult {
            override fun dispose() {
                lifecycle.removeObserver(observer)
                if (registered) {
                    runCatching { activity.unregisterScreenCaptureCallback(callback) }
                }
            }
        }
    }
}

/**
 * Follows ContextWrapper base contexts until it reaches an Activity. It returns null for a context
 * that is not a wrapper, or for a wrapper whose base is itself.
 */
private tailrec fun Context.statusActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.takeIf { it !== this }?.statusActivity()
        else -> null
    }
