/*
 * Keeps the composable pieces of the migration import screen as object vals, so each lambda is
 * built once and reused. The row-scoped lambdas fill button content, while the ones without a
 * receiver fill plain slots such as the back icon and the expired-QR title and text. Most labels
 * come from string resources, but the OK and expired-QR texts are hard-coded English.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R

internal object ComposableSingletonsMigrationImportScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.recovery_back),
        )
    }
    val scanQrButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.recovery_scan_qr))
    }
    /**
     * The row lays out the icon, an 8 dp gap and then the text; the icon has a null description,
     * so the text alone names the action.
     */
    val uploadQrButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(id = R.string.recovery_upload_qr))
    }
    val chooseMigrationFileButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.recovery_choose_migration_file))
    }
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    val qrExpiredTitle: @Composable () -> Unit = {
        Text(text = "QR code has been expired")
    }
    val qrExpiredText: @Composable () -> Unit = {
        Text(text = "Generate a new migration QR on your old device and try again.")
    }
}
