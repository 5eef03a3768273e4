/*
 * On dispose, detaches the lifecycle observer from its owner and then closes the camera session.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zenrovex.letstalkh.media.ChatCameraSession

internal class SessionLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: ChatCameraSession,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops its callbacks before the session closes.
        owner.lifecycle.removeObserver(observer)
        session.close()
    }
}
