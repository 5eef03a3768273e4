/*
 * Turns each contact's profile picture path into an absolute URL on the API server, emitting null
 * when no picture is set.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.data.contacts.ContactEntity

import java.net.URI

import kotlinx.coroutines.flow.FlowCollector

internal class PicUrlCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<ContactEntity?> {
    override suspend fun emit(value: ContactEntity?) {
        val picUrl = value?.profilePicUrl?.takeIf { it.isNotBlank() }
        val finalPicUrl = picUrl?.let {
            val trimmed = it.trim()
            // Relative paths are resolved against the server; loopback hosts are replaced by the server host
            val full = if (trimmed.startsWith("http")) trimmed else (BuildConfig.API_BASE_URL.trimEnd('/') + if (trimmed.startsWith("/")) trimmed else "/$trimmed")
            // A malformed base URL yields a null host, so loopback names are then left in place.
            val serverHost = try { URI(BuildConfig.API_BASE_URL).host } catch (e: Exception) { null }
            if (!serverHost.isNullOrBlank()) {
                full.replace("localhost", serverHost).replace("127.0.0.1", serverHost)
            } else {
                full
            }
        }
        collector.emit(finalPicUrl)
    }
}
