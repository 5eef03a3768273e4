/*
 * Posts and removes missed-call notifications, one per peer. show returns early unless the stored
 * call_notifications setting is exactly "true". Otherwise it builds a notification whose tap and
 * action both open a per-peer intent. It posts that notification under the tag
 * missed-call:<peerId> with a shared id, so a later miss from the same peer replaces the earlier
 * notice. clear finds notifications by that tag prefix, so both methods must keep the same tag
 * format.
 */
package com.zenrovex.letstalkh.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.security.SecurePreferences

object MissedCallNotifications {
    private const val CHANNEL = "letstalkh_missed_calls"
    private const val ID = 9997
    /**
     * Key of the intent extra that carries the peer id.
     */
    const val EXTRA_PEER = "open_call_history_peer"

    fun show(context: Context, call: CallEntity, name: String, count: Int, group: Boolean) {
        if (SecurePreferences(context).getAppSetting("call_notifications") != "true") return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val intent = mainActivityIntent(context).apply {
                // The per-peer data URI makes each intent distinct, so with request code 0 and
                // FLAG_UPDATE_CURRENT one peer's PendingIntent does not overwrite another's
                // extras.
                data = Uri.parse("letstalkh-call://history/${call.peerId}")
                putExtra(EXTRA_PEER, call.peerId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val media = if (call.mediaType == CallMediaType.AUDIO_VIDEO) "video" else "voice"
            val kind = if (group) "group " else ""
            // For example, count 3 gives "3 missed calls", while count 1 on a group video call
            // gives "Missed group video call".
            val title = if (count > 1) "$count missed calls" else "Missed $kind$media call"
            // With private visibility, a secure lock screen shows only the generic public version,
            // without the caller's name.
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_letstalkh).setContentTitle(title).setContentText(name)
                .setContentIntent(pending).setAutoCancel(true).setWhen(call.startedAt).setNumber(count).setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification_letstalkh).setContentTitle("Missed LetsTalkh call").build())
                .addAction(android.R.drawable.ic_menu_call, "View calls", pending).build()
            manager.notify("missed-call:${call.peerId}", ID, notification)
        }.onFailure { Log.w("MissedCalls", "Notification permission/channel unavailable", it) }
    }

    fun clear(context: Context, peers: List<String>? = null) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            manager.activeNotifications.filter {
                // A null peers list clears every missed-call notification, while an empty list
                // clears none; failures here are dropped without logging.
                it.tag?.startsWith("missed-call:") == true && (peers == null || peers.contains(it.tag.orEmpty().removePrefix("missed-call:")))
            }.forEach { manager.cancel(it.tag, it.id) }
        }
    }
}
