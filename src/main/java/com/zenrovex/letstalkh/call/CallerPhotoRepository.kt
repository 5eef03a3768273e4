/*
 * Finds a caller's photo for an incoming call by looking the peer up in the local contacts,
 * honoring block lists, and passing results to an emit callback. The callback runs once or twice:
 * first with the stored photo, then with a server-refreshed one, which is also written back to the
 * contact row. remotePhoto normalizes every URL before it is emitted. notificationIcon turns a
 * resolved photo into a small round bitmap. Network and database work runs on the IO dispatcher,
 * with 3.5 second limits.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.BuildConfig
import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.CircleCropTransformation
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class CallerPhotoRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: LetsTalkhApi,
    private val preferences: SecurePreferences,
    private val contacts: Provider<ContactDao>,
    private val images: ImageLoader,
) {
    suspend fun resolve(peerId: String, emit: suspend (String?) -> Unit) = withContext(Dispatchers.IO) {
        val local = try {
            contacts.get().getContactByUserId(peerId) ?: contacts.get().getContactByPin(peerId)
        } catch (cancellation: CancellationException) {
            // Coroutine cancellation must propagate; any other database failure just means no
            // local contact.
            throw cancellation
        } catch (_: Exception) {
            null
        }
        // A peer blocked by its id, or by the contact's pin or user id, gets a single null emit
        // and no network request.
        if (preferences.isBlocked(peerId) || local?.let { preferences.isBlocked(it.pin) || preferences.isBlocked(it.userId) } == true) {
            emit(null)
            return@withContext
        }
        // Show the locally known photo first, then refresh it from the server.
        emit(remotePhoto(local?.profilePicUrl))
        // Falls back to peerId only if it parses as a UUID, normalized to canonical lowercase,
        // e.g. "ABCD…" becomes "abcd…".
        val peerUserId = local?.userId?.takeIf(String::isNotBlank) ?: runCatching { UUID.fromString(peerId).toString() }.getOrNull()
        try {
            withTimeout(3500) {
                // The pin comes from the contact, else peerId if it is a valid pin, else from
                // presence. The presence reply must echo the expected user id, or the block ends
                // and the first emit stands.
                val pin = local?.pin ?: peerId.takeIf(ContactQr::validPin) ?: peerUserId?.let { expected ->
                    val p = api.getPresence(expected, preferences.userId.orEmpty())
                    val b = p.body()
                    if (!p.isSuccessful || b == null || b.userId != expected) return@withTimeout
                    b.pin?.takeIf(ContactQr::validPin) ?: return@withTimeout
                } ?: return@withTimeout
                if (preferences.isBlocked(pin)) { emit(null); return@withTimeout }
                val response = api.getPublicProfile(pin, preferences.pin.orEmpty())
                // The profile is no longer visible: clear the stored photo.
                if (response.code() == 403 || response.code() == 404) {
                    // Stops a cancelled or timed-out block before it clears the stored photo.
                    ensureActive()
                    local?.let { contacts.get().updateProfilePhoto(it.pin, "") }
                    emit(null)
                    return@withTimeout
                }
                if (!response.isSuccessful) return@withTimeout
                val profile = checkNotNull(response.body())
                // Failed checks throw and are swallowed below, so a profile whose pin, user id or
                // public key (compared ignoring case) disagrees is ignored.
                check(profile.pin == pin && (peerUserId == null || profile.user_id == peerUserId))
                local?.publicKeyHex?.takeIf(String::isNotBlank)?.let { check(profile.public_key_hex.equals(it, true)) }
                val remote = remotePhoto(profile.profile_pic_url)
                ensureActive()
                // An empty string is stored when the server offers no usable photo.
                local?.let { contacts.get().updateProfilePhoto(it.pin, remote.orEmpty()) }
                emit(remote)
            }
        } catch (_: TimeoutCancellationException) {
        } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) {}
    }

    /**
     * Software bitmaps (allowHardware false) are requested so the 128 by 128 circle crop can be
     * copied into a Bitmap. Timeout, error or a non-success result gives null.
     */
    suspend fun notificationIcon(photo: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            withTimeoutOrNull(3500) {
                val request = ImageRequest.Builder(context).data(photo).size(128, 128).allowHardware(false).transformations(CircleCropTransformation()).build()
                (images.execute(request) as? SuccessResult)?.drawable?.toBitmap(128, 128)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
    }

    internal fun remotePhoto(raw: String?): String? = raw?.trim()?.takeIf(String::isNotBlank)?.let {
        when {
            it.startsWith("/api/v1/media/") -> "${BuildConfig.API_BASE_URL.trimEnd('/')}$it"
            it.startsWith("https://") || it.startsWith("http://") -> it
            else -> null
        }
    }
}
