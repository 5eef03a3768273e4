package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.location.Geocoder
import android.location.Location

import java.util.Locale

/** Reverse-geocode [fix] to a readable address line, or null if none is found or the lookup fails. */
@Suppress("DEPRECATION")
internal suspend fun addressFor(context: Context, fix: Location): String? =
    runCatching {
        val geocoder = Geocoder(context, Locale.getDefault())
        // Asks for one result; an empty list or missing line yields null.
        geocoder.getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()?.getAddressLine(0)
    }.getOrNull()
