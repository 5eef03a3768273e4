package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One row of the chat list. A tap and a long press go to the caller, which decides between opening
 * and selecting. The avatar gets a status ring only when hasStatus is set and onStatusClick is
 * given; tapping the ringed avatar runs onStatusClick instead of the row's tap.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationListItem(
    conversation: ConversationItem,
    isSelected: Boolean,
    hasStatus: Boolean,
    isMuted: Boolean,
    onStatusClick: (() -> Unit)?,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    val showStatusRing = hasStatus && onStatusClick != null
    val time = remember(conversation.timestamp) { formatConversationTime(conversation.timestamp) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) AppColors.soft else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring sits outside the 52dp avatar, so a ringed and a plain avatar line up.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .then(
                    if (showStatusRing) {
                        Modifier
                            .border(2.dp, ChatFlowPrimary, CircleShape)
                            .clickable { onStatusClick?.invoke() }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            ContactAvatarPrimary(
                profilePicUrl = conversation.profilePicUrl,
                displayName = conversation.displayName,
                size = 52.dp,
                showOnlineIndicator = conversation.isOnline,
                isSelected = isSelected,
                chatListStyle = true,
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = conversation.displayName,
                color = AppColors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ChatFlowFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Delivery dots appear only when the last message is the user's own.
                if (conversation.isSentByMe) {
                    MessageStatusDots(status = conversation.messageStatus)
                    Spacer(modifier = Modifier.width(4.dp))
                }
                Text(
                    text = conversation.lastMessage,
                    modifier = Modifier.weight(1f),
                    color = AppColors.muted,
                    fontSize = 13.sp,
                    fontFamily = ChatFlowFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = time,
                color = if (conversation.unreadCount > 0) ChatFlowPrimary else AppColors.muted,
                fontSize = 11.sp,
                fontFamily = ChatFlowFont,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isMuted) {
                    Icon(Icons.Filled.VolumeOff, contentDescription = "Muted", modifier = Modifier.size(14.dp), tint = AppColors.muted)
                }
                if (conversation.isPinned) {
                    Icon(Icons.Filled.PushPin, contentDescription = "Pinned", modifier = Modifier.size(14.dp), tint = AppColors.muted)
                }
                if (conversation.unreadCount > 0) {
                    Badge(containerColor = ChatFlowPrimary, contentColor = Color.White) {
                        Text("${conversation.unreadCount}")
                    }
                }
            }
        }
    }

    // The 86.dp start inset is 16 row padding + 58 avatar + 12 spacer, which starts the divider
    // under the name column.
    HorizontalDivider(
        modifier = Modifier.padding(start = 86.dp),
        thickness = 0.5.dp,
        color = AppColors.border.copy(alpha = 0.5f),
    )
}

/**
 * Receipt dots for the user's own last message: one dot once sent, two once delivered, two in the
 * accent colour once read, and one red dot when sending failed.
 */
@Composable
fun MessageStatusDots(status: String) {
    val (count, color) = when (status) {
        "FAILED", "PREPARATION_INTERRUPTED" -> 1 to Color(0xFFC62828)
        "READ" -> 2 to AppColors.accent
        "DELIVERED", "PARTIAL_READ" -> 2 to AppColors.muted
        "SENT" -> 1 to AppColors.muted
        // Still on its way (sending, queued, preparing): a faint single dot.
        else -> 1 to AppColors.muted.copy(alpha = 0.4f)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(count) {
            Box(Modifier.size(5.dp).clip(CircleShape).background(color))
        }
    }
}

/**
 * Today's messages show their clock time, older ones their date; 0 (no message yet) shows nothing.
 */
private fun formatConversationTime(ts: Long): String {
    if (ts <= 0L) return ""
    val then = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    val sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    val pattern = if (sameDay) "h:mm a" else "dd/MM/yy"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ts))
}
