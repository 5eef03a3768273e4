/*
 * Gson model for app configuration: feature flags plus an optional Android release notice.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.annotations.SerializedName

data class AppConfiguration(
    val features: Map<String, Boolean>?,
    @SerializedName("android_release")
    val androidRelease: AndroidReleaseNotice?,
) {
    /**
     * Unknown flags and a null map both count as allowed, so only an explicit false disables a
     * feature.
     */
    fun allows(feature: String): Boolean = features?.get(feature) ?: true

    companion object {
        const val REGISTRATION = "registration"
        const val GROUP_CREATION = "group_creation"
        const val COMMUNITY_CREATION = "community_creation"
        const val SERVER_TRANSCRIPTION = "voice_transcription"
    }
}
