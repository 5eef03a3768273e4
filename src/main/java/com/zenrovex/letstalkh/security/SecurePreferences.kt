/*
 * Keeps the app's account identity, sign-in state, profile, Elite entitlement and many per-peer
 * chat settings in one EncryptedSharedPreferences file. Per-peer entries are plain keys made of a
 * prefix plus the peer id, such as "hidden_chat_" or "fade_ends_". Writes that later steps depend
 * on use commit(), and many of them are wrapped in check() so a failed disk write throws; lighter
 * toggles use apply(). Multi-key changes such as migration, signup drafts and hidden-chat updates
 * go through one editor so they land in a single commit. After relevant writes, two process-wide
 * version flows are bumped with System.nanoTime(), and observeProfilePhoto and
 * observeChatPreferences build their flows on those bumps.
 */
package com.zenrovex.letstalkh.security

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.data.MigrationIdentity
import com.zenrovex.letstalkh.data.network.PublicProfileResponse
import com.zenrovex.letstalkh.data.network.requireOwner
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import org.json.JSONArray
import org.json.JSONObject

@OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class SecurePreferences(private val context: Context) {

    /**
     * The version flows and the pin lock live in the companion, so every SecurePreferences
     * instance in the process shares them. A save made through one instance therefore wakes
     * observers created from another instance.
     */
    companion object {
        private const val TAG = "SecurePreferences"
        private const val PREFS_FILE_NAME = "letstalkh_secure_prefs"
        private const val FALLBACK_PREFS_FILE_NAME = "letstalkh_prefs_fallback"
        private const val KEY_ARGON2_SALT = "argon2_salt"
        private const val KEY_MASTER_KEY_IV = "master_key_iv"
        private const val KEY_MASTER_KEY_CIPHER = "master_key_cipher"
        private const val KEY_FAILED_AUTH_COUNT = "failed_auth_count"
        private const val KEY_LETSTALKH_PIN = "letstalkh_pin"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_IDENTITY_PRIVATE_KEY_HEX = "identity_private_key_hex"
        private const val KEY_IDENTITY_PUBLIC_KEY_HEX = "identity_public_key_hex"
        private const val KEY_RECOVERY_CODE = "recovery_code"
        private const val KEY_JWT_TOKEN = "jwt_token"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_BILLING_MODEL = "billing_model"
        private const val KEY_PAYMENT_METHOD = "payment_method"
        private const val KEY_IS_ELITE = "is_elite"
        private const val KEY_ELITE_EXPIRY_AT = "elite_expiry_at"
        private const val KEY_IS_CONGRATS_SHOWN = "is_congrats_shown"
        private const val KEY_REFERRAL_CODE = "referral_code"
        private const val KEY_IS_REGISTERED = "is_registered"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        private const val KEY_PROFILE_PIC_URI = "profile_pic_uri"
        private const val KEY_PROFILE_PIC_REMOTE_URL = "profile_pic_remote_url"
        private const val KEY_PROFILE_PIC_PRIVACY = "profile_pic_privacy"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_BIODATA = "biodata"
        private const val KEY_BRAINCHILD = "brainchild"
        private const val KEY_DOB = "dob"
        private const val KEY_USE_SAMPLE_PHOTO = "use_sample_photo"
        private const val KEY_MASK_DISPLAY_NAME = "mask_display_name"
        /**
         * Its value is only a trigger, and observeProfilePhoto re-reads storage on each emission.
         * A StateFlow drops a value equal to its current one, so each bump writes a fresh
         * System.nanoTime() to force an emission.
         */
        private val profilePhotoVersion = MutableStateFlow(0L)
        /**
         * Bumped after writes that affect chat lists or chat screens, and merged with the raw
         * preference listener in chatPreferenceUpdates.
         */
        private val chatPreferenceVersion = MutableStateFlow(0L)
        /**
         * Serialises the read-modify-write of pinned message lists in setMessagesPinned across all
         * instances.
         */
        private val pinnedMessagesLock = Any()
    }

    // Encrypted preferences, retried once, with a separate encrypted file as the last resort.
    internal val prefs: SharedPreferences = try {
        // If both attempts fail, the separate file is used. Values written there are not
        // visible in the main file once that opens again on a later start.
        createEncryptedPrefs()
    } catch (e: Exception) {
        // The first failure is logged, and then the constructing thread blocks for 150 ms before
        // the second attempt on the main file.
        Log.e(TAG, "EncryptedSharedPreferences failed on 1st attempt: ${e.message}, retrying...", e)
        try {
            Thread.sleep(150)
            createEncryptedPrefs()
        } catch (e2: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences failed on retry: ${e2.message}, using fallback", e2)
            // If this third attempt also throws, the exception escapes the constructor and no
            // instance is created.
            createEncryptedPrefs(FALLBACK_PREFS_FILE_NAME)
        }
    }

    /**
     * MasterKey.Builder with the AES256_GCM scheme uses a key kept in the Android Keystore under
     * the library's default alias, so the main file and the fallback file are protected by the
     * same master key.
     */
    private fun createEncryptedPrefs(fileName: String = PREFS_FILE_NAME): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Preference names are encrypted deterministically with AES256_SIV so that the same key
        // name always maps to the same stored entry. Values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            fileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).also {
            Log.d(TAG, "EncryptedSharedPreferences initialized successfully")
        }
    }

    /**
     * On the first call, 32 random bytes are generated, committed as hex and returned; every later
     * call decodes the stored hex. The result is the same bytes as long as the entry survives, and
     * wipeAll removes it.
     */
    fun getOrCreateArgon2Salt(): ByteArray {
        val saved = prefs.getString(KEY_ARGON2_SALT, null)
        if (saved != null) {
            return hexToByteArray(saved)
        }
        val salt = ByteArray(32)
        SecureRandom().nextBytes(salt)
        // The salt is stored as 64 lowercase hex characters, two per byte, from bytesToHex.
        prefs.edit().putString(KEY_ARGON2_SALT, bytesToHex(salt)).commit()
        return salt
    }

    /**
     * The IV and the ciphertext go into one commit, so after this call hasMasterKey sees both
     * entries together.
     */
    fun saveWrappedMasterKey(iv: ByteArray, cipherText: ByteArray) {
        prefs.edit()
            .putString(KEY_MASTER_KEY_IV, bytesToHex(iv))
            .putString(KEY_MASTER_KEY_CIPHER, bytesToHex(cipherText))
            .commit()
    }

    /**
     * Returns null when nothing is stored. A stored value of odd length makes hexToByteArray
     * throw.
     */
    fun getWrappedMasterKeyIv(): ByteArray? {
        val ivHex = prefs.getString(KEY_MASTER_KEY_IV, null) ?: return null
        return hexToByteArray(ivHex)
    }

    fun getWrappedMasterKeyCipher(): ByteArray? {
        val cipherHex = prefs.getString(KEY_MASTER_KEY_CIPHER, null) ?: return null
        return hexToByteArray(cipherHex)
    }

    /**
     * Returns true only when both halves exist. reserveAccountRestore also uses this to detect a
     * setup that has already created keys.
     */
    fun hasMasterKey(): Boolean {
        return prefs.contains(KEY_MASTER_KEY_IV) && prefs.contains(KEY_MASTER_KEY_CIPHER)
    }

    fun getFailedAuthCount(): Int {
        return prefs.getInt(KEY_FAILED_AUTH_COUNT, 0)
    }

    /**
     * Locks on the class object, the same lock used by resetFailedAuth and installationId, so the
     * read-and-increment is not interleaved across instances. The count is capped: 4 becomes 5,
     * and 5 stays 5.
     */
    fun incrementFailedAuth(): Int {
        synchronized(SecurePreferences::class.java) {
            val next = (getFailedAuthCount() + 1).coerceAtMost(5)
            prefs.edit().putInt(KEY_FAILED_AUTH_COUNT, next).commit()
            return next
        }
    }

    fun resetFailedAuth() {
        synchronized(SecurePreferences::class.java) {
            // Once the count has reached 5, the reset does nothing. Within this class, only
            // wipeAll clears the count after that.
            if (getFailedAuthCount() < 5) {
                prefs.edit().putInt(KEY_FAILED_AUTH_COUNT, 0).commit()
            }
        }
    }

    fun saveUserId(userId: String) {
        prefs.edit().putString(KEY_USER_ID, userId).commit()
    }

    fun getUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }

    /**
     * Stored under a literal key that finishMigration also sets to true.
     */
    fun setServerIdentityReady(ready: Boolean) {
        prefs.edit().putBoolean("server_identity_ready", ready).commit()
    }

    /**
     * Returns true when the flag is set, and also when a user id and both identity key halves are
     * stored, even if the flag was never written.
     */
    fun isServerIdentityReady(): Boolean {
        return prefs.getBoolean("server_identity_ready", false) ||
            (getUserId() != null && getIdentityPublicKeyHex() != null && getIdentityPrivateKeyHex() != null)
    }

    fun saveLetsTalkhPin(pin: String) {
        prefs.edit().putString(KEY_LETSTALKH_PIN, pin).commit()
    }

    fun getLetsTalkhPin(): String? {
        return prefs.getString(KEY_LETSTALKH_PIN, null)
    }

    fun getPin(): String? = getLetsTalkhPin()

    /**
     * Generated once and then reused. The class-level lock stops two threads from each creating an
     * id, and check() throws if the commit fails, so the caller never receives an id that was not
     * persisted.
     */
    internal fun installationId(): String {
        synchronized(SecurePreferences::class.java) {
            val key = "installation_uuid"
            return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString(key, it).commit())
            }
        }
    }

    /**
     * The key joins the current user id and the peer, so drafts are kept apart per account. With
     * no user id, Kotlin interpolates the text "null" into the key.
     */
    internal fun readComposerDraft(peer: String): String? = prefs.getString("composer_${getUserId()}_$peer", null)

    internal fun writeComposerDraft(peer: String, value: String?) {
        val key = "composer_${getUserId()}_$peer"
        // Skips the write when the value is unchanged. A null value removes the entry, as
        // SharedPreferences treats putString with null like remove. The write is asynchronous via
        // apply().
        if (prefs.getString(key, null) != value) prefs.edit().putString(key, value).apply()
    }

    /**
     * Entries are kept under a "backup_" prefix. A missing entry yields the fallback argument.
     */
    fun backupValue(key: String, fallback: String = ""): String =
        prefs.getString("backup_$key", fallback).orEmpty()

    fun saveBackupValue(key: String, value: String) {
        // Throws IllegalStateException when the commit fails, so callers never go on believing the
        // value was saved.
        check(prefs.edit().putString("backup_$key", value).commit())
    }

    /** Reserves this device for restoring the given account, unless another setup already owns it. */
    internal fun reserveAccountRestore(userId: String) {
        // A registered device always refuses, whatever owner markers exist.
        if (prefs.getBoolean(KEY_IS_REGISTERED, false))
            error("This device already has an account.")
        // Both owner markers are collected, whether from recovery or from migration import, and
        // blank ones are dropped.
        val active = listOf(
            backupValue("account_recovery_owner"),
            backupValue("migration_import_owner")
        ).filter { it.isNotBlank() }
        // The call fails if any marker names a different account. It also fails if no marker
        // exists but a wrapped master key is stored. For example, with recovery owner "A", a call
        // for "A" passes and a call for "B" throws. The message depends on whether an unfinished
        // signup draft exists.
        if (active.any { it != userId } || (active.isEmpty() && hasMasterKey()))
            error(
                if (pendingSignupPin() != null) "A signup is saved on this phone. Go back and choose Continue setup to finish it."
                else "Another account setup is already in progress on this device."
            )
        // A retry for the same account rewrites the same marker. finishMigration clears it again.
        saveBackupValue("account_recovery_owner", userId)
    }

    /**
     * True while either restore path has claimed the device and finishMigration has not yet
     * removed the markers.
     */
    internal fun hasPendingAccountRestore(): Boolean =
        backupValue("account_recovery_owner").isNotBlank() ||
            backupValue("migration_import_owner").isNotBlank()

    /** Marks a notification event as seen; returns false if it was already seen. */
    @Synchronized
    fun consumeNotificationEvent(id: String): Boolean {
        // @Synchronized locks this instance, so two threads cannot both see the id as unseen. One
        // entry is kept for each id and is never removed here.
        val key = "notification_seen_$id"
        if (prefs.getBoolean(key, false)) return false
        // The return value is the commit result, so a failed write also returns false.
        return prefs.edit().putBoolean(key, true).commit()
    }

    fun hasLikedStatus(id: String): Boolean =
        prefs.getBoolean("liked_status_$id", false)

    fun markStatusLiked(id: String) {
        prefs.edit().putBoolean("liked_status_$id", true).apply()
    }

    /**
     * An unset key falls back to AppSetting.defaults. A key that has neither a stored value nor a
     * default yields an empty string.
     */
    fun getAppSetting(key: String): String =
        prefs.getString("app_setting_$key", AppSetting.defaults[key]).orEmpty()

    fun setAppSetting(key: String, value: String) {
        // An invalid pair throws IllegalArgumentException before anything is written. The version
        // bump happens only after a successful commit.
        require(AppSetting.valid(key, value)) { "Invalid setting value." }
        check(prefs.edit().putString("app_setting_$key", value).commit()) { "Could not save setting." }
        chatPreferenceVersion.value = System.nanoTime()
    }

    /**
     * Gson returns null for a missing blob, and runCatching turns a parse error into null. In both
     * cases, settings are rebuilt from the three separately stored fields, with empty strings for
     * missing ones.
     */
    fun getAccountSettings(): AccountSettings =
        runCatching {
            Gson().fromJson(
                prefs.getString("account_settings", null),
                AccountSettings::class.java
            )
        }.getOrNull() ?: AccountSettings(
            getBiodata().orEmpty(),
            getBrainchild().orEmpty(),
            getDob().orEmpty()
        )

    /**
     * Throws when the commit fails, and then the version flow is not bumped.
     */
    fun saveAccountSettings(value: AccountSettings) {
        check(putAccountSettings(prefs.edit(), value).commit()) { "Check failed." }
        chatPreferenceVersion.value = System.nanoTime()
    }

    /**
     * Writes the JSON blob and the three separate fields on the same editor, so getBiodata,
     * getBrainchild and getDob agree with getAccountSettings. It returns the editor and does not
     * commit.
     */
    private fun putAccountSettings(
        editor: SharedPreferences.Editor,
        value: AccountSettings
    ) = editor
        .putString("account_settings", Gson().toJson(value))
        .putString(KEY_BIODATA, value.biodata)
        .putString(KEY_BRAINCHILD, value.brainchild)
        .putString(KEY_DOB, value.date_of_birth)

    /**
     * Maps each hidden chat id to its stored verifier, which may be null, and its alias set. toSet
     * copies the alias set returned by the preferences.
     */
    internal fun migrationHiddenChats(): Map<String, HiddenChatProtection> =
        hiddenChatIds().associateWith {
            HiddenChatProtection(
                prefs.getString("hidden_password_$it", null),
                prefs.getStringSet("hidden_aliases_$it", emptySet()).orEmpty().toSet()
            )
        }

    /** Saves the migrated account and all its settings in one commit. */
    internal fun finishMigration(
        identity: MigrationIdentity,
        account: AccountSettings,
        token: String,
        recoveryCode: String?,
        hiddenChats: Map<String, HiddenChatProtection>,
        ownProfile: PublicProfileResponse? = null
    ) {
        // The ownership check runs before the editor is created, so if it throws, nothing is
        // saved.
        ownProfile?.requireOwner(identity.pin, identity.userId, identity.publicKey)
        // When a server profile is given, its picture wins even if it is null. A null or blank URL
        // then removes the remote URL entry through putString(null).
        val picture = if (ownProfile != null) ownProfile.profile_pic_url else identity.profilePicUrl
        val privacy = ownProfile?.profile_pic_privacy ?: identity.profilePicPrivacy
        // The display name comes from the server only when that name is non-blank. Privacy is
        // normalised: anything other than "everyone" is stored as "contacts_only". The local photo
        // URI and the sample-photo flag are cleared.
        val editor = prefs.edit()
            .putString(KEY_USER_ID, identity.userId)
            .putString(KEY_LETSTALKH_PIN, identity.pin)
            .putString(KEY_IDENTITY_PUBLIC_KEY_HEX, identity.publicKey)
            .putString(KEY_IDENTITY_PRIVATE_KEY_HEX, identity.privateKey)
            .putString(KEY_DISPLAY_NAME, ownProfile?.display_name?.takeIf { it.isNotBlank() } ?: identity.name)
            .putString(KEY_PROFILE_PIC_REMOTE_URL, picture?.takeIf { it.isNotBlank() })
            .putString(KEY_PROFILE_PIC_PRIVACY, if (privacy == "everyone") "everyone" else "contacts_only")
            .remove(KEY_PROFILE_PIC_URI)
            .remove(KEY_USE_SAMPLE_PHOTO)
            .putString(KEY_JWT_TOKEN, token)
        // Account settings are added to the same editor, so they are part of the single commit
        // below.
        putAccountSettings(editor, account)
        // The account is marked registered, identity-ready and app-locked, and all three restore
        // ownership markers are cleared. The "pending_signup_pin" entry is left in place, but
        // pendingSignupPin ignores it once registered is true.
        editor
            .putBoolean(KEY_APP_LOCK_ENABLED, true)
            .putBoolean("server_identity_ready", true)
            .putBoolean(KEY_IS_REGISTERED, true)
            .remove("backup_account_recovery_owner")
            .remove("backup_migration_import_owner")
            .remove("backup_history_restore_owner")
        // A null recovery code leaves any stored code untouched.
        recoveryCode?.let { editor.putString(KEY_RECOVERY_CODE, it) }
        // Each hidden chat gets its flag, its verifier stored exactly as received, and its alias
        // set, all keyed by the peer id.
        hiddenChats.forEach { (peer, protection) ->
            editor.putBoolean("hidden_chat_$peer", true)
                .putString("hidden_password_$peer", protection.verifier)
                .putStringSet("hidden_aliases_$peer", protection.aliases)
        }
        // Everything above lands in one commit. On failure, this throws before either version flow
        // is bumped.
        check(editor.commit()) { "Could not finish saving the migrated account. Try restoring again." }
        profilePhotoVersion.value = System.nanoTime()
        chatPreferenceVersion.value = System.nanoTime()
    }

    fun hasSyncedOnboardingProfile(): Boolean =
        prefs.getBoolean("onboarding_profile_synced", false)

    fun markOnboardingProfileSynced() {
        check(prefs.edit().putBoolean("onboarding_profile_synced", true).commit()) { "Check failed." }
    }

    /**
     * Scans every stored entry and keeps only keys whose value is Boolean true, with the prefix
     * removed.
     */
    fun hiddenChatIds(): Set<String> =
        prefs.all.filter { it.key.startsWith("hidden_chat_") && it.value == true }
            .keys.map { it.removePrefix("hidden_chat_") }.toSet()

    /**
     * Removes every hidden-chat flag, password and alias entry in one commit, which makes every
     * hidden chat visible again.
     */
    fun restoreHiddenChatsAfterEmailVerification() {
        val editor = prefs.edit()
        prefs.all.keys.filter {
            it.startsWith("hidden_chat_") || it.startsWith("hidden_password_") || it.startsWith("hidden_aliases_")
        }.forEach(editor::remove)
        check(editor.commit()) { "Could not restore hidden chats" }
        chatPreferenceVersion.value = System.nanoTime()
    }

    fun saveIdentityPublicKeyHex(hex: String) {
        prefs.edit().putString(KEY_IDENTITY_PUBLIC_KEY_HEX, hex).commit()
    }

    fun getIdentityPublicKeyHex(): String? = prefs.getString(KEY_IDENTITY_PUBLIC_KEY_HEX, null)

    fun saveIdentityPrivateKeyHex(hex: String) {
        prefs.edit().putString(KEY_IDENTITY_PRIVATE_KEY_HEX, hex).commit()
    }

    fun getIdentityPrivateKeyHex(): String? = prefs.getString(KEY_IDENTITY_PRIVATE_KEY_HEX, null)

    /** A signup draft is used only before its first account setup finishes. */
    internal fun pendingSignupPin(): String? =
        if (isRegistered()) null else prefs.getString("pending_signup_pin", null)
    /**
     * Always false once registered, and false while no draft exists.
     */
    fun isPendingSignup(pin: String): Boolean = pendingSignupPin() == pin

    /** Saves one complete pre-account identity in a single commit. */
    fun saveSignupDraft(pin: String, publicKey: String, privateKey: String, recoveryCode: String) {
        // The identity key halves go under the same keys a finished account uses. After this,
        // isServerIdentityReady only needs a user id to return true.
        check(
            prefs.edit()
                .putString("pending_signup_pin", pin)
                .putString(KEY_IDENTITY_PUBLIC_KEY_HEX, publicKey)
                .putString(KEY_IDENTITY_PRIVATE_KEY_HEX, privateKey)
                .putString(KEY_RECOVERY_CODE, recoveryCode)
                .commit()
        ) { "Could not save the signup identity." }
    }

    fun saveRecoveryCode(code: String) {
        check(prefs.edit().putString(KEY_RECOVERY_CODE, code).commit()) {
            "Could not save the recovery code."
        }
    }

    fun getRecoveryCode(): String? = prefs.getString(KEY_RECOVERY_CODE, null)

    /**
     * A null token removes the entry, and a non-null token replaces it. Both paths use commit().
     */
    fun setJwtToken(token: String?) {
        if (token == null) {
            prefs.edit().remove(KEY_JWT_TOKEN).commit()
            return
        }
        prefs.edit().putString(KEY_JWT_TOKEN, token).commit()
    }

    fun getJwtToken(): String? = prefs.getString(KEY_JWT_TOKEN, null)

    /**
     * A null token removes the entry, because SharedPreferences treats putString with null like
     * remove.
     */
    fun setSessionToken(token: String?) {
        prefs.edit().putString(KEY_SESSION_TOKEN, token).commit()
    }

    fun getSessionToken(): String? {
        return prefs.getString(KEY_SESSION_TOKEN, null)
    }

    fun isRegistered(): Boolean {
        return prefs.getBoolean(KEY_IS_REGISTERED, false)
    }

    /**
     * This apply is Kotlin's scope function on the editor, not SharedPreferences.apply; the write
     * happens in the commit() after it. Registering also drops the signup draft's PIN, while
     * unregistering keeps it.
     */
    fun setRegistered(registered: Boolean) {
        prefs.edit().putBoolean(KEY_IS_REGISTERED, registered).apply {
            if (registered) remove("pending_signup_pin")
        }.commit()
    }

    fun isBiometricEnabled(): Boolean {
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).commit()
    }

    fun isAppLockEnabled(): Boolean {
        return prefs.getBoolean(KEY_APP_LOCK_ENABLED, false)
    }

    fun setAppLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_APP_LOCK_ENABLED, enabled).commit()
    }

    fun saveProfilePicUri(uri: String?) {
        if (uri == null) prefs.edit().remove(KEY_PROFILE_PIC_URI).commit()
        else prefs.edit().putString(KEY_PROFILE_PIC_URI, uri).commit()
        profilePhotoVersion.value = System.nanoTime()
    }

    fun getProfilePicUri(): String? {
        return prefs.getString(KEY_PROFILE_PIC_URI, null)
    }

    /**
     * A null or blank URL removes the entry. Either way, profile photo observers are woken.
     */
    fun saveProfilePicRemoteUrl(url: String?) {
        if (url.isNullOrBlank()) prefs.edit().remove(KEY_PROFILE_PIC_REMOTE_URL).commit()
        else prefs.edit().putString(KEY_PROFILE_PIC_REMOTE_URL, url).commit()
        profilePhotoVersion.value = System.nanoTime()
    }

    fun getProfilePicRemoteUrl(): String? {
        return prefs.getString(KEY_PROFILE_PIC_REMOTE_URL, null)
    }

    fun getProfilePhoto(): String? {
        val localUri = getProfilePicUri()?.takeIf { it.isNotBlank() }
            ?.takeIf { uri ->
                when (Uri.parse(uri).scheme) {
                    "http", "https", "content" -> true
                    // The file is checked on disk on every call.
                    null, "file" -> Uri.parse(uri).path?.let(::File)?.isFile == true
                    else -> false
                }
            }
        // A valid local URI always wins over a remote URL.
        if (localUri != null) return localUri
        val remoteUrl = getProfilePicRemoteUrl()
        if (!remoteUrl.isNullOrBlank()) return remoteUrl
        return null
    }

    /**
     * The StateFlow emits its current value as soon as collection starts, so a collector gets the
     * photo at once. distinctUntilChanged drops bumps that do not change the resolved photo.
     * Changes to the stored photo emit only when a bump follows them.
     */
    fun observeProfilePhoto(): Flow<String?> =
        profilePhotoVersion.map { getProfilePhoto() }.distinctUntilChanged()

    /** Saves this account's own profile after checking that it belongs to the stored identity. */
    internal fun saveOwnProfile(profile: PublicProfileResponse) {
        // The ownership check runs before any write, so if it throws, nothing is saved.
        profile.requireOwner(getPin().orEmpty(), getUserId().orEmpty(), getIdentityPublicKeyHex().orEmpty())
        // Runs as one commit. Unlike finishMigration, any non-null display name is written, even a
        // blank one. The local photo URI is kept, so getProfilePhoto still prefers it while it is
        // valid.
        check(
            prefs.edit().putString(KEY_PROFILE_PIC_REMOTE_URL, profile.profile_pic_url?.takeIf { it.isNotBlank() })
                .putString(
                    KEY_PROFILE_PIC_PRIVACY,
                    if (profile.profile_pic_privacy == "everyone") "everyone" else "contacts_only"
                )
                .remove(KEY_USE_SAMPLE_PHOTO)
                .apply { profile.display_name?.let { putString(KEY_DISPLAY_NAME, it) } }
                .commit()
        ) { "Could not save your profile photo." }
        profilePhotoVersion.value = System.nanoTime()
        chatPreferenceVersion.value = System.nanoTime()
    }

    /**
     * The comparison ignores case, so "Everyone" is stored as "everyone", while "friends" is
     * stored as "contacts_only".
     */
    fun saveProfilePicPrivacy(privacy: String) {
        val value = if (privacy.lowercase(Locale.ROOT) == "everyone") "everyone" else "contacts_only"
        prefs.edit().putString(KEY_PROFILE_PIC_PRIVACY, value).commit()
    }

    fun getProfilePicPrivacy(): String {
        return prefs.getString(KEY_PROFILE_PIC_PRIVACY, "contacts_only") ?: "contacts_only"
    }

    fun saveDisplayName(name: String?) {
        if (name == null) prefs.edit().remove(KEY_DISPLAY_NAME).commit()
        else prefs.edit().putString(KEY_DISPLAY_NAME, name).commit()
    }

    fun getDisplayName(): String? {
        return prefs.getString(KEY_DISPLAY_NAME, null)
    }

    fun saveBiodata(bio: String?) {
        if (bio == null) prefs.edit().remove(KEY_BIODATA).commit()
        else prefs.edit().putString(KEY_BIODATA, bio).commit()
    }

    fun getBiodata(): String? {
        return prefs.getString(KEY_BIODATA, null)
    }

    fun saveBrainchild(brainchild: String?) {
        if (brainchild == null) prefs.edit().remove(KEY_BRAINCHILD).commit()
        else prefs.edit().putString(KEY_BRAINCHILD, brainchild).commit()
    }

    fun getBrainchild(): String? {
        return prefs.getString(KEY_BRAINCHILD, null)
    }

    fun saveDob(dob: String?) {
        if (dob == null) prefs.edit().remove(KEY_DOB).commit()
        else prefs.edit().putString(KEY_DOB, dob).commit()
    }

    fun getDob(): String? {
        return prefs.getString(KEY_DOB, null)
    }

    // ---------- Monetization & feature gates ----------

    fun isElite(): Boolean {
        // Elite is active when a paid period runs past now, or when the trial flag and expiry pass
        // ElitePlan.isActive. A paid expiry of 0 never counts.
        val now = System.currentTimeMillis()
        return prefs.getLong("paid_elite_until", 0L) > now ||
            ElitePlan.isActive(prefs.getBoolean(KEY_IS_ELITE, false), prefs.getLong(KEY_ELITE_EXPIRY_AT, 0L), now)
    }

    /**
     * Without an explicit expiry, the end of the current period comes from
     * ElitePlan.periodEndsAt(). The write is asynchronous.
     */
    fun setElite(isElite: Boolean, expiryAt: Long = ElitePlan.periodEndsAt()) {
        prefs.edit().putBoolean(KEY_IS_ELITE, isElite).putLong(KEY_ELITE_EXPIRY_AT, expiryAt).apply()
    }

    /**
     * A null expiry is stored as 0, which isElite, getEliteExpiryAt and getBillingModel all treat
     * as no paid period.
     */
    fun setPaidEliteExpiryAt(expiresAt: Long?) {
        prefs.edit().putLong("paid_elite_until", expiresAt ?: 0L).apply()
    }

    fun getEliteExpiryAt(): Long {
        // The later of the trial expiry and the paid expiry wins.
        return maxOf(prefs.getLong(KEY_ELITE_EXPIRY_AT, 0L), prefs.getLong("paid_elite_until", 0L))
    }

    fun pendingEliteOrder(): String? = prefs.getString("pending_elite_order", null)

    fun setPendingEliteOrder(order: String?) {
        prefs.edit().putString("pending_elite_order", order).apply()
    }

    /** Starts the Elite trial once, only while no expiry has ever been set. */
    fun activateEliteTrialIfNeeded() {
        // Also skipped once the congrats screen is marked shown. The trial uses setElite's default
        // expiry.
        if (!isCongratsShown() && getEliteExpiryAt() == 0L) setElite(true)
    }

    fun isCongratsShown(): Boolean {
        return prefs.getBoolean(KEY_IS_CONGRATS_SHOWN, false)
    }

    fun setCongratsShown(shown: Boolean) {
        prefs.edit().putBoolean(KEY_IS_CONGRATS_SHOWN, shown).apply()
    }

    fun setReferralCode(code: String) {
        prefs.edit().putString(KEY_REFERRAL_CODE, code).apply()
    }

    fun getReferralCode(): String {
        return prefs.getString(KEY_REFERRAL_CODE, "") ?: ""
    }

    fun setBillingModel(model: String) {
        prefs.edit().putString(KEY_BILLING_MODEL, ElitePlan.currentBillingModel(model)).apply()
    }

    fun getBillingModel(): String? {
        // An active paid period overrides the stored model.
        if (prefs.getLong("paid_elite_until", 0L) > System.currentTimeMillis()) return "\$20 per year"
        // The stored model is passed through ElitePlan.currentBillingModel, the same function
        // setBillingModel applies on write.
        val storedModel = prefs.getString(KEY_BILLING_MODEL, null)
        return ElitePlan.currentBillingModel(storedModel)
    }

    fun setPaymentMethod(method: String) {
        prefs.edit().putString(KEY_PAYMENT_METHOD, method).apply()
    }

    fun getPaymentMethod(): String {
        return prefs.getString(KEY_PAYMENT_METHOD, "") ?: ""
    }

    /**
     * Masking needs Elite. When Elite lapses, the stored flag stays but is ignored until Elite is
     * active again.
     */
    fun getMaskDisplayName(): Boolean {
        return isElite() && prefs.getBoolean(KEY_MASK_DISPLAY_NAME, false)
    }

    fun setMaskDisplayName(mask: Boolean) {
        prefs.edit().putBoolean(KEY_MASK_DISPLAY_NAME, mask).apply()
    }

    /**
     * Masking takes precedence over any stored name. With no stored name and no masking, a fixed
     * default name is returned.
     */
    fun getEffectiveDisplayName(): String {
        val fullName = getDisplayName() ?: "Peter Brown"
        if (getMaskDisplayName()) return "Anonymous User"
        return fullName
    }

    fun canUseTalkAndFlip(): Boolean {
        return isElite()
    }

    /**
     * Only the last factor is a Long, and the Int partial product (2,097,152) fits, so the results
     * are 2,147,483,648 and 1,073,741,824 bytes.
     */
    fun getMaxAttachmentBytes(): Long {
        return if (isElite()) 2 * 1024 * 1024 * 1024L else 1024 * 1024 * 1024L
    }

    fun getMaxGroupMembers(): Int {
        return if (isElite()) 1500 else 1000
    }

    fun getMaxGroupCallParticipants(): Int {
        return if (isElite()) 50 else 35
    }

    /**
     * An expiry of 0 sets no date limit. Otherwise a schedule later than the expiry is refused:
     * with expiry T, T is allowed and T+1 is not.
     */
    fun canSendFutureMessage(scheduledDateTimestampMs: Long): Boolean {
        if (!isElite()) return false
        val expiryAt = getEliteExpiryAt()
        if (expiryAt > 0 && scheduledDateTimestampMs > expiryAt) return false
        return true
    }

    // Chat/Peer-specific preferences
    fun getAudioVisibility(peerId: String): Boolean {
        // Without a per-peer value, the global "audio_visibility" app setting decides, and only
        // the exact text "true" enables it.
        return prefs.getBoolean("audio_vis_$peerId", getAppSetting("audio_visibility") == "true")
    }
    fun setAudioVisibility(peerId: String, enabled: Boolean) {
        prefs.edit().putBoolean("audio_vis_$peerId", enabled).apply()
    }

    /**
     * A fade whose end time has passed reads as 0 hours. The stored hours and end time stay until
     * the policy is set again.
     */
    fun getFadeDurationHours(peerId: String): Float {
        val endsAt = getFadeEndsAt(peerId)
        if (endsAt > 0 && endsAt <= System.currentTimeMillis()) return 0f
        return prefs.getFloat("fade_hrs_$peerId", 0f)
    }
    fun setFadeDurationHours(peerId: String, hours: Float) {
        val now = System.currentTimeMillis()
        // For example, 1.5 hours gives an end 5,400,000 ms after now. Zero or negative hours give
        // an end of 0.
        val endsAt = if (hours > 0f) now + (hours * 3_600_000).toLong() else 0L
        // Each local change gets a new random session id.
        setFadePolicy(peerId, hours, endsAt, now, UUID.randomUUID().toString())
    }

    fun getFadeEndsAt(peerId: String): Long = prefs.getLong("fade_ends_$peerId", 0L)
    fun getFadeChangedAt(peerId: String): Long = prefs.getLong("fade_changed_$peerId", 0L)
    fun getFadeSessionId(peerId: String): String = prefs.getString("fade_session_$peerId", "").orEmpty()
    @Synchronized
    fun setFadePolicy(
        peerId: String, hours: Float, endsAt: Long, changedAt: Long, sessionId: String
    ) {
        // The set returned by getStringSet is copied with toMutableSet before it is edited, as
        // SharedPreferences requires. A peer stays in the set only while both hours and end time
        // are positive.
        val active = prefs.getStringSet("active_fade_peers", emptySet()).orEmpty().toMutableSet()
        if (hours > 0f && endsAt > 0L) active += peerId else active -= peerId
        prefs.edit()
            .putFloat("fade_hrs_$peerId", hours)
            .putLong("fade_ends_$peerId", endsAt)
            .putLong("fade_changed_$peerId", changedAt)
            .putString("fade_session_$peerId", sessionId)
            .putStringSet("active_fade_peers", active)
            .apply()
        chatPreferenceVersion.value = System.nanoTime()
    }
    /**
     * Returns active peers whose end time is between 1 and now, inclusive. It does not remove them
     * from the set; only setFadePolicy does that.
     */
    fun expiredFadePeers(now: Long): List<String> =
        prefs.getStringSet("active_fade_peers", emptySet()).orEmpty()
            .filter { peer -> getFadeEndsAt(peer).let { it in 1..now } }

    fun isChatHidden(peerId: String): Boolean = prefs.getBoolean("hidden_chat_$peerId", false)
    fun hasChatPassword(peerId: String): Boolean = prefs.contains("hidden_password_$peerId")

    /**
     * Collectors receive timestamps only, so they must re-read whatever settings they show.
     */
    fun observeChatPreferences(): Flow<Long> = chatPreferenceUpdates

    /**
     * lazy builds the merged flow once per instance. The callbackFlow is cold, so each collector
     * registers its own listener and unregisters it on cancellation. A write that also bumps the
     * version can cause two emissions, and conflate keeps only the latest for a slow collector.
     */
    private val chatPreferenceUpdates: Flow<Long> by lazy {
        // Emits on local version bumps and on every change made to the underlying preferences.
        merge(
            chatPreferenceVersion,
            callbackFlow<Long> {
                // Fires on any key change in this file, including writes that make no version
                // bump, such as pinning or archiving a chat.
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                    trySend(System.nanoTime())
                }
                prefs.registerOnSharedPreferenceChangeListener(listener)
                awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }
        ).conflate()
    }

    fun hideChat(peerId: String, password: String, aliases: Set<String> = emptySet()): Boolean =
        hideChats(mapOf(peerId to aliases), password)

    /** Hides all supplied chats and their aliases in one commit. */
    fun hideChats(chats: Map<String, Set<String>>, password: String): Boolean {
        // An empty map or a blank peer id throws IllegalArgumentException.
        require(chats.isNotEmpty() && chats.keys.none(String::isBlank))
        val hash = prefs.edit().apply {
            for ((peerId, aliases) in chats) {
                // Each chat gets one verifier shared by all of its ids. For chats mapping "p1" to
                // {"a", ""}, the blank alias is dropped, and both "a" and "p1" get the same
                // verifier, the alias set {a, p1} and the hidden flag.
                val verifier = ChatPassword.create(password)
                for (id in (aliases + peerId).filter(String::isNotBlank).toSet()) {
                    putString("hidden_password_$id", verifier)
                    putStringSet("hidden_aliases_$id", (aliases + peerId).filter(String::isNotBlank).toSet())
                    putBoolean("hidden_chat_$id", true)
                }
            }
        }.commit()
        // The boolean is the commit result, and observers are bumped only on success.
        if (hash) chatPreferenceVersion.value = System.nanoTime()
        return hash
    }
    /** Shows every alias only after the exact stored password is verified. */
    fun unhideChat(peerId: String, password: String): Boolean {
        // Returns false when there is no stored verifier or the password fails verification, and
        // nothing changes in either case.
        val storedHash = prefs.getString("hidden_password_$peerId", null) ?: return false
        if (!ChatPassword.verify(password, storedHash)) return false
        // The chat's alias set plus the chat itself are cleared together, so unhiding any alias
        // makes the whole group visible.
        val ids = (prefs.getStringSet("hidden_aliases_$peerId", emptySet()).orEmpty() + peerId)
        val changed = prefs.edit().apply {
            ids.forEach { id ->
                remove("hidden_password_$id")
                remove("hidden_aliases_$id")
                remove("hidden_chat_$id")
            }
        }.commit()
        if (changed) chatPreferenceVersion.value = System.nanoTime()
        return changed
    }

    /** Sets a new password on the given hidden chats and their aliases, or changes none of them. */
    internal fun resetHiddenChatPasswords(peerIds: Set<String>, password: String): Boolean {
        // An empty set or a blank password throws IllegalArgumentException.
        require(peerIds.isNotEmpty() && password.isNotBlank())
        // This is all or nothing: if any requested chat is not hidden, false is returned before
        // anything is written.
        if (peerIds.any { !isChatHidden(it) }) return false
        // Ids are expanded with each chat's stored aliases, so every alias gets the new password
        // too.
        val ids = peerIds.flatMap { peer ->
            prefs.getStringSet("hidden_aliases_$peer", emptySet()).orEmpty() + peer
        }.toSet()
        val changed = prefs.edit().apply {
            // One verifier is created and written to every id in a single commit.
            val verifier = ChatPassword.create(password)
            ids.forEach { putString("hidden_password_$it", verifier) }
        }.commit()
        if (changed) chatPreferenceVersion.value = System.nanoTime()
        return changed
    }
    /**
     * Pinning, archiving, trashing and favouriting make no version bump, but they still reach
     * observeChatPreferences through the change listener.
     */
    fun isChatPinned(peerId: String): Boolean = prefs.getBoolean("pinned_chat_$peerId", false)
    fun setChatPinned(peerId: String, value: Boolean) {
        prefs.edit().putBoolean("pinned_chat_$peerId", value).apply()
    }
    fun isChatMuted(peerId: String): Boolean = prefs.getBoolean("muted_chat_$peerId", false)
    fun setChatMuted(peerId: String, value: Boolean) {
        prefs.edit().putBoolean("muted_chat_$peerId", value).apply()
        chatPreferenceVersion.value = System.nanoTime()
    }
    fun isChatArchived(peerId: String): Boolean = prefs.getBoolean("archived_chat_$peerId", false)
    fun setChatArchived(peerId: String, value: Boolean) {
        prefs.edit().putBoolean("archived_chat_$peerId", value).apply()
    }
    fun isChatTrashed(peerId: String): Boolean = prefs.getBoolean("trashed_chat_$peerId", false)
    fun setChatTrashed(peerId: String, trashed: Boolean) {
        prefs.edit().putBoolean("trashed_chat_$peerId", trashed).apply()
    }
    fun isFavourite(peerId: String): Boolean = prefs.getBoolean("fav_chat_$peerId", false)
    fun setFavourite(peerId: String, fav: Boolean) {
        prefs.edit().putBoolean("fav_chat_$peerId", fav).apply()
    }
    fun isBlocked(peerId: String): Boolean = prefs.getBoolean("blocked_$peerId", false)
    fun setBlocked(peerId: String, blocked: Boolean) {
        prefs.edit().putBoolean("blocked_$peerId", blocked).apply()
        chatPreferenceVersion.value = System.nanoTime()
    }
    fun getChatWallpaper(peerId: String): String? = prefs.getString("wallpaper_$peerId", null)
    fun setChatWallpaper(peerId: String, uri: String?) {
        prefs.edit().putString("wallpaper_$peerId", uri).apply()
        chatPreferenceVersion.value = System.nanoTime()
    }
    // Range 0.85× – 1.3× of the default chat text size.
    fun getChatFontScale(peerId: String): Float =
        prefs.getFloat("font_scale_$peerId", getAppSetting("font_size").toFloatOrNull() ?: 1f)
    /**
     * Without a per-peer value, the "font_size" app setting is parsed as a float, falling back to
     * 1 when it is not a number; that fallback is not clamped.
     */
    fun setChatFontScale(peerId: String, scale: Float) {
        // For example, 2.0 is stored as 1.3, and 0.5 is stored as 0.85.
        prefs.edit().putFloat("font_scale_$peerId", scale.coerceIn(0.85f, 1.3f)).apply()
        chatPreferenceVersion.value = System.nanoTime()
    }
    /**
     * When the list entry is missing, the single-message entry is read instead, as a list of at
     * most one id.
     */
    fun getPinnedMessages(peerId: String): List<String> {
        val raw = prefs.getString("pinned_messages_$peerId", null)
            ?: return listOfNotNull(prefs.getString("pinned_message_$peerId", null))
        // Blank and duplicate ids are dropped. Malformed JSON yields an empty list.
        return runCatching {
            JSONArray(raw).let { array ->
                (0 until array.length()).map { array.getString(it) }.filter(String::isNotBlank).distinct()
            }
        }.getOrDefault(emptyList())
    }

    fun setMessagePinned(peerId: String, id: String, pinned: Boolean) =
        setMessagesPinned(peerId, listOf(id), pinned)

    /** Pins or unpins a batch of messages in one write. */
    fun setMessagesPinned(peerId: String, ids: List<String>, pinned: Boolean) {
        synchronized(pinnedMessagesLock) {
            // The read happens under the lock, so concurrent pins and unpins build on each other's
            // result.
            val current = getPinnedMessages(peerId)
            val targets = ids.filter(String::isNotBlank).toSet()
            // New pins go in front and existing order is kept. For example, current [m1, m2]
            // pinned with [m3, m1] becomes [m3, m1, m2]. Unpinning removes every target.
            val updated = if (pinned) targets.filterNot(current::contains) + current else current - targets
            if (updated != current) {
                // The first changing write stores the list form and removes the single-message
                // entry. If nothing changes, no write or bump happens.
                prefs.edit()
                    .putString("pinned_messages_$peerId", JSONArray(updated).toString())
                    .remove("pinned_message_$peerId")
                    .apply()
                chatPreferenceVersion.value = System.nanoTime()
            }
        }
    }

    // Translation
    fun lastTranslationLanguage(peerId: String): String? =
        prefs.getString("translation_language_$peerId", null)

    fun rememberTranslationLanguage(peerId: String, language: String) {
        prefs.edit().putString("translation_language_$peerId", language).apply()
    }
    /**
     * Without a per-peer value, the global chat language is used, which itself defaults to
     * "English".
     */
    fun getChatLanguage(peerId: String): String = prefs.getString("chat_lang_$peerId", getGlobalChatLanguage()) ?: getGlobalChatLanguage()
    fun setChatLanguage(peerId: String, lang: String) {
        prefs.edit().putString("chat_lang_$peerId", lang).apply()
    }
    fun isAutoTranslateEnabled(peerId: String): Boolean = prefs.getBoolean("auto_trans_$peerId", isGlobalAutoTranslateEnabled())
    fun setAutoTranslateEnabled(peerId: String, enabled: Boolean) {
        prefs.edit().putBoolean("auto_trans_$peerId", enabled).apply()
    }

    // Peer Attributes
    fun getPeerRingtone(peerId: String): String = prefs.getString("ringtone_$peerId", "Default (Whistle)") ?: "Default (Whistle)"
    fun setPeerRingtone(peerId: String, sound: String) {
        prefs.edit().putString("ringtone_$peerId", sound).apply()
    }
    fun getPeerVibration(peerId: String): String = prefs.getString("vibration_$peerId", "Default (Short)") ?: "Default (Short)"
    fun setPeerVibration(peerId: String, vib: String) {
        prefs.edit().putString("vibration_$peerId", vib).apply()
    }
    fun getPeerBio(peerId: String): String = prefs.getString("peer_bio_$peerId", "") ?: ""
    fun setPeerBio(peerId: String, bio: String) {
        prefs.edit().putString("peer_bio_$peerId", bio).apply()
    }

    fun getPeerQuote(peerId: String): String = prefs.getString("peer_quote_$peerId", "") ?: ""
    fun setPeerQuote(peerId: String, quote: String) {
        prefs.edit().putString("peer_quote_$peerId", quote).apply()
    }

    /**
     * The local account is matched by a blank id, "me", or its own PIN in any case.
     */
    fun getPeerPin(peerId: String): String? {
        val myPin = getLetsTalkhPin()
        // The local account resolves to its own PIN, or LT000000 when none is saved.
        if (peerId.isBlank() || peerId == "me" || (myPin != null && peerId.equals(myPin, ignoreCase = true))) {
            return myPin ?: "LT000000"
        }
        // An ID that already has the PIN prefix is returned in upper case.
        if (peerId.startsWith("LT", ignoreCase = true)) return peerId.uppercase()
        val stored = prefs.getString("pin_$peerId", null)
        return if (!stored.isNullOrBlank()) stored else null
    }
    /**
     * Clears every entry in the current file, including the salt, the wrapped master key, the
     * failed-auth count and the installation id. Neither version flow is bumped.
     */
    fun wipeAll() {
        prefs.edit().clear().commit()
    }
    // Global Language Preferences
    fun getGlobalChatLanguage(): String = prefs.getString("global_chat_lang", "English") ?: "English"
    fun setGlobalChatLanguage(lang: String) {
        prefs.edit().putString("global_chat_lang", lang).apply()
    }
    fun isGlobalAutoTranslateEnabled(): Boolean = prefs.getBoolean("global_auto_trans", false)
    fun setGlobalAutoTranslateEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("global_auto_trans", enabled).apply()
    }

    // Screenshot Globals & Toggles
    fun isScreenshotAllowed(peerId: String): Boolean = prefs.getBoolean("ss_allowed_$peerId", false)
    fun setScreenshotAllowed(peerId: String, allowed: Boolean) =
        prefs.edit().putBoolean("ss_allowed_$peerId", allowed).apply()

    /**
     * A stored mode is parsed first. If it is absent or does not parse, the boolean allow flag
     * maps to WithMedia or Off.
     */
    fun getScreenshotPolicy(peerId: String): ChatCapturePolicy =
        prefs.getString("ss_mode_$peerId", null)
            ?.let { ChatCapturePolicy.parse(it) }
            ?: if (isScreenshotAllowed(peerId)) ChatCapturePolicy.WithMedia
            else ChatCapturePolicy.Off

    /**
     * The boolean flag is written alongside the mode, so isScreenshotAllowed agrees with the
     * policy.
     */
    fun setScreenshotPolicy(peerId: String, policy: ChatCapturePolicy) {
        prefs.edit()
            .putString("ss_mode_$peerId", policy.wire)
            .putBoolean("ss_allowed_$peerId", policy.allowsScreenshot)
            .apply()
        chatPreferenceVersion.value = System.nanoTime()
    }

    fun getRemoteScreenshotPolicy(peerId: String): ChatCapturePolicy? =
        ChatCapturePolicy.parse(prefs.getString("ss_remote_mode_$peerId", null))

    fun getScreenshotPolicyRevision(peerId: String): Long = prefs.getLong("ss_changed_$peerId", 0L)
    fun getRemoteScreenshotRevision(peerId: String): Long = prefs.getLong("ss_remote_changed_$peerId", 0L)
    fun saveScreenshotPolicyRevision(peerId: String, changedAt: Long) {
        prefs.edit().putLong("ss_changed_$peerId", changedAt).apply()
    }

    // A remote policy that is not newer than the stored one is ignored.
    fun applyRemoteScreenshotPolicy(
        peerId: String,
        policy: ChatCapturePolicy,
        changedAt: Long
    ) {
        // With a stored revision of 100, an incoming 100 is ignored and 101 is applied. Since the
        // default is 0, a changedAt of 0 or less is never applied.
        if (changedAt <= getRemoteScreenshotRevision(peerId)) return
        prefs.edit()
            .putString("ss_remote_mode_$peerId", policy.wire)
            .putLong("ss_remote_changed_$peerId", changedAt)
            .apply()
        chatPreferenceVersion.value = System.nanoTime()
    }

    fun isVideoCallScreenshotAllowed(peerId: String): Boolean = prefs.getBoolean("vcss_allowed_$peerId", getAppSetting("global_call_screenshot") == "true")
    fun setVideoCallScreenshotAllowed(peerId: String, allowed: Boolean) = prefs.edit().putBoolean("vcss_allowed_$peerId", allowed).apply()

    fun isRecordCallAllowed(peerId: String): Boolean = prefs.getBoolean("record_call_$peerId", getAppSetting("global_call_record") == "true")
    fun setRecordCallAllowed(peerId: String, allowed: Boolean) = prefs.edit().putBoolean("record_call_$peerId", allowed).apply()

    fun isVideoCallRecordAllowed(peerId: String): Boolean = prefs.getBoolean("record_video_call_$peerId", getAppSetting("global_call_record") == "true")
    fun setVideoCallRecordAllowed(peerId: String, allowed: Boolean) = prefs.edit().putBoolean("record_video_call_$peerId", allowed).apply()

    // Linked Browsers
    fun getLinkedDevices(): List<LinkedDeviceInfo> {
        // Fields missing from an entry get fixed defaults. Any malformed entry or array makes the
        // whole result an empty list.
        val jsonStr = prefs.getString("linked_devices", "[]") ?: "[]"
        return try {
            val array = JSONArray(jsonStr)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                LinkedDeviceInfo(
                    deviceId = obj.optString("deviceId", ""),
                    deviceName = obj.optString("deviceName", "Google Chrome (Windows)"),
                    linkedAt = obj.optLong("linkedAt", 0L),
                    lastActiveFormatted = obj.optString("lastActiveFormatted", "Last checked in today at 10:23 pm"),
                    publicKeyHex = obj.optString("publicKeyHex", ""),
                    browserType = obj.optString("browserType", "CHROME")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addLinkedDevice(info: LinkedDeviceInfo) {
        // An existing entry with the same deviceId is dropped first, so re-linking replaces it
        // rather than duplicating it.
        val current = getLinkedDevices().filterNot { it.deviceId == info.deviceId }.toMutableList()
        current.add(0, info) // Add at the top
        val array = JSONArray()
        for (dev in current) {
            val obj = JSONObject()
            obj.put("deviceId", dev.deviceId)
            obj.put("deviceName", dev.deviceName)
            obj.put("linkedAt", dev.linkedAt)
            obj.put("lastActiveFormatted", dev.lastActiveFormatted)
            obj.put("publicKeyHex", dev.publicKeyHex)
            obj.put("browserType", dev.browserType)
            array.put(obj)
        }
        prefs.edit().putString("linked_devices", array.toString()).apply()
    }

    /**
     * The remaining list is re-serialised with the same six fields as addLinkedDevice and written
     * asynchronously.
     */
    fun removeLinkedDevice(deviceId: String) {
        val current = getLinkedDevices().filterNot { it.deviceId == deviceId }
        val array = JSONArray()
        for (dev in current) {
            val obj = JSONObject()
            obj.put("deviceId", dev.deviceId)
            obj.put("deviceName", dev.deviceName)
            obj.put("linkedAt", dev.linkedAt)
            obj.put("lastActiveFormatted", dev.lastActiveFormatted)
            obj.put("publicKeyHex", dev.publicKeyHex)
            obj.put("browserType", dev.browserType)
            array.put(obj)
        }
        prefs.edit().putString("linked_devices", array.toString()).apply()
    }

    // Voice-To-Text & Text-To-Voice Toggles
    fun isVoiceToTextEnabled(peerId: String): Boolean = prefs.getBoolean("v2t_$peerId", false)
    fun setVoiceToTextEnabled(peerId: String, enabled: Boolean) = prefs.edit().putBoolean("v2t_$peerId", enabled).apply()

    fun isTextToVoiceEnabled(peerId: String): Boolean = prefs.getBoolean("t2v_$peerId", false)
    fun setTextToVoiceEnabled(peerId: String, enabled: Boolean) = prefs.edit().putBoolean("t2v_$peerId", enabled).apply()

    // Local helpers for hex conversions
    private fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted as
        // unsigned, so -1 becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Odd-length input throws IllegalStateException, and non-hex characters throw
     * NumberFormatException from toInt.
     */
    private fun hexToByteArray(hex: String): ByteArray {
        check(hex.length % 2 == 0) { "Hex string must have even length" }
        // For example, "0aff" decodes to the bytes 10 and -1, since 255 wraps to -1 in toByte.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    // Most callers read these values as properties: each reads its getter above (JVM names kept apart).
    val userId: String? @JvmName("userIdProperty") get() = getUserId()
    val pin: String? @JvmName("pinProperty") get() = getPin()
    val isRegistered: Boolean @JvmName("isRegisteredProperty") get() = isRegistered()
    val displayName: String? @JvmName("displayNameProperty") get() = getDisplayName()
    /**
     * Assigning null removes the stored token through setJwtToken.
     */
    var jwtToken: String?
        @JvmName("jwtTokenProperty") get() = getJwtToken()
        @JvmName("jwtTokenAssign") set(value) = setJwtToken(value)
    val profilePhoto: String? @JvmName("profilePhotoProperty") get() = getProfilePhoto()
    val maxAttachmentBytes: Long @JvmName("maxAttachmentBytesProperty") get() = getMaxAttachmentBytes()
    val biodata: String? @JvmName("biodataProperty") get() = getBiodata()
    val brainchild: String? @JvmName("brainchildProperty") get() = getBrainchild()
    val dob: String? @JvmName("dobProperty") get() = getDob()
    val identityPrivateKeyHex: String? @JvmName("identityPrivateKeyHexProperty") get() = getIdentityPrivateKeyHex()
    val identityPublicKeyHex: String? @JvmName("identityPublicKeyHexProperty") get() = getIdentityPublicKeyHex()
    val accountSettings: AccountSettings @JvmName("accountSettingsProperty") get() = getAccountSettings()
    val recoveryCode: String? @JvmName("recoveryCodeProperty") get() = getRecoveryCode()
    val profilePicRemoteUrl: String? @JvmName("profilePicRemoteUrlProperty") get() = getProfilePicRemoteUrl()
    val profilePicUri: String? @JvmName("profilePicUriProperty") get() = getProfilePicUri()
    val isElite: Boolean @JvmName("isEliteProperty") get() = isElite()
    /**
     * A stored 0 reads back as null, and assigning null stores 0.
     */
    var paidEliteExpiryAt: Long?
        @JvmName("paidEliteExpiryAtProperty") get() = prefs.getLong("paid_elite_until", 0L).takeIf { it > 0L }
        @JvmName("paidEliteExpiryAtAssign") set(value) = setPaidEliteExpiryAt(value)
    val wrappedMasterKeyCipher: ByteArray? @JvmName("wrappedMasterKeyCipherProperty") get() = getWrappedMasterKeyCipher()
    val failedAuthCount: Int @JvmName("failedAuthCountProperty") get() = getFailedAuthCount()
    val isAppLockEnabled: Boolean @JvmName("isAppLockEnabledProperty") get() = isAppLockEnabled()
}
