/*
 * Runs a foreground service that keeps the chat connection open for incoming messages and calls.
 * onCreate creates a low-importance channel, posts an ongoing notification and enters the
 * foreground. Each start command then launches an IO coroutine. That coroutine asks
 * BackgroundSessionInitializer to restore the session and, on success, enables background sync and
 * connects the repository. The result rewrites the same notification id. onDestroy cancels the
 * shared job and disables background sync.
 */
package com.zenrovex.letstalkh.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.call.GroupCallManager
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class BackgroundSyncService : Hilt_BackgroundSyncService() {

    @Inject lateinit var chatRepository: ChatRepository

    @Inject lateinit var groupCallManager: GroupCallManager

    @Inject lateinit var callSignalingCoordinator: CallSignalingCoordinator

    @Inject lateinit var sessionInitializer: BackgroundSessionInitializer

    private val serviceJob = Job()
    /**
     * Every coroutine is a child of serviceJob, so onDestroy can cancel restore and connect work
     * in one call.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    companion object {
        private const val CHANNEL_ID = "letstalkh_background_sync_channel"
        private const val NOTIFICATION_ID = 1001

        fun startService(context: Context) {
            // An unregistered install never starts the service. A registered one may still be
            // locked, which onStartCommand handles.
            if (!SecurePreferences(context).isRegistered) return
            val intent = Intent(context, BackgroundSyncService::class.java)
            try {
                // Start failures are logged and swallowed, so callers such as BootReceiver never
                // see them.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e("BackgroundSync", "Failed to start service", e)
            }
        }

        fun stopService(context: Context) {
            val intent = Intent(context, BackgroundSyncService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val channel =
                NotificationChannel(
                        CHANNEL_ID,
                        "Background Sync",
                        NotificationManager.IMPORTANCE_LOW
                )

        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)

        val notification =
            connectionNotification("Connecting for incoming messages and calls")

        // Only Android 14 and later get the special-use type. Older versions get 0, which selects
        // the two-argument startForeground below.
        val serviceType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            }

        try {
            // The SDK check keeps the three-argument overload, added in Android Q, off older
            // versions.
            if (serviceType != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, serviceType)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e("BackgroundSync", "Failed to start foreground with type", e)
            // If the service cannot enter the foreground, it stops itself instead of running
            // without its notification.
            stopSelf()
        }
    }

    /**
     * Every status uses NOTIFICATION_ID, so later notify calls replace the foreground
     * notification's text instead of adding new ones. A tap opens MainActivity.
     */
    private fun connectionNotification(status: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("LetsTalkh")
            .setContentText(status)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    NOTIFICATION_ID,
                    Intent().setClassName(this, MAIN_ACTIVITY),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_notification_letstalkh)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command runs restore again. Repeated starts stay cheap because restore
        // returns early once the database is open.
        serviceScope.launch {
            try {
                // A false result means the session cannot open without the user. The service stays
                // in the foreground and shows an unlock prompt instead of connecting.
                if (sessionInitializer.restore()) {
                    chatRepository.enableBackgroundSync()
                    chatRepository.connect()

                    val notification =
                        connectionNotification("Receiving messages and calls in background")
                    getSystemService(NotificationManager::class.java)!!
                        .notify(NOTIFICATION_ID, notification)
                } else {
                    Log.i("BackgroundSync", "Session locked; waiting for user authentication")
                    getSystemService(NotificationManager::class.java)!!
                        .notify(
                            NOTIFICATION_ID,
                            connectionNotification("Open LetsTalkh to unlock incoming messages and calls")
                        )
                }
            } catch (e: Exception) {
                // Cancellation from onDestroy must propagate to end the coroutine. Other failures
                // are only logged, and the last notification stays.
                if (e is CancellationException) throw e
                Log.e("BackgroundSync", "Could not restore background session", e)
            }
        }
        // START_STICKY lets the system recreate the service after a kill, calling onStartCommand
        // with a null intent, which this code never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * When the system's foreground time limit for this type runs out, the notification is removed
     * and the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The job is cancelled before sync is disabled, so no pending connect runs afterwards.
        serviceJob.cancel()
        chatRepository.disableBackgroundSync()
    }
}
