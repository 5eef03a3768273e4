/*
 * Holds the same bound state as the first variant: a coroutine scope, the saving-identity marker,
 * the view model and the toast message. It hands each toggle to changeIdentitySharing.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.IdentityField
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards an identity sharing toggle to changeIdentitySharing.
 */
internal class ChangeIdentitySharingSecond(
    private val captureScope: CoroutineScope,
    private val savingIdentity: MutableState<IdentityField?>,
    private val viewModel: ChatViewModel,
    private val toastMsg: MutableState<String>,
) : ((IdentityField, Boolean) -> Unit) {
    override fun invoke(field: IdentityField, enabled: Boolean) {
        // Nothing is checked or changed here, so every rule about the toggle lives in
        // changeIdentitySharing.
        changeIdentitySharing(
            captureScope, savingIdentity, viewModel, toastMsg, field, enabled,
        )
    }
}
