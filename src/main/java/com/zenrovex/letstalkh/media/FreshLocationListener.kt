/*
 * Collects location updates, keeping the most accurate fresh fix in the shared box and delivering
 * fixes that are accurate enough.
 */
package com.zenrovex.letstalkh.media

import android.location.Location
import android.os.Bundle
import androidx.core.location.LocationListenerCompat
import kotlin.jvm.internal.Ref

internal class FreshLocationListener(
    private val best: Ref.ObjectRef<Location?>,
    private val wantsGps: Boolean,
    private val deliver: (Location) -> Unit,
    private val maxAgeMillis: Long,
) : LocationListenerCompat {
    override fun onLocationChanged(location: Location) {
        if (!location.isFresh(maxAgeMillis)) return
        best.element.let {
            // Using <= lets a later fix of equal accuracy replace the stored one.
            if (it == null || location.accuracy <= it.accuracy) best.element = location
        }
        // When GPS is wanted, fixes worse than 100 m are only stored, matching the cache rule in
        // sampleDeviceLocation.
        if (!wantsGps || location.accuracy <= 100f) deliver(location)
    }

    @Deprecated("Legacy callback")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
}
