/*
 * Renders one row of a lazy list of hidden chats, looked up by index. Each row shows an eye-off
 * icon, the conversation's peerPin, and an accent-coloured Unhide label. The whole row is
 * clickable and hands the conversation to onUnhide. The row keeps no state and changes none
 * itself; it only passes the conversation on.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.theme.AppColors

class ChatsTabHiddenItem(
    private val items: List<ConversationItem>,
    private val onUnhide: (ConversationItem) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) : Unit {
        // An index outside items throws, so the list's item count must come from this same list.
        val conv = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onUnhide(conv) }
                .padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.VisibilityOff,
                contentDescription = "Hidden chat",
                tint = AppColors.text,
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = conv.peerPin,
                modifier = Modifier.weight(1f),
                fontFamily = ChatFlowFont,
            )
            Text(
                text = "Unhide",
                color = AppColors.accent,
                fontFamily = ChatFlowFont,
            )
        }
        return Unit
    }
}
