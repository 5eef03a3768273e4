/*
 * Decides whether the device's network may be used to register for a chosen country.
 * checkVpnAndCountry first scans local connectivity for VPN transports and tunnel-like interfaces,
 * and returns a blocking result at once if one is found. Otherwise it fetches a key=value trace
 * from Cloudflare on the IO dispatcher, trying the hostname endpoint and then the IP endpoint. The
 * first trace that parseTrace turns into a non-null verdict wins. A timeout, HTTP error, exception
 * or unusable body yields null and moves on, and the shared traceClient serves every request.
 */
package com.zenrovex.letstalkh.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.zenrovex.letstalkh.data.RegistrationCountries
import java.io.IOException
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NetworkIntegrityChecker {
    private const val TAG = "NetworkIntegrity"

    /**
     * isAllowed is the verdict, and the other flags tell which rule decided it.
     * detectedCountryName holds the raw trace code except for Tor ("Tor Network"), and both
     * detected fields stay empty when the local check or the offline fallback answered.
     */
    data class NetworkCheckResult(
        val isAllowed: Boolean,
        val vpnDetected: Boolean,
        val proxyOrHostingDetected: Boolean,
        val countryMismatch: Boolean,
        val detectedCountryCode: String,
        val detectedCountryName: String,
        val message: String
    )

    /**
     * Connect and read are capped at 3s each and the whole call at 5s. With retries off, a failed
     * connection is reported once instead of being retried.
     */
    private val traceClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Verifies IP, country, VPN and proxy state.
     * Uses local on-device transport capability checks to block
     * local VPN tunnels (which can mask the user's true location),
     * and queries Cloudflare's edge /cdn-cgi/trace to detect Cloudflare WARP and gateways.
     */
    suspend fun checkVpnAndCountry(
        context: Context,
        countryCode: String
    ): NetworkCheckResult {
        /**
         * Locale.ROOT keeps case mapping independent of the device language, so "de" and the
         * trace's "DE" compare equal.
         */
        val expectedCode = countryCode.uppercase(Locale.ROOT)
        /**
         * An unsupported code throws IllegalArgumentException before any network work, so callers
         * must pass a code RegistrationCountries accepts.
         */
        require(RegistrationCountries.supports(expectedCode))
        val cleanCountryName = RegistrationCountries.name(expectedCode, Locale.ENGLISH)
        
        Log.d(TAG, "Starting network verification for selected country: '$cleanCountryName' (expected ISO: '$expectedCode')")

        // Part 1: Local on-device tunnel check
        if (checkOnDeviceVpn(context)) {
            Log.w(TAG, "Blocked: On-device VPN transport or tunnel detected.")
            return NetworkCheckResult(
                isAllowed = false,
                vpnDetected = true,
                proxyOrHostingDetected = false,
                countryMismatch = false,
                detectedCountryCode = "",
                detectedCountryName = "",
                message = "VPN / Proxy Detected: An active VPN connection or routing tunnel was detected on your device. Please disable your VPN or Proxy service to register on ZENROVEX Let'sTalkh."
            )
        }

        // Part 2: Geolocation and WARP check via Cloudflare's edge endpoints
        return withContext(Dispatchers.IO) {
            // Try main service first
            val primaryResult = checkCloudflareTrace("https://www.cloudflare.com/cdn-cgi/trace", expectedCode, cleanCountryName)
            // Any non-null result, allowing or blocking, ends the search; only a null result from
            // a failure falls through to the next endpoint.
            if (primaryResult != null) return@withContext primaryResult

            // Try the IP-based fallback endpoint
            val fallbackResult = checkCloudflareTrace("https://1.1.1.1/cdn-cgi/trace", expectedCode, cleanCountryName)
            if (fallbackResult != null) return@withContext fallbackResult

            // This is reached only when both endpoints returned null, and the result is then
            // disallowed rather than assumed fine.
            NetworkCheckResult(
                isAllowed = false, // Do not allow connecting if internet / trace endpoint is offline
                vpnDetected = false,
                proxyOrHostingDetected = false,
                countryMismatch = false,
                detectedCountryCode = "",
                detectedCountryName = "",
                message = "Could not verify your connection. Please check your internet and try again."
            )
        }
    }

    private suspend fun checkCloudflareTrace(endpoint: String, expectedCode: String, cleanCountryName: String): NetworkCheckResult? {
        // The 5.5s limit sits just above the client's 5s callTimeout, so OkHttp normally reports
        // its own timeout through onFailure first. On expiry this yields null, the same as a
        // failure.
        return withTimeoutOrNull(5500L) {
            suspendCancellableCoroutine<NetworkCheckResult?> { continuation ->
                val request = Request.Builder().url(endpoint).build()
                val call = traceClient.newCall(request)

                // This is registered before enqueue, so a timeout or caller cancellation also
                // stops the in-flight HTTP call.
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, failure: IOException) {
                        Log.w(TAG, "Connection verification failed", failure)
                        // OkHttp invokes exactly one of onFailure or onResponse per call, so the
                        // continuation is resumed once. A resume after cancellation is ignored by
                        // the coroutine.
                        continuation.resume(null)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response even when reading or parsing throws, and
                        // runCatching turns any such exception into null.
                        val result = response.use { res ->
                            runCatching {
                                // A non-2xx status gives null, so the next endpoint is tried.
                                if (res.isSuccessful) {
                                    res.body?.string()?.let { text ->
                                        parseTrace(text, expectedCode, cleanCountryName)
                                    }
                                } else {
                                    null
                                }
                            }.getOrNull()
                        }
                        continuation.resume(result)
                    }
                })
            }
        }
    }

    /**
     * Parses a Cloudflare trace response (key=value lines).
     * Returns null when the response has no IP or an unsupported location.
     */
    internal fun parseTrace(responseText: String, expectedCode: String, cleanCountryName: String): NetworkCheckResult? {
        val lines = responseText.lines()
        // Lines without "=" are skipped, and the limit of 2 keeps any further "=" inside the
        // value. A repeated key overwrites the earlier one, so the last occurrence wins.
        val infoMap = linkedMapOf<String, String>()
        lines.forEach { line ->
            val parts = line.split("=", limit = 2)
            if (parts.size == 2) {
                infoMap[parts[0].trim()] = parts[1].trim()
            }
        }

        val ip = infoMap["ip"] ?: ""
        val loc = infoMap["loc"]?.uppercase(Locale.ROOT) ?: ""
        // A missing warp or gateway key counts as "off", so only an explicit value in the trace
        // can block.
        val warp = infoMap["warp"]?.lowercase(Locale.ROOT) ?: "off"
        val gateway = infoMap["gateway"]?.lowercase(Locale.ROOT) ?: "off"

        // The trace is usable only with a non-blank ip and a loc that is "T1" or supported;
        // anything else returns null and counts as failure. The checks run in order: WARP, then
        // gateway, then mismatch, then Tor. For example, expected "DE" with loc "FR" and warp
        // "plus" gives the WARP result, not a mismatch.
        if (ip.isNotBlank() && (loc == "T1" || RegistrationCountries.supports(loc))) {
            // 1. WARP detection
            if (warp == "on" || warp == "plus") {
                return NetworkCheckResult(
                    isAllowed = false,
                    vpnDetected = true,
                    proxyOrHostingDetected = false,
                    countryMismatch = false,
                    detectedCountryCode = loc,
                    detectedCountryName = loc,
                    message = "Cloudflare WARP VPN Detected: An active WARP VPN connection was detected by Cloudflare's network edge. Please disable your VPN to register."
                )
            }
            // 2. Zero Trust Gateway / Proxy detected
            if (gateway == "on") {
                return NetworkCheckResult(
                    isAllowed = false,
                    vpnDetected = false,
                    proxyOrHostingDetected = true,
                    countryMismatch = false,
                    detectedCountryCode = loc,
                    detectedCountryName = loc,
                    message = "Proxy Gateway Detected: Your connection is routing through a proxy gateway. Please use a direct residential or mobile data network."
                )
            }
            // 3. Country mismatch check
            if (expectedCode.length > 0 && loc.length > 0 && loc != expectedCode && loc != "XX" && loc != "T1") {
                // For example, expected "DE" and loc "FR" with warp and gateway "off" gives
                // countryMismatch true with detectedCountryCode "FR". The message quotes the raw
                // code for the detected side and the readable name for the selected one.
                return NetworkCheckResult(
                    isAllowed = false,
                    vpnDetected = false,
                    proxyOrHostingDetected = false,
                    countryMismatch = true,
                    detectedCountryCode = loc,
                    detectedCountryName = loc,
                    message = "Country Mismatch: Cloudflare's network edge detected your IP is in $loc, but you selected $cleanCountryName. Please select your actual physical country."
                )
            }
            // "T1" is excluded from the mismatch rule above so that it reaches here, and it is
            // flagged as both VPN and proxy.
            if (loc == "T1") {
                return NetworkCheckResult(
                    isAllowed = false,
                    vpnDetected = true,
                    proxyOrHostingDetected = true,
                    countryMismatch = false,
                    detectedCountryCode = "T1",
                    detectedCountryName = "Tor Network",
                    message = "Tor exit nodes and anonymous networks are not permitted."
                )
            }
            // For example, expected "DE" with loc "DE", warp and gateway "off" ends here as
            // allowed, with detectedCountryCode "DE".
            return NetworkCheckResult(
                isAllowed = true,
                vpnDetected = false,
                proxyOrHostingDetected = false,
                countryMismatch = false,
                detectedCountryCode = loc,
                detectedCountryName = loc,
                message = "Verification successful."
            )
        }
        return null
    }

    /**
     * Local check scanning on-device network capabilities
     * for VPN transport flags and tunneling network interfaces.
     */
    private fun checkOnDeviceVpn(context: Context): Boolean {
        // An exception in either scan is logged and reported as false, so checkVpnAndCountry
        // continues to the trace check.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // Check all networks
                for (network in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(network)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        Log.w(TAG, "On-device TRANSPORT_VPN detected via ConnectivityManager.allNetworks.")
                        return true
                    }
                }
                // Check active network
                val activeNw = cm.activeNetwork
                val activeCaps = cm.getNetworkCapabilities(activeNw)
                if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    Log.w(TAG, "On-device TRANSPORT_VPN detected on activeNetwork.")
                    return true
                }
            }
            // Scan network interfaces for tunnel-like names
            val enumeration = NetworkInterface.getNetworkInterfaces()
            if (enumeration != null) {
                for (ni in enumeration) {
                    if (ni.isUp) {
                        val name = ni.name.lowercase(Locale.ROOT)
                        if (name.startsWith("tun") || name.startsWith("ppp") || 
                            name.startsWith("ipsec") || name.startsWith("tap") ||
                            name.startsWith("wg") || name.startsWith("ovpn") ||
                            name.contains("vpn") || name.contains("tun")) {
                            Log.w(TAG, "Tunneling network interface detected: $name")
                            return true
                        }
                    }
                }
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking on-device VPN: ${e.message}", e)
            false
        }
    }
}
