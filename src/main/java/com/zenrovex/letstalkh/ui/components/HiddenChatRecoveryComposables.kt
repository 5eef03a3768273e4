/*
 * Defines module-internal composable pieces for the password recovery screen: three icons and a
 * button label. Each top-level val holds one lambda instance that callers pass directly as an icon
 * or content slot. The icons carry content descriptions, which screen readers announce because the
 * icons have no text of their own.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val closeRecoveryIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close password recovery", tint = Color.White)
}

/**
 * Arguments are positional in Icon's order: description, a 36dp size modifier, then a black tint,
 * unlike the white tints elsewhere in this file.
 */
internal val scanRecoveryQrIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCodeScanner, "Scan recovery QR", Modifier.size(36.dp), Color.Black)
}

internal val uploadRecoveryQrIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PhotoLibrary, "Upload recovery QR", tint = Color.White)
}

/**
 * RowScope receiver lets this fill a button's content slot; it uses ChatFlowFont at 13sp.
 */
internal val nextButtonText: @Composable RowScope.() -> Unit = {
    Text("Next", fontSize = 13.sp, fontFamily = ChatFlowFont)
}
