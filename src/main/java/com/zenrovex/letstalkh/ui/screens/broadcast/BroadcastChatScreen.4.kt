package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zenrovex.letstalkh.R

// Items of the overflow menu: each one closes the menu and opens its dialog.
@Composable
private fun BroadcastChatDropdownMenuContent(
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    showShareDialog: MutableState<Boolean>,
    showPrivacyPolicyDialog: MutableState<Boolean>
) {
    // The handler names follow item position (About, Share, Privacy policy), so reordering these
    // items means rewiring the handlers too.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_about)) },
        onClick = {
            onFirstItemClick(showMenu, showAboutDialog)
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_share)) },
        onClick = {
            onSecondItemClick(showMenu, showShareDialog)
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_privacy_policy)) },
        onClick = {
            onThirdItemClick(showMenu, showPrivacyPolicyDialog)
        }
    )
}

/**
 * These states are owned by the caller. Writing them here recomposes the menu and dialog that read
 * them, so nothing is returned.
 */
private fun onFirstItemClick(
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>
) {
    // The menu is closed as well, so it does not stay open behind the dialog.
    showMenu.value = false
    showAboutDialog.value = true
}

private fun onSecondItemClick(
    showMenu: MutableState<Boolean>,
    showShareDialog: MutableState<Boolean>
) {
    showMenu.value = false
    showShareDialog.value = true
}

private fun onThirdItemClick(
    showMenu: MutableState<Boolean>,
    showPrivacyPolicyDialog: MutableState<Boolean>
) {
    showMenu.value = false
    showPrivacyPolicyDialog.value = true
}
