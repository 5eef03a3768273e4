/*
 * One-time prekey entry whose id and key serialize under explicit snake_case names.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

data class OneTimePreKeyPayload(
    @SerializedName("key_id") val key_id: Int,
    @SerializedName("public_key") val public_key: String
)
