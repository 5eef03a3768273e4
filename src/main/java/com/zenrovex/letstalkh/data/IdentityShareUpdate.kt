/*
 * JSON body of one share: its change time plus a value that may be null.
 */
package com.zenrovex.letstalkh.data

import com.google.gson.annotations.SerializedName

data class IdentityShareUpdate(
    @SerializedName("changedAt") val changedAt: Long,
    @SerializedName("value") val value: String?
)
