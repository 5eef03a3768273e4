/*
 * Shows a dialog announcing a newer Android release, taken from the configuration supplied through
 * a composition local. Nothing is drawn unless the release code is above the bootstrapped one, the
 * download link is a credential-free HTTPS URL, and the version name is non-blank. Opening the
 * link or dismissing stores the version code in saveable state, which hides the dialog for that
 * code. A failed launch keeps the dialog open and shows a toast.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.network.AppConfiguration
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Defaults to null, so composables without a provider see no configuration and no notice appears.
 */
internal val LocalAppConfiguration = compositionLocalOf<AppConfiguration?> { null }

// Releases with a version code at or below this one are never announced.
private const val BootstrappedApkVersionCode = 36

@Composable
fun AppUpdateNotice() {
    // Starts at 0 and survives recreation through rememberSaveable.
    var acknowledgedVersionCode by rememberSaveable { mutableIntStateOf(0) }
    val configuration = LocalAppConfiguration.current
    val release = configuration?.androidRelease ?: return
    // Example: after release 40 is answered, acknowledgedVersionCode becomes 40 and this check
    // hides it, while a later release 41 appears again.
    if (release.versionCode <= BootstrappedApkVersionCode ||
        release.versionCode == acknowledgedVersionCode
    ) {
        return
    }
    // A link that fails to parse, uses plain http, or carries user info hides the notice instead
    // of offering it.
    val source = release.downloadUrl
        ?.toHttpUrlOrNull()
        ?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
        ?: return
    val version = release.versionName?.takeIf(String::isNotBlank) ?: return
    val context = LocalContext.current
    // Blank notes fall back to the generic description string.
    val notes = release.notes?.takeIf(String::isNotBlank)

    AlertDialog(
        onDismissRequest = { acknowledgedVersionCode = release.versionCode },
        title = { Text(stringResource(R.string.app_update_available, version)) },
        text = {
            Text(
                notes ?: stringResource(R.string.app_update_description),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.toString())))
                        // Runs only once startActivity returns, so a missing handler leaves the
                        // dialog up for another try.
                        acknowledgedVersionCode = release.versionCode
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(
                            context,
                            R.string.app_update_link_unavailable,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
            ) {
                Text(stringResource(R.string.app_update_open))
            }
        },
        dismissButton = {
            TextButton(onClick = { acknowledgedVersionCode = release.versionCode }) {
                Text(stringResource(R.string.app_update_later))
            }
        },
    )
}
