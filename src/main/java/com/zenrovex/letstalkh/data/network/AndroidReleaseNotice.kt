/*
 * Gson model for the Android release notice, mapping snake_case JSON keys to properties.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

data class AndroidReleaseNotice(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    val notes: String?,
)
