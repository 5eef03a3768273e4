/*
 * Sets the Authorization header and device metadata on outgoing requests. The token comes from a
 * recovery session tag when one applies, otherwise from stored preferences.
 * BackendEndpoint.authorize decides whether the token is sent.
 */
package com.zenrovex.letstalkh.data.network

import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.security.SecurePreferences
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the user's JWT to every request destined for the LetsTalkh backend.
 * Endpoints are immutably pinned to one HTTPS origin.
 */
class AuthInterceptor @Inject constructor(
    private val securePreferences: SecurePreferences
) : Interceptor {
    private val endpoint = BackendEndpoint(BuildConfig.API_BASE_URL)

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // The recovery tag only applies to GET of the settings path and is ignored on any other
        // request.
        val recoverySession = original.tag(RecoverySettingsSession::class.java)
            ?.takeIf {
                original.method == "GET" && original.url.encodedPath == "/api/v1/me/settings"
            }
        val token = recoverySession?.token ?: securePreferences.getJwtToken()
        val request = endpoint.authorize(original, token)

        val path = request.url.encodedPath
        // The paths are checked after authorize, which may have moved a legacy media URL onto the
        // backend origin.
        val request2 = if (
            path in setOf("/api/v1/app/open", "/api/v1/register", "/api/v1/auth/identity-proof") &&
            endpoint.isBackend(request.url)
        ) {
            request.newBuilder().withDeviceMetadata(securePreferences).build()
        } else {
            request
        }
        return chain.proceed(request2)
    }
}
