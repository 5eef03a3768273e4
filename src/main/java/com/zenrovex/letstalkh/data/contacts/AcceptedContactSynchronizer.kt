package com.zenrovex.letstalkh.data.contacts

import com.zenrovex.letstalkh.crypto.x3dh.PreKeyTrust
import com.zenrovex.letstalkh.data.network.ContactRequestDto
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import java.time.Instant

/**
 * Accepted-contact synchronizer.
 *
 * Both the Sent and Received request feeds are scanned. Requests that are not
 * accepted, belong to a foreign user, or carry an unusable peer user ID or
 * identity key are ignored.
 */

/**
 * Synchronise the Sent and Received request feeds, storing accepted contacts.
 */
suspend fun syncAcceptedContacts(
    api: LetsTalkhApi, contactDao: ContactDao, myPin: String
) {
    // A failed Sent feed returns null, which is ignored here, so Received is still synced.
    syncContactRequests(api, contactDao, myPin, "sent")
    syncContactRequests(api, contactDao, myPin, "received")
}

/**
 * Fetches one request feed and stores its accepted requests.
 * Returns the whole feed, or null if it could not be loaded.
 */
suspend fun syncContactRequests(
    api: LetsTalkhApi, contactDao: ContactDao, myPin: String, direction: String
): List<ContactRequestDto>? {
    val response = api.getContactRequests(myPin, direction)
    if (!response.isSuccessful) return null
    val requests = response.body()?.requests ?: return null

    for (request in requests.filter { it.status.equals("accepted", ignoreCase = true) }) {
        contactDao.insertAcceptedContact(request, myPin)
    }

    return requests
}

suspend fun ContactDao.insertAcceptedContact(
    request: ContactRequestDto, myPin: String
) {
    // Checked again because this can be called without the feed's filter.
    if (!request.status.equals("accepted", ignoreCase = true)) return

    // The contact is whichever side is not me, matched case-insensitively; a request naming
    // neither pin is skipped.
    val contactPin = when {
        request.sender_pin.equals(myPin, ignoreCase = true) -> request.receiver_pin
        request.receiver_pin.equals(myPin, ignoreCase = true) -> request.sender_pin
        else -> return
    }

    val peerUserId = PreKeyTrust.canonicalUserId(request.peer_user_id) ?: return
    val peerKey = request.peer_public_key_hex ?: return
    // A key that PreKeyTrust.identity rejects skips the request instead of throwing.
    if (runCatching { PreKeyTrust.identity(peerKey, null) }.isFailure) return

    val peerCreatedAt = request.peer_account_created_at
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val requestCreatedAt = runCatching { Instant.parse(request.created_at) }.getOrNull()
    // True only when both timestamps parse and the request does not predate the peer's account.
    val safeRequestTime = peerCreatedAt != null && requestCreatedAt != null &&
        !requestCreatedAt.isBefore(peerCreatedAt)

    // Initials take the first letter of up to two words, e.g. "ada lovelace" gives "AL";
    // mapNotNull drops empty pieces left by repeated spaces.
    mergeAcceptedContact(ContactEntity(
        contactPin,
        peerUserId,
        peerKey.lowercase(),
        request.peer_display_name ?: "",
        request.peer_profile_pic_url ?: "",
        request.peer_display_name
            ?.split(" ")
            ?.mapNotNull { it.firstOrNull()?.uppercaseChar()?.toString() }
            ?.take(2)
            ?.joinToString("")
            ?: ""
    ), safeRequestTime)
}
