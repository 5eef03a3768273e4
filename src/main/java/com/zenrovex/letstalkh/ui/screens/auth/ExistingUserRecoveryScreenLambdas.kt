/*
 * Supplies small composable pieces of the recovery screen for existing users: a back arrow icon
 * and text labels read from string resources. Each function emits a single Icon or Text, so there
 * is no shared state and no call order to keep. The RowScope receivers mean those pieces can only
 * be placed inside a row, such as a button's content slot.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle

@Composable
internal fun ExistingUserRecoveryBackIcon() {
    // The description comes from a string resource, so screen readers announce the back action in
    // the user's language.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.recovery_back)
    )
}

@Composable
internal fun RowScope.ForgotCodeTextButton() {
    Text(
        text = stringResource(R.string.recovery_forgot_code),
        style = messageTextStyle(12),
        textDecoration = TextDecoration.Underline
    )
}

@Composable
internal fun RowScope.RecoveryUseMigrationText() {
    Text(text = stringResource(R.string.recovery_use_migration))
}

@Composable
internal fun RowScope.RecoveryUseMigrationButton() {
    Text(text = stringResource(R.string.recovery_use_migration))
}

@Composable
internal fun FindCodeText() {
    Text(text = stringResource(R.string.recovery_find_code))
}

@Composable
internal fun FindCodeDescriptionText() {
    Text(text = stringResource(R.string.recovery_find_code_description))
}

@Composable
internal fun RowScope.RecoveryCloseButton() {
    Text(text = stringResource(R.string.recovery_close))
}
