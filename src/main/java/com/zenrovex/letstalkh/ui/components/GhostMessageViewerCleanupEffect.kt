/*
 * On disposal, passes the opened ghost message, if one was loaded, to the cleanup callback.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.repository.OpenedGhostMessage

class GhostMessageViewerCleanupEffect(
    private val opened: MutableState<OpenedGhostMessage?>,
    private val cleanup: State<(MessageEntity) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // The callback is read at dispose time, so the latest lambda runs; nothing runs if no
        // message was opened.
        opened.value?.message?.let { cleanup.value.invoke(it) }
    }
}
