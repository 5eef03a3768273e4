/*
 * Carries an encrypted call-signalling payload with its routing fields, and converts it to and
 * from JSON through Gson using the short keys in the SerializedName annotations.
 */
package com.zenrovex.letstalkh.call

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class CallSignalEnvelope(
    @SerializedName("v") val version: Int = 1,
    @SerializedName("callId") val callId: String,
    @SerializedName("senderId") val senderId: String,
    @SerializedName("recipientId") val recipientId: String,
    @SerializedName("msgType") val msgType: String,
    @SerializedName("ts") val timestamp: Long = System.currentTimeMillis(),
    @SerializedName("ciphertext") val ciphertext: String
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Gson fills fields by key, so keys absent from the input do not receive the Kotlin
         * defaults.
         */
        fun fromJson(json: String): CallSignalEnvelope {
            return Gson().fromJson(json, CallSignalEnvelope::class.java)
        }
    }
}
