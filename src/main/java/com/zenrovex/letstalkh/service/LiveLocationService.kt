/*
 * Runs a foreground service that shares the device's location for a fixed time, one session per
 * message id that the repository returns from shareLocation. Each accepted start gets a watcher
 * that waits for its message to stop being live, and one tracking loop samples the device and
 * pushes updates for all sessions. A 15-second sweep started in onCreate re-checks every session
 * and retries failed ones. All state is changed on the main dispatcher, and the pending counters
 * keep stopIfIdle from ending the service while repository calls are still in flight.
 */
package com.zenrovex.letstalkh.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.SharedLocation
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.media.deviceLocationProviders
import com.zenrovex.letstalkh.media.sampleDeviceLocation
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@AndroidEntryPoint
class LiveLocationService : Hilt_LiveLocationService() {
    @Inject
    lateinit var repository: ChatRepository

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and Main.immediate keeps
     * every map and flag below on the main thread, so none of them needs locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the last location the repository accepted for each message id, and the loops use it to
     * tell whether a session is still live.
     */
    private val sessions = mutableMapOf<String, SharedLocation>()
    private val lastAccuracies = mutableMapOf<String, Float>()
    /**
     * Uses elapsedRealtime values, so send intervals are unaffected by wall-clock changes.
     */
    private val lastSends = mutableMapOf<String, Long>()
    private var tracking: Job? = null
    private val watchers = mutableMapOf<String, Job>()
    /**
     * Once the stop action sets this, it is never cleared, so this instance rejects every later
     * start.
     */
    private var stopping = false
    /**
     * Counts repository calls in flight, so stopIfIdle does not stop the service while a session
     * is being created or ended.
     */
    private var pendingStarts = 0
    private var pendingStops = 0
    private var reducedNotification = false

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Live location sharing",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // If startForeground throws, the service stops itself before launching any coroutine.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION, notification())
            }
        } catch (e: Exception) {
            stopSelf()
            return
        }

        // A message that is missing, deleted, undecodable or no longer live is stopped in the
        // repository and dropped here. A live message with status FAILED is retried, and the sweep
        // waits for that retry to finish.
        scope.launch {
            while (isActive) {
                delay(15_000)
                // Iterates over a copy because removeSession changes the map during the loop.
                sessions.keys.toList().forEach { id ->
                    val entity = withContext(Dispatchers.IO) {
                        runCatching { repository.getMessageById(id) }.getOrNull()
                    }?.takeIf { it.deletedAt == null }
                    val location = entity?.content?.let(SharedLocation::decode)
                    if (location?.isLive() != true) {
                        withContext(Dispatchers.IO) { runCatching { repository.stopLocationSharing(id) } }
                        removeSession(id)
                    } else if (entity?.status == "FAILED") {
                        runCatching { repository.retrySharedLocation(id).join() }
                    }
                }
                stopIfIdle()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The tracking loop is cancelled first, so it sends no updates while the sessions are
        // being ended.
        if (intent?.action == ACTION_STOP) {
            stopping = true
            stopUpdates()
            // endAll tracks pending stop calls before the idle check can stop the service.
            scope.launch { endAll(); stopIfIdle() }
            return START_NOT_STICKY
        }
        if (stopping) return START_NOT_STICKY
        // Reject incomplete invocations.
        val peer = intent?.getStringExtra(EXTRA_PEER)?.takeIf { it.isNotBlank() }
        val location = intent?.getStringExtra(EXTRA_POINT)?.let(SharedLocation::decode)
        // The duration must be exactly 15 minutes, 1 hour or 8 hours (900000, 3600000 or 28800000
        // ms). A missing extra reads as 0 and is rejected like any other value.
        val duration = intent?.getLongExtra(EXTRA_DURATION, 0L)?.takeIf { it in setOf(15 * 60_000L, 60 * 60_000L, 8 * 60 * 60_000L) }
        if (peer == null || location == null || duration == null) {
            stopIfIdle()
            return START_NOT_STICKY
        }
        // This is counted before the coroutine runs, so a stopIfIdle call made while shareLocation
        // is in flight keeps the service alive.
        pendingStarts++
        scope.launch {
            val now = System.currentTimeMillis()
            val expiresAt = now + duration
            // The start and expiry times are reset to the moment of sharing. For example, with now
            // = 1000 and a 15-minute duration, expiresAt is 901000.
            val fixed = location.copy(location.latitude, location.longitude, location.component3(), now, expiresAt, false)
            val id = withContext(Dispatchers.IO) {
                runCatching { repository.shareLocation(peer, fixed) }.getOrNull()
            }
            pendingStarts--
            if (id == null) {
                stopIfIdle()
                return@launch
            }
            // If a stop arrived while shareLocation was running, the new share is ended at once
            // and never tracked.
            if (stopping) {
                pendingStops++
                try {
                    withContext(Dispatchers.IO) { runCatching { repository.stopLocationSharing(id) } }
                } finally {
                    pendingStops--
                }
                stopIfIdle()
                return@launch
            }
            sessions[id] = fixed
            lastSends[id] = SystemClock.elapsedRealtime()
            // first suspends until the observed message is gone, deleted, undecodable or not live,
            // and then the session is removed.
            watchers[id] = scope.launch {
                try {
                    repository.observeMessage(id).first { entity ->
                        val value = entity?.takeUnless { it.deletedAt != null }?.content?.let(SharedLocation::decode)
                        value?.isLive() != true
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (e: Exception) {
                    // A failed observation ends the session like a non-live state.
                }
                removeSession(id)
                stopIfIdle()
            }
            startUpdates()
        }
        return START_NOT_STICKY
    }

    private fun startUpdates() {
        // At most one tracking loop runs; later starts just join the running one.
        if (tracking?.isActive == true) return
        tracking = scope.launch {
            while (isActive && !stopping) {
                if (sessions.values.none { it.isLive() }) break
                // endAll runs in a separate coroutine because it cancels this tracking job.
                if (deviceLocationProviders(context = this@LiveLocationService).isEmpty()) {
                    // Stop already-accepted sessions if no location provider is available.
                    scope.launch { endAll(); stopIfIdle() }
                    return@launch
                }
                val powerManager = getSystemService(PowerManager::class.java)!!
                val thermalStatus = if (Build.VERSION.SDK_INT >= 29) {
                    runCatching { powerManager.currentThermalStatus }.getOrDefault(PowerManager.THERMAL_STATUS_NONE)
                } else PowerManager.THERMAL_STATUS_NONE
                val reduced = LiveLocationPolicy.reducedPower(powerManager.isPowerSaveMode, thermalStatus)
                // The notification is reposted only when the reduced-power state changes.
                if (reducedNotification != reduced) {
                    reducedNotification = reduced
                    getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION, notification(reduced))
                }
                // The earliest expiry caps the sampling timeout. For example, with 3 s left the
                // timeout is 3000 ms instead of 8000.
                val shortestRemainingMs = sessions.values.filter(SharedLocation::isLive)
                    .mapNotNull(SharedLocation::liveUntil).minOrNull()
                    ?.minus(System.currentTimeMillis())?.coerceAtLeast(0L) ?: 0L
                val fix = sampleDeviceLocation(
                    context = this@LiveLocationService,
                    timeoutMillis = minOf(8_000L, shortestRemainingMs),
                    allowGps = !reduced,
                )
                var usedHighAccuracy = false
                if (fix != null) {
                    val elapsedNow = SystemClock.elapsedRealtime()
                    // This iterates over a snapshot. The identity check skips any session that was
                    // replaced or removed while an earlier update was suspended.
                    sessions.toMap().forEach { (id, saved) ->
                        val now = System.currentTimeMillis()
                        if (stopping || !saved.isLive(now) || sessions[id] !== saved) return@forEach
                        val movedMeters = FloatArray(1).also {
                            Location.distanceBetween(saved.latitude, saved.longitude, fix.latitude, fix.longitude, it)
                        }[0]
                        // On a session's first fix there is no earlier accuracy, so the current
                        // one stands in for it.
                        val moved = LiveLocationPolicy.moved(movedMeters, fix.accuracy, lastAccuracies[id] ?: fix.accuracy)
                        val vehicleMovement = fix.hasSpeed() && fix.speed >= 1f && fix.accuracy <= 100f
                        usedHighAccuracy = usedHighAccuracy || moved || vehicleMovement
                        // With no recorded send the elapsed time is 0, and the policy decides from
                        // movement alone.
                        val elapsed = elapsedNow - (lastSends[id] ?: elapsedNow)
                        if (!LiveLocationPolicy.shouldSend(elapsed, moved)) return@forEach
                        val update = saved.copy(
                            latitude = fix.latitude,
                            longitude = fix.longitude,
                            "",
                            updatedAt = maxOf(now, saved.updatedAt + 1),
                        )
                        val accepted = withContext(Dispatchers.IO) {
                            runCatching { repository.updateSharedLocation(id, update) }.getOrDefault(false)
                        }
                        // An accepted update is committed only if the session was not changed
                        // during the call. A rejected update ends the session.
                        if (accepted && sessions[id] === saved) {
                            sessions[id] = update
                            lastSends[id] = elapsedNow
                            lastAccuracies[id] = fix.accuracy
                        } else if (!accepted) removeSession(id)
                    }
                }
                val remainingMs = sessions.values.filter(SharedLocation::isLive)
                    .mapNotNull(SharedLocation::liveUntil).minOrNull()
                    ?.minus(System.currentTimeMillis()) ?: 0L
                if (remainingMs <= 0L) break
                // The loop sleeps for the policy interval, but wakes no later than the earliest
                // expiry.
                delay(minOf(
                    LiveLocationPolicy.interval(usedHighAccuracy, reduced),
                    remainingMs,
                ))
            }
            // Reached when the loop ends because no session is live or the earliest expiry has
            // passed.
            stopIfIdle()
        }
    }

    private fun stopUpdates() {
        tracking?.cancel()
        tracking = null
    }

    private fun removeSession(id: String) {
        sessions.remove(id)
        lastSends.remove(id)
        lastAccuracies.remove(id)
        watchers.remove(id)?.cancel()
        // Removing the last session also cancels the tracking loop.
        if (sessions.isEmpty()) stopUpdates()
    }

    private fun stopIfIdle() {
        // The service stops only when there are no sessions and no pending start or stop calls.
        if (sessions.isEmpty() && pendingStarts == 0 && pendingStops == 0) stopSelf()
    }

    /**
     * Sessions are dropped locally first so that watchers and tracking halt at once. The
     * repository is then told to stop each one, and pendingStops keeps the service alive until
     * that finishes.
     */
    private suspend fun endAll() {
        stopUpdates()
        val ids = sessions.keys.toList()
        ids.forEach(::removeSession)
        pendingStops++
        try {
            ids.forEach { id ->
                withContext(Dispatchers.IO) { runCatching { repository.stopLocationSharing(id) } }
            }
        } finally {
            pendingStops--
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(reduced: Boolean = false): Notification {
        // With a fixed request code and FLAG_UPDATE_CURRENT, every notification reuses the same
        // stop PendingIntent.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, LiveLocationService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_letstalkh)
            .setContentTitle("Sharing live location")
            .setContentText(
                if (reduced) "Updates slowed for device temperature or Battery Saver."
                else "Tap Stop sharing to end location updates."
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "Stop sharing", stop)
            .build()
    }

    override fun onDestroy() {
        stopUpdates()
        scope.cancel()
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "live_location"
        private const val NOTIFICATION = 1226
        private const val ACTION_STOP = "STOP"
        private const val EXTRA_PEER = "peer"
        private const val EXTRA_POINT = "point"
        private const val EXTRA_DURATION = "duration"
        /**
         * startForegroundService requires the service to call startForeground soon after it
         * starts, which onCreate does before any work begins.
         */
        fun start(context: Context, peer: String, point: SharedLocation, duration: Long) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LiveLocationService::class.java)
                    .putExtra(EXTRA_PEER, peer)
                    .putExtra(EXTRA_POINT, point.encode())
                    .putExtra(EXTRA_DURATION, duration),
            )
        }
    }
}
