/*
 * Upload result; Gson fills uploaded_count from either JSON key name.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

data class PreKeyUploadResponse(
    val message: String,
    @SerializedName(value = "uploaded_opk_count", alternate = ["uploaded_count"])
    val uploaded_count: Int
)
