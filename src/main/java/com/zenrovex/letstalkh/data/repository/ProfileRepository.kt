/*
 * Keeps the signed-in user's profile and settings, and their contacts' public profiles, in step
 * between the server API and local storage. Writes go to the server first; the local copy in
 * secure preferences or the contact database changes only after the server call succeeds.
 * Onboarding sets a synced flag. Until that flag is set, a refresh backfills blank server fields
 * from local values instead of overwriting them. The profile-photo methods return Result values,
 * while the onboarding and refresh methods throw on failure.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.BuildConfig
import android.content.Context
import android.net.Uri
import android.util.Log
import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.AccountSettingsUpdate
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.UpdateProfileRequest
import com.zenrovex.letstalkh.data.network.requireOwner
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class ProfileRepository @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
    private val api: LetsTalkhApi,
    private val securePreferences: SecurePreferences,
    private val databaseHolder: DatabaseHolder,
) {
    private companion object {
        private const val TAG = "ProfileRepo"
    }

    /**
     * Asked from the holder on every access rather than cached, so each call uses whatever
     * database the holder gives at that moment.
     */
    private val contactDao: ContactDao get() = databaseHolder.contactDao()

    suspend fun saveOnboardingProfile(
        name: String,
        bio: String,
        quote: String,
        dob: String,
    ) {
        // The limits are checked on the untrimmed input, so surrounding whitespace counts toward
        // them; a breach throws IllegalArgumentException before any network call.
        require(name.length <= 100)
        require(bio.length <= 500)
        require(quote.length <= 500)

        val userId = securePreferences.getUserId()
            ?: throw IllegalArgumentException("Finish account registration first")

        // The display name is saved first; if it fails, the check below throws and the settings
        // request is never sent.
        val profileResponse = api.updateMyProfile(
            UpdateProfileRequest(user_id = userId, display_name = name.trim()),
        )
        check(profileResponse.isSuccessful) { "Could not save your display name. Please try again." }

        val response = api.updateAccountSettings(
            AccountSettingsUpdate(
                biodata = bio.trim(),
                brainchild = quote.trim(),
                date_of_birth = dob,
            ),
        )
        check(response.isSuccessful) { "Could not save your profile. Please try again." }

        // Local state changes only after both server calls succeed. The synced flag and registered
        // flag are set last, so a failure part-way leaves onboarding not marked done.
        val settings = checkNotNull(response.body()) { "The server returned an empty profile" }
        securePreferences.saveDisplayName(name.trim())
        securePreferences.saveAccountSettings(settings)
        securePreferences.markOnboardingProfileSynced()
        securePreferences.setRegistered(true)
    }

    /** Pull the account-scoped profile/settings from the server into local storage. */
    suspend fun refreshAccountSettings(): AccountSettings {
        val response = api.getAccountSettings()
        check(response.isSuccessful) { "Could not refresh your profile" }
        var settings = checkNotNull(response.body())

        // Once onboarding is synced, the server copy simply overwrites the local one.
        if (securePreferences.hasSyncedOnboardingProfile()) {
            securePreferences.saveAccountSettings(settings)
        } else {
            // Not synced yet: only fill blank server values from the local record.
            val localBio = securePreferences.getBiodata().orEmpty()
            val localQuote = securePreferences.getBrainchild().orEmpty()
            val localDob = securePreferences.getDob()

            // Each backfill value is non-null only when the server field is blank and the local
            // one is not. For example, server biodata "" with local "hi" gives "hi", while server
            // "x" gives null.
            val backfillBio = localBio.takeIf { settings.biodata.isBlank() && it.isNotBlank() }
            val backfillQuote = localQuote.takeIf { settings.brainchild.isBlank() && it.isNotBlank() }
            // The date is backfilled only if it parses as an ISO local date such as 2001-02-03; an
            // invalid one like 2001-02-30 fails to parse and is skipped.
            val backfillDob = localDob.takeIf { settings.date_of_birth.isBlank() && runCatching { LocalDate.parse(it) }.isSuccess }

            // A server write happens only when at least one field needs backfilling; otherwise the
            // fetched settings are stored as they are.
            if (backfillBio != null || backfillQuote != null || backfillDob != null) {
                val updated = api.updateAccountSettings(
                    AccountSettingsUpdate(
                        biodata = backfillBio,
                        brainchild = backfillQuote,
                        date_of_birth = backfillDob,
                    ),
                )
                check(updated.isSuccessful) { "Could not sync your saved profile. Please try again." }
                // The server's reply to the backfill replaces the fetched settings, so the merged
                // values are what get stored and returned.
                settings = checkNotNull(updated.body())
            }
            // Marking synced here makes later refreshes take the overwrite branch above.
            securePreferences.saveAccountSettings(settings)
            securePreferences.markOnboardingProfileSynced()
        }
        // Also refresh the own profile photo; failures here are only logged.
        try { refreshOwnProfile() } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.w(TAG, "Could not refresh own profile photo", e)
        }
        return settings
    }

    /** Pull the server-backed profile photo for the signed-in account into local storage. */
    suspend fun refreshOwnProfile() {
        // A missing PIN, user id or identity key throws IllegalStateException before any request
        // is made.
        val pin = checkNotNull(securePreferences.getPin())
        val userId = checkNotNull(securePreferences.getUserId())
        val localIdentityPublicKey = checkNotNull(securePreferences.getIdentityPublicKeyHex())
        // The account's own PIN is used both as the profile looked up and as the requester.
        val response = api.getPublicProfile(pin = pin, requesterPin = pin)
        check(response.isSuccessful) { "Could not refresh your profile photo." }
        val profile = checkNotNull(response.body())
        // Only the value returned by requireOwner is stored, and nothing is saved if that call
        // throws.
        val trustedProfile = profile.requireOwner(pin, userId, localIdentityPublicKey)
        securePreferences.saveOwnProfile(trustedProfile)
    }

    /** Update profile privacy on the server. */
    suspend fun updateProfilePicPrivacy(privacy: String): Result<Unit> {
        // An unregistered account yields a failure result rather than an exception.
        val userId = securePreferences.getUserId() ?: return Result.failure(IllegalStateException("Not registered"))
        return try {
            val currentUrl = securePreferences.getProfilePicRemoteUrl()
            val displayName = securePreferences.getDisplayName()
            // The current display name and photo URL are sent again with the new privacy value.
            // The local privacy is saved only on a successful response.
            val response = api.updateMyProfile(
                UpdateProfileRequest(
                    user_id = userId,
                    display_name = displayName,
                    profile_pic_url = currentUrl,
                    profile_pic_privacy = privacy,
                )
            )
            if (response.isSuccessful) {
                securePreferences.saveProfilePicPrivacy(privacy)
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("Profile update failed (HTTP ${response.code()})"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update profile privacy", e)
            Result.failure(e)
        }
    }

    /**
     * Upload a JPEG image, then publish its URL in the account profile.
     */
    suspend fun uploadAndPublishProfilePic(localUri: Uri): Result<String> {
        val userId = securePreferences.getUserId() ?: return Result.failure(IllegalStateException("Not registered"))
        return try {
            val streaming = LocalUriRequestBody(appContext, localUri, "image/jpeg")
            // The image goes in the multipart field "file" under the file name profile.jpg, with
            // the user id sent as a separate plain-text part.
            val part = MultipartBody.Part.createFormData("file", "profile.jpg", streaming)
            val userIdBody = userId.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = api.uploadMedia(part, userIdBody)
            // A null body counts as failure, which is what makes the non-null assertion below
            // hold.
            if (!response.isSuccessful || response.body() == null) {
                return Result.failure(IllegalStateException("Upload failed (HTTP ${response.code()})"))
            }

            val media = response.body()!!
            // A URL that is already absolute is kept as it is. A relative one is appended to the
            // base URL after trailing slashes are trimmed, so base "B/" and "/m/1.jpg" give
            // "B/m/1.jpg".
            val absoluteUrl = if (media.url.startsWith("http")) {
                media.url
            } else {
                "${BuildConfig.API_BASE_URL.trimEnd('/')}${media.url}"
            }

            val currentPrivacy = securePreferences.getProfilePicPrivacy()
            val displayName = securePreferences.getDisplayName()
            // The URL is published with the current privacy setting.
            val publishResponse = api.updateMyProfile(
                UpdateProfileRequest(
                    user_id = userId,
                    display_name = displayName,
                    profile_pic_url = absoluteUrl,
                    profile_pic_privacy = currentPrivacy,
                )
            )
            // If publishing fails after the upload succeeded, the new URL is not stored locally
            // and the failure is returned.
            if (!publishResponse.isSuccessful) {
                return Result.failure(IllegalStateException("Profile update failed (HTTP ${publishResponse.code()})"))
            }

            securePreferences.saveProfilePicRemoteUrl(absoluteUrl)
            Result.success(absoluteUrl)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to publish profile pic", e)
            Result.failure(e)
        }
    }

    /** Clear the published profile photo URL. */
    suspend fun clearPublishedProfilePic(): Result<Unit> {
        val userId = securePreferences.getUserId() ?: return Result.failure(IllegalStateException("Not registered"))
        return try {
            val currentPrivacy = securePreferences.getProfilePicPrivacy()
            val displayName = securePreferences.getDisplayName()
            // An empty URL is sent to clear the photo on the server, while the local copy is set
            // to null.
            val r = api.updateMyProfile(
                UpdateProfileRequest(
                    user_id = userId,
                    display_name = displayName,
                    profile_pic_url = "",
                    profile_pic_privacy = currentPrivacy,
                )
            )
            if (r.isSuccessful) {
                securePreferences.saveProfilePicRemoteUrl(null)
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("Profile clear failed (HTTP ${r.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch the contact's current public profile and update local storage.
     */
    suspend fun refreshContactProfile(peerPinOrId: String) {
        // Without a PIN, or with no matching contact, the method returns quietly.
        val senderToken = securePreferences.getLetsTalkhPin() ?: return
        // The argument may be either a PIN or a user id; a PIN match is tried first.
        val existing = contactDao.getContactByPin(peerPinOrId)
            ?: contactDao.getContactByUserId(peerPinOrId)
            ?: return

        // If the stored contact has a blank PIN, the argument itself is used for the lookup.
        val pinToLookup = existing.pin.ifBlank { peerPinOrId }
        try {
            val response = api.getPublicProfile(pin = pinToLookup, requesterPin = senderToken)
            // A missing body or an unsuccessful status both end the refresh without any local
            // change.
            val profile = response.body() ?: return
            if (!response.isSuccessful) return

            // The set drops a duplicate when the PIN equals the user id, and the filter drops
            // blank keys. Bio and quote are then stored under each key that remains.
            val peerPinAliases = setOf(existing.pin, existing.userId).filter { it.isNotBlank() }
            peerPinAliases.forEach { pin ->
                securePreferences.setPeerBio(pin, profile.biodata.orEmpty())
                securePreferences.setPeerQuote(pin, profile.brainchild.orEmpty())
            }

            // The name and initials keep their stored values when the server sends blank ones. The
            // photo is always overwritten, so an absent server URL clears it.
            contactDao.updateContactProfile(
                pin = existing.pin,
                userId = existing.userId,
                identity = existing.publicKeyHex,
                name = profile.display_name?.takeIf { it.isNotBlank() } ?: existing.displayName,
                photo = profile.profile_pic_url.orEmpty(),
                initials = profile.initials.orEmpty().ifBlank { existing.initials },
            )
        } catch (e: Exception) {
            // Failures are logged and not passed on, so callers cannot tell a failed refresh from
            // a skipped one.
            Log.w(TAG, "Could not refresh contact profile for $peerPinOrId", e)
        }
    }
}
