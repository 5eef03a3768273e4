/*
 * Posts and cancels a high-priority notification for an incoming group call. incoming recreates
 * the ringtone channel on each call and builds one intent that reopens the main activity with the
 * open_ongoing_call extra. That intent serves both the tap and the Open call action. The
 * notification is posted under one fixed ID, so a newer call replaces the earlier notice and
 * cancel removes whichever is shown.
 */
package com.zenrovex.letstalkh.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.zenrovex.letstalkh.R

object GroupCallNotifications {

    private const val CHANNEL = "letstalkh_incoming_group_calls"

    /**
     * Used both as the notification ID and as the PendingIntent request code.
     */
    private const val ID = 9996

    fun incoming(context: Context, call: GroupCallSession) {
        // Returns without posting when the service lookup gives null.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL, "Incoming group calls", NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        )
        // Creating a channel that already exists is allowed; Android keeps the user's settings for
        // it.
        manager.createNotificationChannel(channel)
        // FLAG_UPDATE_CURRENT puts the new extras into a matching PendingIntent that already
        // exists instead of keeping the stale ones.
        val intent = PendingIntent.getActivity(
            context,
            ID,
            mainActivityIntent(context)
                .putExtra("open_ongoing_call", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_letstalkh)
            .setContentTitle("Incoming group ${
                if (call.video) "video" else "voice"
            } call")
            .setContentText(call.name)
            .setContentIntent(intent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setTimeoutAfter(60_000)
            .setAutoCancel(true)
            .addAction(android.R.drawable.ic_menu_call, "Open call", intent)
            .build()
        // Posting may fail (e.g. missing notification permission); ignore it.
        runCatching { manager.notify(ID, notification) }
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }
}
