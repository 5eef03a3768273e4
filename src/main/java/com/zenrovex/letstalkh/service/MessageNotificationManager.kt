/*
 * Builds and posts the app's notifications for chat messages, contact requests and status events,
 * each gated by settings read from SecurePreferences. Construction registers two fixed channels,
 * while each post goes to a channel derived from tone, vibration and priority settings by
 * configuredChannel, which creates that channel on first use. Message notifications use one id per
 * sender, so a newer message replaces the older one, and they may carry Reply and Mark as seen
 * actions that broadcast to MessageNotificationActionReceiver. dismissMessageAction later removes
 * that notification only if it still refers to the message that was acted on.
 */
package com.zenrovex.letstalkh.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessageNotificationManager @Inject constructor(@ApplicationContext private val context: Context, private val preferences: SecurePreferences) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Channels are registered before any post can happen; registering an id that already exists
     * does not reset the settings the user chose for that channel.
     */
    init { createChannels() }

    private fun createChannels() {
        val messages = NotificationChannel(MESSAGES_CHANNEL_ID, "Incoming Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Notifications for incoming chat messages"
            setShowBadge(true)
        }
        val background = NotificationChannel(BACKGROUND_SYNC_CHANNEL_ID, "Background Sync", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Keeps the app connected to the server to receive messages instantly"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannels(listOf(messages, background))
    }

    /**
     * Synchronized with dismissMessageAction, so a cancel for a sender cannot interleave with a
     * post for the same sender id.
     */
    @Synchronized
    fun showMessageNotification(
        senderId: String,
        senderName: String,
        messageText: String,
        isGroup: Boolean = false,
        reaction: Boolean = false,
        genericText: String = "New message",
        actionableMessageId: String? = null
    ) {
        if (!notificationManager.areNotificationsEnabled()) return
        val enabledKey = if (isGroup) "group_notifications" else "message_notifications"
        val reactionKey = if (isGroup) "group_reactions" else "message_reactions"
        // A hidden or muted chat, a disabled category toggle, or a reaction while reactions are
        // off all withdraw any notification already shown for this sender instead of posting. A
        // setting counts as enabled only when it is stored as the exact string "true".
        if (preferences.isChatHidden(senderId) || preferences.isChatMuted(senderId) ||
            preferences.getAppSetting(enabledKey) != "true" ||
            (reaction && preferences.getAppSetting(reactionKey) != "true")
        ) {
            notificationManager.cancel(senderId.hashCode())
            return
        }

        // Create an intent to open the app when the notification is clicked
        val intent = Intent().setClassName(context, MAIN_ACTIVITY).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and delivers
            // these extras to it, rather than stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Add peer ID so the app knows which chat to open
            putExtra("open_chat_id", if (isGroup) "group:$senderId" else senderId)
        }
        
        // The sender hash is the request code, so each chat keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when a later message arrives from the same
        // sender.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            senderId.hashCode(), 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Setup MessagingStyle; sender and text are hidden unless previews are enabled
        val previewEnabled = preferences.getAppSetting("notification_previews") == "true"
        // With previews off, the title is the app name and the text is genericText, for example
        // "New message", so neither the sender nor the content appears.
        val senderDisplayName = if (previewEnabled) senderName else "LetsTalkh"
        val displayMessage = if (previewEnabled) messageText else genericText
        val person = Person.Builder()
            .setName(senderDisplayName)
            .setKey(senderId)
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(person)
            .addMessage(displayMessage, System.currentTimeMillis(), person)

        // Skip when the messages channel is disabled, then pick the configured channel
        val channelEnabled = notificationManager.getNotificationChannel(MESSAGES_CHANNEL_ID)
        // A null channel was never created or was deleted; only an explicit block by the user
        // (IMPORTANCE_NONE) stops the post.
        if (channelEnabled != null && channelEnabled.importance == NotificationManager.IMPORTANCE_NONE) return
        val highPriority = preferences.getAppSetting(if (isGroup) "group_high_priority" else "message_high_priority") == "true"
        val channelId = configuredChannel(
            if (isGroup) "groups" else "messages",
            if (isGroup) "group_tone" else "message_tone",
            highPriority
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_letstalkh) // Must use a valid icon!
            .setStyle(messagingStyle)
            .setContentIntent(pendingIntent)
            .setPriority(if (highPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)

        val accountId = preferences.getUserId()
        // Actions run without opening the app, and they are attached only when an account id
        // exists and app lock is off. The peer and message ids go into the extras so that
        // dismissMessageAction can match this exact notification later.
        if (actionableMessageId != null && !accountId.isNullOrBlank() && !preferences.isAppLockEnabled()) {
            builder.addExtras(Bundle().apply {
                putString(EXTRA_PEER, senderId)
                putString(EXTRA_MESSAGE, actionableMessageId)
            })
            builder.addAction(notificationAction(senderId, actionableMessageId, accountId, true))
            builder.addAction(notificationAction(senderId, actionableMessageId, accountId, false))
        }

        // This is the same id used by the cancel above and by dismissMessageAction, so each sender
        // has at most one message notification, and each new message overwrites it.
        notificationManager.notify(senderId.hashCode(), builder.build())
    }

    private fun notificationAction(peerId: String, messageId: String, accountId: String, reply: Boolean): NotificationCompat.Action {
        val intent = Intent(context, MessageNotificationActionReceiver::class.java).apply {
            action = if (reply) ACTION_REPLY else ACTION_SEEN
            data = Uri.Builder().scheme("letstalkh-notification").authority("message").appendPath(accountId).appendPath(peerId).appendPath(messageId).build()
        }
        // The reply action needs a mutable intent so the remote input can be filled in
        val mutabilityFlag = if (!reply) PendingIntent.FLAG_IMMUTABLE else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Before Android 12, a PendingIntent without a flag is mutable, so 0 is enough there;
        // Android 12 and later require FLAG_MUTABLE or FLAG_IMMUTABLE to be stated.
        val pending = PendingIntent.getBroadcast(context, 0, intent, mutabilityFlag or PendingIntent.FLAG_UPDATE_CURRENT)
        // setAuthenticationRequired makes the system ask for the device to be unlocked before
        // either action fires.
        val action = NotificationCompat.Action.Builder(0, if (reply) "Reply" else "Mark as seen", pending)
            .setSemanticAction(if (reply) NotificationCompat.Action.SEMANTIC_ACTION_REPLY else NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .setAuthenticationRequired(true)
        // The typed text comes back in the broadcast's remote-input results under KEY_REPLY.
        if (reply) action.addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel("Reply").build())
        return action.build()
    }


    /**
     * Cancels the sender's notification only if it still carries this exact message id in its
     * extras. If a newer message has replaced it, the newer notification stays.
     */
    @Synchronized
    internal fun dismissMessageAction(peer: String, message: String) {
        val hasMessageActions = notificationManager.activeNotifications.any { notification ->
            notification.id == peer.hashCode() &&
                notification.notification.extras.getString(EXTRA_PEER) == peer &&
                notification.notification.extras.getString(EXTRA_MESSAGE) == message
        }
        if (hasMessageActions) notificationManager.cancel(peer.hashCode())
    }

    // The channel id encodes the tone, vibration and priority settings
    private fun configuredChannel(kind: String, toneKey: String, highPriority: Boolean): String {
        // The app cannot change a channel's sound or vibration after creating it, so each
        // combination of settings gets its own channel. The id is the kind followed by the first 6
        // SHA-256 bytes of "tone|vibration|highPriority" as 12 hex digits, for example
        // letstalkh_messages_ plus those 12 digits. Channels created for earlier combinations stay
        // registered.
        val tone = preferences.getAppSetting(toneKey)
        val vibration = preferences.getAppSetting(if (kind == "groups") "group_vibration" else "vibration")
        val digest = MessageDigest.getInstance("SHA-256").digest("$tone|$vibration|$highPriority".toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        val id = "letstalkh_${kind}_$digest"
        // The channel is created only on first use, so later calls with unchanged settings reuse
        // it and keep any changes the user made to it.
        if (notificationManager.getNotificationChannel(id) == null) {
            val sound = notificationTone(context, tone, RingtoneManager.TYPE_NOTIFICATION)
            // "status" and "status_privacy" share the label "Status updates" but keep separate
            // ids, and any kind not listed here is labelled "Messages".
            NotificationChannel(id, when(kind){"groups"->"Group Messages";"status"->"Status updates";"requests"->"Contact requests";"status_privacy"->"Status updates";else->"Messages"}, if (highPriority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                // Pattern values alternate off and on durations in milliseconds: "short" buzzes
                // once for 120 ms, "long" buzzes once for 600 ms, and any other value gives two
                // 200 ms buzzes 100 ms apart. On the lock screen, high-priority channels show a
                // redacted form, while the others show nothing.
                vibrationPattern = when(vibration){"off"->longArrayOf(0); "short"->longArrayOf(0,120); "long"->longArrayOf(0,600); else->longArrayOf(0,200,100,200)}
                enableVibration(vibration != "off"); lockscreenVisibility = if (highPriority) Notification.VISIBILITY_PRIVATE else Notification.VISIBILITY_SECRET
            }.also(notificationManager::createNotificationChannel)
        }
        return id
    }

    /**
     * Runs the checks that showRequestNotification depends on: the toggle for each direction,
     * app-wide notification permission, the shared messages channel and the requests channel.
     * Resolving the requests channel creates it if it is absent, and a missing channel still
     * counts as allowed.
     */
    internal fun canShowRequestNotification(approved: Boolean): Boolean {
        val enabledKey = if (approved) "request_approval" else "request_incoming"
        if (preferences.getAppSetting(enabledKey) != "true" || !notificationManager.areNotificationsEnabled()) return false
        val inherited = notificationManager.getNotificationChannel(MESSAGES_CHANNEL_ID)
        if (inherited != null && inherited.importance == NotificationManager.IMPORTANCE_NONE) return false
        val channel = notificationManager.getNotificationChannel(configuredChannel("requests", "message_tone", true))
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }
    fun showRequestNotification(requestId: Int, approved: Boolean, name: String) {
        if (!canShowRequestNotification(approved)) return
        // requestId is also the PendingIntent request code, so each request keeps a separate
        // intent that opens the request updates view.
        val intent = Intent().setClassName(context, MAIN_ACTIVITY).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP; putExtra("shortcut_peer_id", "request_updates") }
        val pending = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, configuredChannel("requests", "message_tone", true)).setSmallIcon(R.drawable.ic_notification_letstalkh).setContentTitle("LetsTalkh").setContentText("$name${if (approved) " accepted your contact request" else " wants to connect with you"}").setContentIntent(pending).setAutoCancel(true).build()
        val inherited = notificationManager.getNotificationChannel(MESSAGES_CHANNEL_ID)
        // The "requests" tag keeps these ids apart from the untagged sender-hash ids of message
        // notifications, so a request id cannot replace a chat notification.
        if (inherited == null || inherited.importance != NotificationManager.IMPORTANCE_NONE) notificationManager.notify("requests", requestId, notification)
    }

    /**
     * Posts under the "status" tag, keyed by the peer hash, so repeated likes from one peer
     * replace each other; blocking the messages channel suppresses these posts as well.
     */
    fun showStatusReactionNotification(peerId: String, name: String) {
        if (preferences.getAppSetting("status_reactions") != "true" || preferences.isChatHidden(peerId)) return
        val intent = Intent().setClassName(context, MAIN_ACTIVITY).putExtra("open_chat_id", peerId)
        val pending = PendingIntent.getActivity(context, peerId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, configuredChannel("status","message_tone",true)).setSmallIcon(R.drawable.ic_notification_letstalkh).setContentTitle("LetsTalkh").setContentText("$name liked your status ❤️").setContentIntent(pending).setAutoCancel(true).build()
        val inherited = notificationManager.getNotificationChannel(MESSAGES_CHANNEL_ID)
        if (inherited == null || inherited.importance != NotificationManager.IMPORTANCE_NONE) notificationManager.notify("status", peerId.hashCode(), notification)
    }
    fun showStatusScreenshotNotification(peerId: String, name: String) {
        if (preferences.isChatHidden(peerId) || preferences.isBlocked(peerId)) return
        val intent = Intent().setClassName(context, MAIN_ACTIVITY).putExtra("open_chat_id", peerId)
        val pending = PendingIntent.getActivity(context, peerId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // As with message posts, the sender's name appears only when previews are enabled.
        val previewsEnabled = preferences.getAppSetting("notification_previews") == "true"
        val privateText = "Someone took a screenshot of your status"
        val detailedText = "$name took a screenshot of your status"
        val notification = NotificationCompat.Builder(context, configuredChannel("status_privacy", "message_tone", true))
            .setSmallIcon(R.drawable.ic_notification_letstalkh)
            .setContentTitle("Status screenshot")
            .setContentText(if (previewsEnabled) detailedText else privateText)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Unlike the other posts, any exception that notify throws here is discarded.
        runCatching { notificationManager.notify("status_screenshot", peerId.hashCode(), notification) }
    }

    /**
     * Changing either id would register a new channel, and the user's settings on the old channel
     * would no longer apply.
     */
    companion object {
        const val BACKGROUND_SYNC_CHANNEL_ID = "letstalkh_background_sync_channel"
        const val MESSAGES_CHANNEL_ID = "letstalkh_messages_channel"
    }
}
