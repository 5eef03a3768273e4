/*
 * Runs encrypted chat backup export and restore for the settings screen as coroutines in
 * viewModelScope. busy, progress and message are Compose state that the UI reads, and the
 * repository's progress callback writes into progress. operation keeps the launched job so
 * cancel() can stop it. Every path wipes the caller's password array, including calls refused
 * while busy.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.ChatBackupRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class BackupSettingsViewModel @Inject constructor(
    private val backups: ChatBackupRepository,
    val preferences: SecurePreferences
) : ViewModel() {
    /**
     * Gates new calls; it is set inside the coroutine and cleared in finally.
     */
    var busy by mutableStateOf(false); private set
    var progress by mutableStateOf(""); private set
    var message by mutableStateOf<String?>(null)

    /**
     * Holds only the most recently launched job.
     */
    private var operation: Job? = null

    fun export(uri: Uri, password: CharArray, media: Set<String>, done: () -> Unit) {
        // Zero transient UI password buffers even when another operation is
        // already running.
        if (busy) { password.fill(0.toChar()); return }
        operation = viewModelScope.launch {
            busy = true
            try {
                backups.export(uri, password, media) { progress = it }
                // Recorded only after export returns without throwing, as epoch milliseconds in a
                // string.
                preferences.saveBackupValue("last_backup", System.currentTimeMillis().toString())
                message = "Encrypted backup saved"; done()
            } catch (e: CancellationException) {
                message = "Backup stopped. The incomplete file cannot be restored."
                // Rethrowing lets the coroutine finish as cancelled instead of completing
                // normally.
                throw e
            } catch (e: Exception) { message = e.message ?: "Backup failed" }
            finally {
                // Runs on success, failure and cancel, so the UI resets and the password is zeroed
                // in every case.
                busy = false; progress = ""; password.fill(0.toChar())
            }
        }
    }

    fun restore(uri: Uri, password: CharArray) {
        if (busy) { password.fill(0.toChar()); return }
        operation = viewModelScope.launch {
            busy = true
            try {
                val count = backups.restore(uri, password) { progress = it }
                message = "Restored $count history records. Existing messages were kept."
            } catch (e: CancellationException) {
                // Caught before Exception so a cancel is not reported as a restore failure.
                throw e
            } catch (e: Exception) { message = e.message ?: "Restore failed" }
            finally {
                busy = false; progress = ""; password.fill(0.toChar())
            }
        }
    }

    fun cancel() {
        // Does nothing if no job was launched; otherwise the CancellationException branches run.
        operation?.cancel()
    }

}
