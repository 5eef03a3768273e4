package com.zenrovex.letstalkh.ui

import android.content.Context
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.media.freshDeviceLocation

/** The device's current location as a location to share; throws when no fix is available. */
suspend fun captureCurrentLocation(context: Context): SharedLocation {
    val fix = checkNotNull(freshDeviceLocation(context)) { "Could not get your location" }
    return SharedLocation(fix.latitude, fix.longitude, "", System.currentTimeMillis())
}
