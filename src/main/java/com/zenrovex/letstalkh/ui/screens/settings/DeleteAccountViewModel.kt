/*
 * Deletes the user's account: delete checks the typed confirmation against the stored PIN, derives
 * the key from the password, asks the server to delete, and only then wipes local data. Progress
 * and failure are exposed to the UI as Compose state through busy and error, which only the
 * coroutine sets.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.data.DeleteAccountRequest
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import com.zenrovex.letstalkh.service.BackgroundSyncService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class DeleteAccountViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: LetsTalkhApi,
    private val preferences: SecurePreferences,
    private val derivation: PinKeyDerivation,
    private val database: DatabaseHolder,
    private val destruction: SelfDestructManager
) : ViewModel() {

    /**
     * True for the whole run of delete and reset in its finally block, so it also guards against a
     * second concurrent call.
     */
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun delete(confirmation: String, password: String): Job = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        error = null
        try {
            if (!confirmation.trim().equals(preferences.pin, ignoreCase = true)) {
                throw IllegalArgumentException("Enter your LetsTalkh PIN to confirm")
            }
            // Verifies the password by deriving the key, then wipes the key material
            withContext(Dispatchers.IO) {
                derivation.unlockWithPin(password).fill(0)
            }

            // The server gets the trimmed PIN uppercased with Locale.ROOT, so " ab12 " is sent as
            // "AB12"; the local check above ignores case to match.
            val response = api.deleteAccount(
                DeleteAccountRequest(confirmation.trim().uppercase(Locale.ROOT))
            )
            // A 401 for an account that is already deleted counts as success
            val alreadyGone = response.code() == 401 && runCatching {
                // A null body, non-JSON text, or a missing or non-string field makes runCatching
                // fall back to false.
                JsonParser.parseString(response.errorBody()?.string())
                    .asJsonObject["error"]
                    .asString == "This account was deleted"
            }.getOrDefault(false)
            if (!response.isSuccessful && !alreadyGone) {
                throw IllegalStateException(
                    "Could not delete your account (${response.code()}). Your local data has been kept."
                )
            }

            // Local teardown starts only once the server accepted the request or the account was
            // already gone; clearApplicationUserData, which wipes app data and ends the process,
            // runs last.
            BackgroundSyncService.stopService(context)
            database.destroy()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .clearApplicationUserData()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error and never reaches the
            // self-destruct check.
            throw error
        } catch (error: Exception) {
            this@DeleteAccountViewModel.error = error.message ?: "Could not delete your account"
            // Any failure, a network one included, triggers self destruct once the stored count
            // reaches 5; this line does not change the count.
            if (preferences.failedAuthCount >= 5) destruction.executeSelfDestruct()
        } finally {
            busy = false
        }
    }
}
