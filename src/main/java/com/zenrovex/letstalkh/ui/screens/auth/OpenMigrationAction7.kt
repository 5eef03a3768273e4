/*
 * A callable that passes the nullable keyboard controller plus the shared help, error and step
 * state straight through to openMigration each time it runs.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OpenMigrationAction7(
    private val keyboard: SoftwareKeyboardController?,
    private val help: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val step: MutableState<RecoveryStep>
) : () -> Unit {
    override fun invoke() = openMigration(keyboard, help, error, step)
}
