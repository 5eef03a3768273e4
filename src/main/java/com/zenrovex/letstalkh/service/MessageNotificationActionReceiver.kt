/*
 * Handles the reply and mark-seen buttons of message notifications. onReceive checks the action,
 * the notification URI, the owner and the reply text, then refuses to act while the database is
 * closed, AppLock is on or the device is locked. The work then runs on an IO coroutine under
 * goAsync with an 8-second limit. It skips hidden or blocked chats and ineligible messages, sends
 * any reply, marks the thread read and dismisses the notification. Only a result of false shows a
 * failure toast.
 */
package com.zenrovex.letstalkh.service

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.app.RemoteInput
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@AndroidEntryPoint
class MessageNotificationActionReceiver : Hilt_MessageNotificationActionReceiver() {
    @Inject lateinit var preferences: SecurePreferences
    @Inject lateinit var notifications: MessageNotificationManager
    @Inject lateinit var database: DatabaseHolder
    @Inject lateinit var chats: ChatRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        if (action != "com.zenrovex.letstalkh.action.MESSAGE_REPLY" && action != "com.zenrovex.letstalkh.action.MESSAGE_SEEN") return
        val uri = intent.data ?: return
        val segments = uri.pathSegments
        if (uri.scheme != "letstalkh-notification" || uri.authority != "message" || segments.size != 3) return
        val ownerId = segments[0]
        val peerId = segments[1]
        val messageId = segments[2]
        // Actions for another signed-in user are ignored.
        if (ownerId != preferences.userId) return
        // A reply is trimmed and must be 1 to 16,384 characters long. Otherwise the broadcast is
        // dropped silently.
        val reply = if (action == "com.zenrovex.letstalkh.action.MESSAGE_REPLY") {
            RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence("message_reply")
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 16_384 }
                ?: return
        } else {
            null
        }

        // Actions run only while the database is open, AppLock is off and the device is unlocked.
        val keyguard = context.getSystemService(KeyguardManager::class.java)!!
        if (!database.isInitialized() || preferences.isAppLockEnabled() || keyguard.isDeviceLocked) {
            Toast.makeText(context, "Unlock LetsTalkh and open the chat.", Toast.LENGTH_SHORT).show()
            return
        }

        // Keeps the broadcast alive until pending.finish runs in the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The result is null on timeout, which shows no toast.
                val completed = withTimeoutOrNull(8_000) {
                    val aliases = chats.threadAliases(peerId)
                    // Returning true means there is nothing to do, so a hidden or blocked chat
                    // produces no toast.
                    if (aliases.any { preferences.isChatHidden(it) || preferences.isBlocked(it) }) return@withTimeoutOrNull true
                    val dao = database.messageDao()
                    val message = dao.getMessageById(messageId) ?: return@withTimeoutOrNull true
                    // The message must belong to one of the thread's aliases, which stops a
                    // crafted URI from acting on another chat.
                    if (message.peerId !in aliases || !message.supportsNotificationActions()) {
                        return@withTimeoutOrNull true
                    }

                    // Starts true for the seen action, which sends nothing.
                    var replySent = reply == null
                    if (reply != null) {
                        // Hours are converted to milliseconds (24 h gives 86,400,000). The first
                        // alias whose value validDuration maps to non-null supplies the timer.
                        val duration = aliases.firstNotNullOfOrNull { alias ->
                            MessagePrivacy.validDuration((preferences.getFadeDurationHours(alias) * 3_600_000f).toLong())
                        }
                        chats.sendMessage(
                            peerId = peerId,
                            text = reply,
                            disappearTimerMs = duration,
                            replyToId = if (message.type != "LOCATION") messageId else null
                        ) {
                            replySent = true
                            notifications.dismissMessageAction(peerId, messageId)
                        }.join()
                        if (!replySent) return@withTimeoutOrNull false
                    }

                    chats.markThreadRead(peerId)
                    // For the seen action, the message's status is read back to confirm that it
                    // became READ.
                    if (reply == null && dao.getMessageStatus(messageId) != "READ") {
                        return@withTimeoutOrNull false
                    }
                    notifications.dismissMessageAction(peerId, messageId)
                    true
                }
                // Toasts must be shown on the main thread.
                if (completed == false) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            if (reply == null) "Could not mark the chat as seen." else "Could not send the reply.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("MessageNotification", "Notification action failed", error)
            } finally {
                pending.finish()
            }
        }
    }
}

/**
 * Only received messages that are not deleted, have no disappear timer or expiry and are one of
 * five types allow notification actions.
 */
fun MessageEntity.supportsNotificationActions() =
    !isSentByMe && deletedAt == null && disappearAfterMs == null && expiresAtTimestamp == null &&
        (type == "TEXT" || type == "MEDIA" || type == "AUDIO" || type == "LOCATION" || type == "STATUS_REPLY")
