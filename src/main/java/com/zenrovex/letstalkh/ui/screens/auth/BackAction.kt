/*
 * Wraps the recovery screen's back handling as a callable object, so it can be passed anywhere a
 * () -> Unit is expected. Invoking it hands the view model, the exit callback and twelve state
 * holders to the top-level back function, which works on the caller's state through these shared
 * references.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class BackAction(
    private val vm: AccountRecoveryViewModel,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val help: MutableState<Boolean>,
    private val recoveryCode: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val step: MutableState<RecoveryStep>,
    private val verified: MutableState<VerifiedRecoveryIdentity?>,
    private val restoreHistory: MutableState<Boolean>,
    private val backup: MutableState<Uri?>,
    private val backupName: MutableState<String?>,
    private val backupPassword: MutableState<String>
) : () -> Unit {
    /**
     * Arguments are positional and four of them are MutableState<String>, so this order must match
     * back's parameters exactly or text from one field would silently reach another.
     */
    override fun invoke() = back(
        vm,
        onBack,
        busy,
        error,
        help,
        recoveryCode,
        password,
        confirmation,
        step,
        verified,
        restoreHistory,
        backup,
        backupName,
        backupPassword
    )
}
