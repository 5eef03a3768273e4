package com.zenrovex.letstalkh

import com.google.gson.JsonParseException
import com.zenrovex.letstalkh.data.network.AppConfiguration
import java.io.IOException

/**
 * Fetches the app configuration from the backend. Returns `null` on
 * network or parse failure, or when the response has no body.
 */
internal suspend fun MainActivity.fetchAppConfiguration(): AppConfiguration? {
    return try {
        // Retrofit's body() is null for a non-2xx response, so that also yields null.
        appApi.getAppConfiguration().body()
    } catch (e: IOException) {
        // Only I/O and JSON errors are caught here; any other exception, including cancellation,
        // reaches the caller.
        null
    } catch (e: JsonParseException) {
        null
    }
}
