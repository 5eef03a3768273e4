/*
 * Compose disposal handle that clears the recovery view model when its effect is disposed.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult

class HiddenChatRecoveryDisposable(private val viewModel: HiddenChatRecoveryViewModel) : DisposableEffectResult {

    override fun dispose() {
        viewModel.clear()
    }
}
