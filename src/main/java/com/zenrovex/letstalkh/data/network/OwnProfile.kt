/*
 * Fetches the public profile for a PIN and returns it only when its PIN, user id and public key
 * (case-insensitive) match the given account. An unsuccessful response, a missing body, a mismatch
 * or any other exception yields null.
 */
package com.zenrovex.letstalkh.data.network

import java.util.concurrent.CancellationException
import retrofit2.Response

internal fun PublicProfileResponse.requireOwner(
    pin: String,
    userId: String,
    publicKey: String
): PublicProfileResponse {
    check(
        this.pin == pin &&
            user_id == userId &&
            public_key_hex.equals(publicKey, ignoreCase = true)
    ) { "The returned profile does not match this account." }
    return this
}

internal suspend fun LetsTalkhApi.recoverOwnProfile(
    pin: String,
    userId: String,
    publicKey: String
): PublicProfileResponse? = try {
    val response = getPublicProfile(pin, pin)
    response.takeIf(Response<PublicProfileResponse>::isSuccessful)
        ?.body()
        ?.requireOwner(pin, userId, publicKey)
} catch (cancelled: CancellationException) {
    // Cancellation is rethrown so that the coroutine stops rather than returning null.
    throw cancelled
} catch (_: Exception) {
    null
}
