/*
 * Shows the starred messages as a list. The screen collects the view model's starred flow and
 * draws one row per item, asking the view model to format each timestamp and to unstar a message
 * when its star is tapped. StarredMessageRow lays out the chat name, up to three lines of text and
 * the time, with the unstar button at the end. The screen keeps no list of its own: it draws
 * whatever the flow last emitted, so a row goes away once an emitted list no longer holds it.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * Every starred message, newest first as the query gives them, with the chat it belongs to and
 * the time it was sent. The star on each row unstars it, and the row leaves the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarredMessagesScreen(
    onBack: () -> Unit,
    viewModel: StarredMessagesViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // list does not update in the background and shows the last value on return.
    val starred by viewModel.starred.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = starredMessagesTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface)
        ) {
            // Keying rows by message id lets Compose keep each row's state with its message when
            // an unstarred row drops out and the rest move up; two items with the same id would
            // throw at runtime.
            items(starred, key = { it.message.messageId }) { item ->
                StarredMessageRow(
                    item = item,
                    time = viewModel.formatTime(item.message.timestamp),
                    onUnstar = { viewModel.unstar(item.message.messageId) }
                )
            }
        }
    }
}

/**
 * One starred message: a weighted text column beside the unstar button, then a thin divider. The
 * caller formats the time, so the row does no date work.
 */
@Composable
private fun StarredMessageRow(
    item: StarredMessageItem,
    time: String,
    onUnstar: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts the width the button leaves, so long names and bodies are cut
        // with an ellipsis instead of pushing the star off the row.
        Column(Modifier.weight(1f)) {
            // The chat the message belongs to (its contact's name, or the raw peer id).
            Text(
                text = item.peerName,
                style = messageTextStyle(size = 14, weight = FontWeight.SemiBold),
                color = AppColors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // The body is capped at three lines, so a long message ends in an ellipsis rather than
            // making the row taller.
            Text(
                text = item.message.content,
                style = messageTextStyle(size = 13),
                color = AppColors.text,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // The time sits under the body in the muted colour at size 11.
            Text(text = time, style = messageTextStyle(size = 11), color = AppColors.muted)
        }
        // The button sits outside the weighted column, so it keeps its full size at the end of the
        // row.
        IconButton(onClick = onUnstar, content = unstarMessageIcon)
    }
    // The divider follows the Row inside the same list item, so every entry ends with one, the
    // last included.
    HorizontalDivider(thickness = 0.5.dp, color = AppColors.border.copy(alpha = 0.5f))
}
