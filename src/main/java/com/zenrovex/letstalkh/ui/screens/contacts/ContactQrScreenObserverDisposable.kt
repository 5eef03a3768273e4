/*
 * Builds the dispose half of a lifecycle-observing effect, so that when the effect leaves
 * composition or restarts the given observer is detached from the owner's lifecycle.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal fun DisposableEffectScope.contactQrScreenObserverDisposable(
    lifecycle: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult = onDispose {
    lifecycle.lifecycle.removeObserver(observer)
}
