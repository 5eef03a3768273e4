/*
 * Shows the diagnostics settings page, where the user builds a report file and hands it either to
 * an in-chat callback or to the system share sheet. Both buttons go through prepareReport, which
 * creates the report on the IO dispatcher and then passes the file to the chosen action. The
 * remembered isBusy and errorMessage states are shared by both paths: busy disables the buttons
 * and shows a progress line, and an error stays until the next attempt.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.diagnostics.AppDiagnostics
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DiagnosticsSettings(onBack: () -> Unit, onShareInChat: ((File) -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isBusy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    fun prepareReport(onReady: (File) -> Unit) {
        isBusy.value = true
        // Clearing first means a retry hides the previous failure message.
        errorMessage.value = null
        scope.launch {
            try {
                // onReady runs back on the scope's main context after the IO work, so an exception
                // from the share action itself also reaches the error branch below.
                onReady(withContext(Dispatchers.IO) { AppDiagnostics.createReport(context) })
            } catch (error: CancellationException) {
                // Rethrown so cancellation, such as the page leaving composition, ends the
                // coroutine rather than showing an error.
                throw error
            } catch (_: Exception) {
                errorMessage.value = "Could not share the report. Please try again."
            } finally {
                // Runs on success, failure and cancellation, so the buttons are re-enabled in
                // every case.
                isBusy.value = false
            }
        }
    }

    SettingsPage(
        "App Diagnostics",
        onBack,
        86.dp
    ) {
        SettingsScroll {
            Text(
                "If LetsTalkh crashes or stops responding, share a report so we can investigate."
            )
            Text(
                "Includes app version, phone model, Android version, process exit reasons and crash locations. " +
                    "Message contents, passwords and account identifiers are excluded."
            )

            // The chat button is offered only when a callback was passed in.
            if (onShareInChat != null) {
                Button(
                    onClick = {
                        prepareReport(onShareInChat)
                    },
                    enabled = !isBusy.value
                ) { Text("Share report in chat") }
            }

            // The authority built below must match a FileProvider declared by the app, otherwise
            // getUriForFile throws and the error message appears.
            OutlinedButton(
                onClick = {
                    prepareReport { file ->
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file
                        )
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The ClipData copy of the URI lets the read grant reach whichever app
                            // is picked in the chooser.
                            clipData = ClipData.newRawUri("Diagnostic report", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        val chooser = Intent.createChooser(send, "Share diagnostic report").apply {
                            // Keep this app itself out of the share chooser.
                            putExtra(
                                Intent.EXTRA_EXCLUDE_COMPONENTS,
                                arrayOf(ComponentName(context, MainActivity::class.java))
                            )
                        }
                        context.startActivity(chooser)
                    }
                },
                enabled = !isBusy.value
            ) { Text("Share…") }

            if (isBusy.value) Text("Preparing report…")
            errorMessage.value?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
