/*
 * onStartCommand either routes the notification's stop action to VoiceCallManager or builds the
 * low-importance channel and an ongoing notification. It then promotes the service to the
 * foreground with the media-projection type. The companion's running flag turns true only after
 * startForeground succeeds and false in onDestroy. start and stop in the companion are how callers
 * reach the service, and start reports a refused start as false instead of throwing.
 */
package com.zenrovex.letstalkh.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The media-projection foreground service that Android requires while the screen is shared in a
 * call. It must be in the foreground before the projection is created, and its notification lets
 * the user stop sharing.
 */
@AndroidEntryPoint
class ScreenShareService : Hilt_ScreenShareService() {
    /**
     * Filled by Hilt_ScreenShareService.onCreate, which Android runs before any onStartCommand.
     */
    @Inject lateinit var callManager: VoiceCallManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is not a stop request; it takes the foreground path with the default
        // notification text.
        if (intent?.action == ACTION_STOP_SHARING) {
            // stopScreenShare stops this service too.
            callManager.stopScreenShare()
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW),
        )
        // Points back at this service with ACTION_STOP_SHARING, which the branch above turns into
        // stopScreenShare.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, ScreenShareService::class.java).setAction(ACTION_STOP_SHARING),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_letstalkh)
            .setContentTitle("Sharing your screen")
            .setContentText(intent?.getStringExtra(EXTRA_PEER_NAME)?.let { "With $it" } ?: "In a LetsTalkh call")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop sharing", stop)
            .build()
        try {
            // Foreground service types are passed only from Q on; below that the type argument is
            // 0.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0,
            )
            running = true
        } catch (e: RuntimeException) {
            Log.w("ScreenShareService", "Screen sharing service could not enter the foreground", e)
            stopSelf()
        }
        // The system does not recreate the service after its process is killed; sharing starts
        // again only through start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Also cleared after the stopSelf that follows a failed promotion.
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "letstalkh_screen_sharing"
        private const val NOTIFICATION_ID = 9993
        private const val EXTRA_PEER_NAME = "peer_name"
        private const val ACTION_STOP_SHARING = "com.zenrovex.letstalkh.call.STOP_SCREEN_SHARING"

        /** True while the service is in the foreground, so a projection may be created. */
        @Volatile var running = false
            private set

        /** Call before asking for the projection; false when Android refuses the start. */
        fun start(context: Context, peerName: String? = null): Boolean = try {
            // True means the start was requested, not that the service is in the foreground yet;
            // running reports that later.
            ContextCompat.startForegroundService(
                context,
                Intent(context, ScreenShareService::class.java).putExtra(EXTRA_PEER_NAME, peerName),
            )
            true
        } catch (e: RuntimeException) {
            Log.w("ScreenShareService", "Screen sharing service could not start", e)
            false
        }

        fun stop(context: Context) {
            // onDestroy then clears running.
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }
}
