@file:JvmName("BackendEndpointKt")

package com.zenrovex.letstalkh.data.network

/**
 * Shared instance; construction throws if the URL is not HTTPS.
 */
val appBackendEndpoint = BackendEndpoint("https://203.0.113.10/")
