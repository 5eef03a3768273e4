/*
 * Request body that uploads a user's identity key, signed prekey and one-time prekey batch, with
 * each field bound to its snake_case JSON key through Gson.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

/**
 * replace_inventory is false unless the Kotlin caller passes true.
 */
data class PreKeyUploadRequest(
    @SerializedName("user_id")               val user_id: String,
    @SerializedName("identity_key")          val identity_key: String,
    @SerializedName("signed_prekey")         val signed_prekey: SignedPreKeyPayload,
    @SerializedName("one_time_prekeys")      val one_time_prekeys: List<OneTimePreKeyPayload>,
    @SerializedName("replace_inventory")     val replace_inventory: Boolean = false
)
