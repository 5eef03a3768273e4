/*
 * Replaces each upstream value with the current profile photo read from preferences and passes it
 * to the downstream collector.
 */
package com.zenrovex.letstalkh.security

import kotlinx.coroutines.flow.FlowCollector

class ProfilePhotoCollector<T>(
    private val collector: FlowCollector<String?>,
    private val preferences: SecurePreferences
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException for a value that is not a Number; the number itself is never
        // used.
        value as Number
        val profilePhoto = preferences.getProfilePhoto()
        collector.emit(profilePhoto)
    }
}
