/*
 * Bundles code verification as a () -> Unit. Invoking it passes the keyboard controller, coroutine
 * scope, context, view model and eight shared state holders to the top-level verifyCode function.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class VerifyCodeAction(
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val recoveryCode: MutableState<String>,
    private val help: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val step: MutableState<RecoveryStep>,
    private val pin: MutableState<String>,
    private val email: MutableState<String>,
    private val vm: AccountRecoveryViewModel,
    private val context: Context,
    private val verified: MutableState<VerifiedRecoveryIdentity?>
) : () -> Unit {
    /**
     * recoveryCode, pin and email are all MutableState<String>, and busy and help are both
     * MutableState<Boolean>, so this positional order must match verifyCode's parameters exactly.
     */
    override fun invoke() = verifyCode(
        keyboard,
        scope,
        busy,
        recoveryCode,
        help,
        error,
        step,
        pin,
        email,
        vm,
        context,
        verified
    )
}
