/*
 * Gets a device location, preferring a fresh, accurate cached fix and otherwise asking each
 * permitted, enabled provider for one update. Provider choice follows granted permissions and
 * provider state, and every candidate fix must pass isFresh. Sampling registers a
 * FreshLocationListener that writes into a mutable box shared with the caller, and the cancel
 * lambda unregisters it. If sampling yields nothing, the stored best fix is returned only while
 * still fresh.
 */
package com.zenrovex.letstalkh.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Location at most two minutes old, waiting up to 20 seconds for a new fix when no cached one fits.
 * Returns null when no usable fix is available.
 */
@SuppressLint("MissingPermission")
suspend fun freshDeviceLocation(context: Context): Location? =
    sampleDeviceLocation(
        context = context,
        maxAgeMillis = 2 * 60 * 1000L,
        timeoutMillis = 20_000L,
    )

/**
 * Lists usable providers, network before GPS; a failing isProviderEnabled call counts as disabled.
 */
fun deviceLocationProviders(
    context: Context,
    allowGps: Boolean = true,
): List<String> {
    val manager = context.getSystemService(LocationManager::class.java)!!
    val fine = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    return buildList {
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            // Without fine permission only the network provider survives, and only with coarse:
            // coarse alone gives at most NETWORK, and no grant gives an empty list.
            if (!fine && (!coarse || provider != LocationManager.NETWORK_PROVIDER)) continue
            if (!allowGps && provider == LocationManager.GPS_PROVIDER) continue
            if (runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)) add(provider)
        }
    }
}

/**
 * Returns the most accurate fresh cached location, or else samples the enabled providers for up to
 * [timeoutMillis]. With [allowGps] false the GPS provider is skipped.
 */
@SuppressLint("MissingPermission")
suspend fun sampleDeviceLocation(
    context: Context,
    maxAgeMillis: Long = 15_000L,
    timeoutMillis: Long = 8_000L,
    allowGps: Boolean = true,
): Location? = withContext(Dispatchers.Main.immediate) {
    val manager = context.getSystemService(LocationManager::class.java)!!
    val providers = deviceLocationProviders(context, allowGps)
    // Lower accuracy values mean a smaller error radius, so minByOrNull keeps the tightest fresh
    // cached fix.
    val cachedBest = providers
        .mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }
        .filter { it.isFresh(maxAgeMillis) }
        .minByOrNull { it.accuracy }
    // When GPS is usable, a cached fix is only taken if it is within 100 m.
    val needsGps = LocationManager.GPS_PROVIDER in providers
    // Example: a 150 m cached fix is returned when GPS is unusable, but with GPS enabled it only
    // seeds the sampling below.
    if (cachedBest != null && (!needsGps || cachedBest.accuracy <= 100f)) return@withContext cachedBest
    // Shared with the listener, which swaps in better fixes; seeding it keeps the cached fix as a
    // fallback.
    val best = Ref.ObjectRef<Location?>().also { it.element = cachedBest }
    var listener: FreshLocationListener? = null
    boundedLocationSample(
        timeoutMillis = timeoutMillis,
        subscribe = {
            val current = FreshLocationListener(best, needsGps, it, maxAgeMillis)
            listener = current
            providers.count { provider ->
                runCatching {
                    // One update per provider, ending after timeoutMillis; GPS asks for high
                    // accuracy, network for low power.
                    val request = LocationRequestCompat.Builder(1_000L)
                        .setDurationMillis(timeoutMillis)
                        .setMaxUpdates(1)
                        .setQuality(
                            if (provider == LocationManager.GPS_PROVIDER) LocationRequestCompat.QUALITY_HIGH_ACCURACY
                            else LocationRequestCompat.QUALITY_LOW_POWER,
                        )
                        .build()
                    // Callbacks run on the main looper; count > 0 reports whether at least one
                    // provider registered.
                    LocationManagerCompat.requestLocationUpdates(
                        manager,
                        provider,
                        request,
                        current,
                        Looper.getMainLooper(),
                    )
                }.isSuccess
            } > 0
        },
        unsubscribe = { listener?.let { runCatching { LocationManagerCompat.removeUpdates(manager, it) } } },
    )?.let { return@withContext it }
    // Freshness is checked again because time has passed: a 110 s old cached fix with a two-minute
    // limit is 130 s old after 20 s of sampling and yields null.
    if (best.element?.isFresh(maxAgeMillis) == true) best.element else null
}

internal fun Location.isFresh(maxAgeMillis: Long): Boolean {
    if (!latitude.isFinite() || latitude !in -90.0..90.0) return false
    if (!longitude.isFinite() || longitude !in -180.0..180.0) return false
    if (!hasAccuracy() || !accuracy.isFinite() || accuracy < 0f) return false
    // Age uses elapsed realtime, unaffected by wall-clock changes, and a negative age is rejected;
    // with maxAgeMillis 15,000 the limit is 15,000,000,000 ns.
    val ageNanos = SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos
    return ageNanos in 0..maxAgeMillis * 1_000_000L
}
