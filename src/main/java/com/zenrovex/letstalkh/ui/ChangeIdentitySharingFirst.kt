/*
 * Wraps the changeIdentitySharing call as a plain (IdentityField, Boolean) -> Unit value, so a
 * toggle handler can take it. The scope, saving marker, view model and toast state are bound once
 * when it is built.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.IdentityField
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards an identity sharing toggle to changeIdentitySharing.
 */
internal class ChangeIdentitySharingFirst(
    private val captureScope: CoroutineScope,
    private val savingIdentity: MutableState<IdentityField?>,
    private val viewModel: ChatViewModel,
    private val toastMsg: MutableState<String>,
) : ((IdentityField, Boolean) -> Unit) {
    override fun invoke(field: IdentityField, enabled: Boolean) {
        // Each toggle reuses the same captured objects, and the field and flag pass through
        // unchanged.
        changeIdentitySharing(
            captureScope, savingIdentity, viewModel, toastMsg, field, enabled,
        )
    }
}
