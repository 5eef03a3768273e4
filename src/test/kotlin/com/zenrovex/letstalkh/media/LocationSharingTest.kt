/*
 * Grants fine-location permission and plants a last-known GPS fix, then reads it back through
 * freshDeviceLocation. It builds a SharedLocation from those coordinates with a 15-minute live
 * window. The test checks that encode and decode round-trip, that isLive respects both the end
 * time and the stopped flag, and that decode rejects values out of range or in the wrong form.
 */
package com.zenrovex.letstalkh.media

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.zenrovex.letstalkh.data.SharedLocation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sharing a location: the device's fresh fix becomes a LOCATION message that decodes back; bad or ended ones do not pass. */
@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {
    @Test
    fun freshFixIsSharedAndBadOrEndedSharesAreRefused() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 12f
            // The fix is stamped with the current elapsed-realtime clock, so it has no age at all
            // when freshDeviceLocation reads it.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // freshDeviceLocation can return null; the !! turns that into a test failure.
        val device = runBlocking { freshDeviceLocation(context) }!!

        val now = System.currentTimeMillis()
        val live = SharedLocation(device.latitude, device.longitude, "Alexanderplatz", now, now + 15 * 60_000L)
        assertEquals(live, SharedLocation.decode(live.encode()))
        assertTrue(live.isLive(now))
        // The end is exclusive: at exactly now plus 15 minutes the share is no longer live.
        assertFalse(live.isLive(now + 15 * 60_000L)) // ended
        // A stopped share is not live even inside its window.
        assertFalse(live.copy(stopped = true).isLive(now))

        // Latitude 91 lies outside -90..90, so decode returns null.
        assertNull(SharedLocation.decode(live.copy(latitude = 91.0).encode()))
        assertNull(SharedLocation.decode(live.copy(liveUntil = now + 9 * 60 * 60_000L).encode())) // longer than any share
        // Bare comma-separated coordinates are not the encoded form, so decode returns null.
        assertNull(SharedLocation.decode("52.52,13.405"))
    }
}
