/*
 * Builds the inner content of the buttons on the OTP verification screen. Each piece is a RowScope
 * extension so it can fill a button's row-shaped content slot. Labels come from string resources,
 * and only the camera scan content adds an icon.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R

@Composable
internal fun RowScope.ScanCameraButtonContent() {
    // A null description stops screen readers from announcing the icon, since the text label after
    // it already names the action.
    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.otp_scan_camera))
}

@Composable
internal fun RowScope.UploadImageButtonContent() {
    Text(stringResource(R.string.otp_upload_image))
}

@Composable
internal fun RowScope.AllowCameraButtonContent() {
    Text(stringResource(R.string.otp_allow_camera))
}

@Composable
internal fun RowScope.CancelButtonContent() {
    Text(stringResource(R.string.cancel_btn))
}
