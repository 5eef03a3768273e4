/*
 * Maps snake_case membership JSON keys to Kotlin names through SerializedName.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

/**
 * All three fields are nullable, so callers must handle a null expiry, status or purchase type.
 */
data class EliteMembership(@SerializedName("elite_until_ms") val expiresAt: Long?, @SerializedName("order_status") val orderStatus: String?, @SerializedName("purchase_type") val purchaseType: String? = null)
