/*
 * Packages the restore step as a () -> Unit. Invoking it hands the ready flag, keyboard
 * controller, coroutine scope, context, view model, completion callback and eight state holders to
 * the top-level restore function in one positional call.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class RestoreAction(
    private val readyToRestore: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val backup: MutableState<Uri?>,
    private val restoreHistory: MutableState<Boolean>,
    private val backupPassword: MutableState<String>,
    private val error: MutableState<String?>,
    private val vm: AccountRecoveryViewModel,
    private val onRecovered: () -> Unit,
    private val context: Context,
    private val progress: MutableState<String?>,
    private val step: MutableState<RecoveryStep>
) : () -> Unit {
    /**
     * password and backupPassword share a type, as do busy and restoreHistory, so swapping either
     * pair here would still compile but cross their values.
     */
    override fun invoke() = restore(
        readyToRestore,
        keyboard,
        scope,
        busy,
        password,
        backup,
        restoreHistory,
        backupPassword,
        error,
        vm,
        onRecovered,
        context,
        progress,
        step
    )
}
