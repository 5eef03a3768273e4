/*
 * A user's prekey bundle, in which the one-time prekey may be null.
 */
package com.zenrovex.letstalkh.data.network

data class PreKeyBundleResponse(
    val user_id: String,
    val identity_key: String,
    val signed_prekey: SignedPreKeyPayload,
    val one_time_prekey: OneTimePreKeyPayload?
)
