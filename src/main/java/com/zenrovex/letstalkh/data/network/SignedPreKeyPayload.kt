package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

/**
 * Signed pre-key payload. The signature is written as signature_hex and read from either signature_hex or signature.
 */
data class SignedPreKeyPayload(
    @SerializedName("key_id") val key_id: Int,
    @SerializedName("public_key") val public_key: String,
    @SerializedName("signature_hex", alternate = ["signature"]) val signature: String
)
