/*
 * Pins backend traffic to one HTTPS base origin and uses it to normalize media references and
 * limit where the bearer token goes. mediaUrl and authorize both move media URLs from a fixed list
 * of legacy hosts onto the base origin. After that, requests to those hosts are treated as backend
 * requests.
 */
package com.zenrovex.letstalkh.data.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class BackendEndpoint(baseUrl: String) {
    /**
     * Construction throws for a non-HTTPS base or one with embedded credentials.
     */
    private val base = baseUrl.toHttpUrl().also {
        require(it.isHttps) { "The backend endpoint must use HTTPS" }
        require(it.username.isEmpty() && it.password.isEmpty())
    }

    /**
     * Origin match only: the path is ignored, and a different port, such as 8443 against 443,
     * fails.
     */
    fun isBackend(url: HttpUrl): Boolean =
        url.scheme == base.scheme && url.host == base.host && url.port == base.port

    /** Migrates only this app's historical local media URLs without sending its bearer to foreign hosts. */
    fun mediaUrl(reference: String?): HttpUrl? {
        if (reference.isNullOrBlank() || reference.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return null
        val parsed = when {
            // Relative media paths resolve against the base, and other strings must be absolute
            // http(s) URLs.
            reference.startsWith("/api/v1/media/") -> base.resolve(reference)
            else -> reference.toHttpUrlOrNull()
        } ?: return null
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || parsed.query != null ||
            parsed.fragment != null || !mediaPath.matches(parsed.encodedPath)) return null
        if (!isBackend(parsed) && !parsed.isLegacyMediaOrigin()) return null
        // Only the validated path is kept, always on the base origin, so legacy hosts are
        // rewritten.
        return base.resolve(parsed.encodedPath)
    }

    private fun HttpUrl.isLegacyMediaOrigin(): Boolean = when (host) {
        "localhost", "127.0.0.1", "203.0.113.10" -> port == 8080 || port == 80 || port == 443
        "host.legacy.example", "www.chat.example" -> port == 80 || port == 443
        else -> false
    }

    fun authorize(request: Request, token: String?): Request {
        var url = request.url
        if (url.encodedPath.startsWith("/api/v1/media/") && url.username.isEmpty() &&
            url.password.isEmpty() && url.isLegacyMediaOrigin()) {
            url = url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        }
        return request.newBuilder()
            .url(url)
            .apply {
                removeHeader("Authorization")
                // Tokens are never sent to foreign hosts or to the app-config path, and blank
                // tokens send no header.
                if (isBackend(url) && url.encodedPath != "/api/v1/app-config" && !token.isNullOrBlank())
                    header("Authorization", "Bearer $token")
            }
            .build()
    }

    private companion object {
        /**
         * matches() requires the whole path, so "/api/v1/media/<uuid>/thumb" or a non-UUID id is
         * rejected.
         */
        val mediaPath = Regex("/api/v1/media/[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
    }
}
