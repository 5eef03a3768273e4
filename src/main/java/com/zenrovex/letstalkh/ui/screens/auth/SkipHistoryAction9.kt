/*
 * Holds the backup, backupName, backupPassword, restoreHistory, error and step holders and passes
 * them, in that order, to skipHistory whenever it is invoked.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class SkipHistoryAction9(
    private val backup: MutableState<Uri?>,
    private val backupName: MutableState<String?>,
    private val backupPassword: MutableState<String>,
    private val restoreHistory: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val step: MutableState<RecoveryStep>
) : () -> Unit {
    override fun invoke() = skipHistory(
        backup,
        backupName,
        backupPassword,
        restoreHistory,
        error,
        step
    )
}
