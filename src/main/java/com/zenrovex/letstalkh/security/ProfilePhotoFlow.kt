/*
 * Maps each tick of the upstream Long flow to a fresh profile photo read, done through
 * ProfilePhotoCollector.
 */
package com.zenrovex.letstalkh.security

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfilePhotoFlow(
    private val upstream: Flow<Long>,
    private val preferences: SecurePreferences
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ProfilePhotoCollector(collector, preferences))
    }
}
