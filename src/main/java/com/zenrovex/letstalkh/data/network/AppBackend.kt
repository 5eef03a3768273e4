/*
 * Shared backend endpoint built from the configured base URL.
 */
@file:JvmName("BackendEndpointKt")

package com.zenrovex.letstalkh.data.network

import com.zenrovex.letstalkh.BuildConfig

val appBackendEndpoint = BackendEndpoint(BuildConfig.API_BASE_URL)
