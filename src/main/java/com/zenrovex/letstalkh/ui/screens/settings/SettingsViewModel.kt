package com.zenrovex.letstalkh.ui.screens.settings

import android.net.Uri
import android.os.SystemClock
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.AccountSettingsUpdate
import com.zenrovex.letstalkh.data.AudienceRule
import com.zenrovex.letstalkh.data.BlockedAccount
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.BlockContactBody
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.data.network.UpdateProfileRequest
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.auth.OtpSession
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.Response

@HiltViewModel
class SettingsViewModel @Inject constructor(
    /** Shared secure preferences. */
    val preferences: SecurePreferences,
    private val profile: ProfileRepository,
    /** Retrofit client for the account and contact endpoints. */
    internal val api: LetsTalkhApi,
    private val database: DatabaseHolder
) : ViewModel() {
    var account by mutableStateOf(preferences.accountSettings); private set
    var displayName by mutableStateOf(preferences.displayName.orEmpty()); private set
    var photo by mutableStateOf(preferences.profilePhoto); private set
    var busy by mutableStateOf(false); private set
    /**
     * Left publicly writable so the UI can clear a shown message.
     */
    var message by mutableStateOf<String?>(null)
    var contacts by mutableStateOf<List<ContactEntity>>(emptyList()); private set
    var blocked by mutableStateOf<List<BlockedAccount>>(emptyList()); private set
    /** Bumped whenever app settings or chat preferences change so reads recompose. */
    var revision by mutableIntStateOf(0); private set

    // Email OTP state for adding an account email, and a separate session for Hidden Mode recovery.
    var otpEmail by mutableStateOf<String?>(null); private set
    /**
     * Separate sessions keep the resend cap for one flow from blocking the other.
     */
    var otpSession by mutableStateOf(OtpSession()); private set
    var hiddenRecoverySession by mutableStateOf(OtpSession()); private set

    init {
        // Not run through [mutate], so it ignores [busy] and cannot block the first user action.
        refresh()
        // Contacts are optional; a failure to load them is ignored.
        viewModelScope.launch {
            // Loaded once; later contact changes are not picked up by this instance.
            runCatching { database.contactDao().getAllContacts() }.onSuccess { contacts = it }
        }
        viewModelScope.launch { preferences.observeChatPreferences().collect { revision++ } }
    }

    /** Fetches the latest account settings from the backend. */
    fun refresh() = viewModelScope.launch {
        // On failure [account] keeps its previous value; on success photo and name are re-read
        // from preferences.
        runCatching { profile.refreshAccountSettings() }.onSuccess { account = it; photo = preferences.profilePhoto; displayName = preferences.displayName.orEmpty() }
            .onFailure { message = "Could not refresh your settings. Your saved settings are still available. ${it.message.orEmpty()}" }
    }

    /** Reads any arbitrary setting by key, registering a dependency on [revision]. */
    fun setting(key: String) = preferences.getAppSetting(key).also { revision }

    // Writes a single locally-owned setting by key.
    fun setSetting(key: String, value: String) { preferences.setAppSetting(key, value); revision++ }

    /**
     * Saves one profile field. The name goes through the profile endpoint,
     * the other fields through the account settings endpoint.
     */
    fun saveProfile(field: String, value: String, completed: () -> Unit) = mutate {
        if (field == "name") {
            // Length is checked before trimming, so surrounding spaces count toward 100, e.g. "
            // Ann " is 5 characters but saved as "Ann".
            require(value.isNotBlank() && value.length <= 100) { "Enter a name of 1–100 characters" }
            requireBody(api.updateMyProfile(UpdateProfileRequest(preferences.userId.orEmpty(), value.trim())))
            // Local name is written only after the server accepted it.
            preferences.saveDisplayName(value.trim())
            displayName = value.trim()
        } else {
            // An unknown field fails before any request and surfaces through [message].
            val body = when (field) { "date_of_birth" -> AccountSettingsUpdate(date_of_birth = value); "bio" -> AccountSettingsUpdate(biodata = value); "brainchild" -> AccountSettingsUpdate(brainchild = value); else -> error("Unknown profile field") }
            store(requireBody(api.updateAccountSettings(body)))
        }; completed(); message = "Profile updated"
    }

    // Saves an audience rule; the photo rule is also mirrored into local preferences.
    fun saveAudience(field: String, rule: AudienceRule, completed: () -> Unit) = mutate {
        store(requireBody(api.updateAccountSettings(AccountSettingsUpdate(privacy = mapOf(field to rule)))))
        // Every audience other than "everyone" is stored locally as "contacts_only".
        if (field == "photo") preferences.saveProfilePicPrivacy(if (rule.audience == "everyone") "everyone" else "contacts_only")
        completed(); message = "Privacy updated"
    }

    /** Uploads a new photo and updates local state on success. */
    fun publishPhoto(uri: Uri) = mutate { profile.uploadAndPublishProfilePic(uri).getOrThrow().also { preferences.saveProfilePicUri(null); photo = it }; message = "Profile photo updated" }
    /** Removes the published photo and clears local state on success. */
    fun removePhoto() = mutate { profile.clearPublishedProfilePic().getOrThrow().also { preferences.saveProfilePicUri(null); photo = null }; message = "Profile photo removed" }

    /**
     * Like every [mutate] call, this is silently dropped while another mutation is running.
     */
    fun loadBlocked() = mutate { blocked = requireBody(api.getBlockedContacts()).contacts }
    // Unblocks a contact and clears the local block markers that reference it
    // by pin and user id so the UI and local preferences stay in sync.
    fun unblock(contact: BlockedAccount) = mutate {
        requireBody(api.unblockContact(BlockContactBody(preferences.pin.orEmpty(), contact.pin)))
        // Both keys are cleared because a local block marker may reference either.
        preferences.setBlocked(contact.pin, false); preferences.setBlocked(contact.user_id, false)
        blocked = blocked.filterNot { it.user_id == contact.user_id }; message = "Contact unblocked"
    }

    /** Requests a fresh email OTP, enforcing the resend-rate cap via [otpSession]. */
    fun sendEmailOtp(email: String) = mutate {
        require(Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { "Enter a valid email address" }
        check(otpSession.canResend(SystemClock.elapsedRealtime())) { "Please wait before requesting another QR" }
        // The trimmed, lowercased form is both sent and kept in [otpEmail], so verification uses
        // the same address.
        val clean = email.trim().lowercase()
        requireBody(api.requestOtp(OtpRequest(clean))).let {
            otpSession = otpSession.delivered(it.email, it.expires_in, SystemClock.elapsedRealtime())
            otpEmail = clean
            message = "Verification code sent"
        }
    }

    /** Verifies the code entered for [otpEmail] and, on success, saves the email as the account email. */
    fun verifyEmail(code: String, completed: () -> Unit) = mutate {
        val email = requireNotNull(otpEmail) { "Request a verification code first" }
        requireBody(api.verifyOtp(OtpVerifyRequest(email, code.trim()))).also { verified ->
            store(requireBody(api.updateAccountSettings(AccountSettingsUpdate(email = email, verification_token = verified.verification_token))))
            // Cleared only after the settings save succeeds; a failure keeps the email so the code
            // can be retried.
            otpEmail = null; completed(); message = "Email verified and saved"
        }
    }
    /**
     * The resend cap in [otpSession] is not reset here.
     */
    fun cancelEmail() { otpEmail = null }

    // Sends a code to the already-registered, verified account email.
    fun requestHiddenRecoveryCode(completed: () -> Unit) = mutate {
        val account = requireBody(api.getAccountSettings())
        require(account.email_verified && account.email.isNotBlank()) { "Set up and verify your email in Profile first." }
        // elapsedRealtime is monotonic, so changing the wall clock cannot bypass the resend cap.
        check(hiddenRecoverySession.canResend(SystemClock.elapsedRealtime())) { "Please wait before requesting another QR" }
        // The snapshot is refreshed even if the OTP request that follows fails.
        store(account)
        requireBody(api.requestOtp(OtpRequest(account.email))).let {
            hiddenRecoverySession = hiddenRecoverySession.delivered(it.email, it.expires_in, SystemClock.elapsedRealtime())
            completed(); message = "Verification QR sent to your registered email"
        }
    }

    // Verifies a Hidden Mode recovery code against the registered account email,
    // then restores the hidden chats. A mismatched email aborts before restoring.
    fun restoreHiddenByEmail(code: String, completed: () -> Unit) = mutate {
        val account = requireBody(api.getAccountSettings())
        // The pre-send checks run before the snapshot is replaced, so a rejected request leaves
        // [account] unchanged.
        require(account.email_verified && account.email == this.account.email) { "Verify your current account email first" }
        val verified = requireBody(api.verifyOtp(OtpVerifyRequest(account.email, code)))
        // Hidden chats are restored only when the verified email matches ignoring case and a
        // non-blank token came back.
        check(verified.email.equals(account.email, ignoreCase = true) && verified.verification_token.isNotBlank()) { "Email verification failed" }
        preferences.restoreHiddenChatsAfterEmailVerification()
        completed(); message = "Hidden chats restored"
    }

    /** Replaces the in-memory settings snapshot and mirrors it to [SecurePreferences]. */
    internal fun store(value: AccountSettings) { account = value; preferences.saveAccountSettings(value) }
    /** Runs [block] under the shared `busy` flag so concurrent mutations are dropped, not queued. */
    private fun mutate(block: suspend () -> Unit) = viewModelScope.launch { if (busy) return@launch; busy = true; try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { message = e.message ?: "Could not save. Please try again." } finally { busy = false } }
    /**
     * Converts a Retrofit response into its body or a user-facing exception.
     * HTTP 404 is reported as an out-of-date backend.
     */
    internal fun <T> requireBody(response: Response<T>): T {
        if (!response.isSuccessful) {
            // Any parse failure, such as an empty error body, a non-object or a missing "error"
            // key, yields null and falls back to a message built from the status code.
            val detail = runCatching { JsonParser.parseString(response.errorBody()?.string()).asJsonObject["error"].asString }.getOrNull()
            error(detail ?: if (response.code() == 404) "Update the backend to enable this feature." else "Request failed (${response.code()}). Please try again.")
        }
        // A successful response without a body, such as 204, is still treated as a failure.
        return response.body() ?: error("The server returned an empty response")
    }
}
