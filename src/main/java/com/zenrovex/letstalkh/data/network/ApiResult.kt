/*
 * Turns a failed Retrofit response into an IllegalStateException carrying the server's message.
 */
package com.zenrovex.letstalkh.data.network

import com.google.gson.JsonParser
import retrofit2.Response

fun Response<*>.requireSuccess() {
    if (isSuccessful) return
    // A missing body, non-object JSON or non-string "error" field yields null, so the generic
    // message is used.
    val serverError = runCatching {
        JsonParser.parseString(errorBody()?.string())
            .asJsonObject.get("error")?.asString
    }.getOrNull()
    error(serverError ?: "Could not complete the request (${code()}). Please try again.")
}
