/*
 * Holds a private lock icon for the PIN entry screen, marked decorative with no content
 * description.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun PinLockIcon() {
    Icon(Icons.Default.Lock, contentDescription = null)
}
