/*
 * Shows trashed chats as a selectable list and lets the user restore them or delete them
 * permanently through TrashChatsViewModel. Rows come from the view model's trashThreads flow. The
 * screen holds a set of selected peerIds, and row taps in TrashConversationItem add or remove ids
 * through onToggleSelect. Restore acts at once, while permanent delete waits for a confirmation
 * dialog. Both actions pick the threads whose peerId is selected, pass them to the view model, and
 * then clear the selection.
 */
package com.zenrovex.letstalkh.ui.screens.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Owns all screen state. onBack is only called when nothing is selected, so with rows selected the
 * back arrow first clears the selection and only a second press leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashChatsScreen(
    onBack: () -> Unit,
    onNavigateToChat: (String) -> Unit = {},
    viewModel: TrashChatsViewModel = hiltViewModel()
) {
    // Recomposes whenever the view model's flow emits a new list, and the rows and both actions
    // read this latest list.
    val threads by viewModel.trashThreads.collectAsState()
    // One source of truth for selection. Entering selection mode = any
    // selection exists; cancelling it = select nothing. No separate mode flag.
    var selection by remember { mutableStateOf(setOf<String>()) }
    // Only controls whether the dialog is visible. The selection stays as it is while the dialog
    // is open, so Cancel keeps the chosen rows selected.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Derived on every recomposition rather than stored. For example, selecting two rows sets the
    // title to "2" and shows the Delete and Restore actions, and clearing the selection brings
    // back "Trash Chats" and hides both actions.
    val selectionMode = selection.isNotEmpty()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (selectionMode) "${selection.size}" else "Trash Chats",
                        color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    // In selection mode this cancels the selection; otherwise it goes back.
                    IconButton(onClick = {
                        if (selectionMode) selection = emptySet() else onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                actions = {
                    if (selectionMode) {
                        // Only opens the confirmation dialog. The actual deletion happens in the
                        // dialog's confirm button.
                        IconButton(onClick = { showDeleteConfirm = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete forever", tint = Color.White)
                        }
                        // Collects the selected threads in list order and hands them to
                        // restoreSelected. The count is read before the selection is cleared, so
                        // three restored rows show "3 chats restored" and one row shows "Chat
                        // restored".
                        IconButton(onClick = {
                            val chosen = threads.filter { it.peerId in selection }
                            viewModel.restoreSelected(chosen)
                            val n = chosen.size
                            selection = emptySet()
                            Toast.makeText(
                                context,
                                if (n > 1) "$n chats restored" else "Chat restored",
                                Toast.LENGTH_SHORT
                            ).show()
                        }) {
                            Icon(Icons.Filled.RestoreFromTrash, contentDescription = "Restore", tint = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary)
            )
        },
        bottomBar = {}
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface)
        ) {
            // Shows the empty state whenever the flow yields an empty list. The selection is not
            // touched here.
            if (threads.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color(0xFFBDBDBD)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "Trash is empty",
                        color = AppColors.muted,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "Chats you delete will appear here and can be restored within 48 hours.",
                        color = AppColors.muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by peerId ties each row's composition to its chat when items are
                    // inserted or removed. peerIds must be unique within threads, because
                    // LazyColumn throws on duplicate keys.
                    items(items = threads, key = { it.peerId }) { thread ->
                        val isSelected = thread.peerId in selection
                        // Tapping a row adds it to or removes it from the selection.
                        TrashConversationItem(
                            thread = thread,
                            isSelected = isSelected,
                            onToggleSelect = {
                                selection = if (isSelected) selection - thread.peerId
                                else selection + thread.peerId
                            }
                        )
                    }
                }
            }
        }
    }

    // Confirm permanent delete
    if (showDeleteConfirm) {
        // Recomputed on each recomposition while the dialog is open. A value of 1 gives
        // "Permanently delete this chat?" and 4 gives "Permanently delete 4 chats?".
        val n = selection.size
        // Dismissing the dialog, by tapping outside it or pressing Cancel, only hides it. Confirm
        // filters threads by the selection, calls deleteSelectedForever, clears the selection and
        // closes the dialog, all in one click.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = {
                Text(
                    text = if (n > 1) "Permanently delete $n chats?" else "Permanently delete this chat?",
                    fontWeight = FontWeight.Bold
                )
            },
            text = { Text("This cannot be undone.") },
            confirmButton = {
                Button(
                    onClick = {
                        val chosen = threads.filter { it.peerId in selection }
                        viewModel.deleteSelectedForever(chosen)
                        selection = emptySet()
                        showDeleteConfirm = false
                        Toast.makeText(context, "Permanently deleted", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                    shape = RoundedCornerShape(50)
                ) { Text("Delete forever") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = AppColors.surface
        )
    }
}

/**
 * Draws one trashed chat row. It holds no selection state of its own: it renders isSelected as
 * given and reports each tap through onToggleSelect.
 */
@Composable
private fun TrashConversationItem(
    thread: TrashThread,
    isSelected: Boolean,
    onToggleSelect: () -> Unit
) {
    // Remembered so the formatter is built once per row rather than on every recomposition. The
    // pattern shows only the time of day, not the date, in the locale active when the row was
    // first composed.
    val sdf = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // Recomputed only when the timestamp changes. A timestamp of zero or less gives an empty
    // string, which leaves the time column blank.
    val timeStr = remember(thread.timestamp) {
        if (thread.timestamp > 0) sdf.format(Date(thread.timestamp)) else ""
    }
    // Takes the first letter of each whitespace-separated word, uppercased, and keeps the first
    // two, so "ada  lovelace king" gives "AL". An all-space or empty name yields nothing and falls
    // through to the first character, which is blank as well, so the result is "?".
    val initials = thread.displayName.trim().split(Regex("\\s+"))
        .mapNotNull { it.firstOrNull()?.uppercaseChar()?.toString() }.take(2).joinToString("")
        .ifBlank { thread.displayName.take(1).uppercase().ifBlank { "?" } }

    // The whole row is the tap target (toggle selection).
    val rowBg = if (isSelected) Color(0xFFFDECEE) else Color.White

    // The click handler is applied before padding, so the padded edges are also tappable. With
    // indication set to null there is no ripple, and selection shows only through rowBg and the
    // avatar's isSelected flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onToggleSelect() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ContactAvatarPrimary(
            profilePicUrl = thread.profilePicUrl,
            displayName = thread.displayName,
            initials = initials,
            size = 52.dp,
            false,
            isSelected = isSelected
        )

        Spacer(modifier = Modifier.width(14.dp))

        // weight(1f) gives the name and preview all width left over after the avatar and the time
        // column. This lets long text ellipsize instead of pushing the time off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = thread.displayName,
                color = AppColors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dots and their 4dp spacer appear only when the last message was sent
                // by the user, which shifts the preview text to the right.
                if (thread.isSentByMe) {
                    MessageStatusDots(status = thread.messageStatus)
                    Spacer(modifier = Modifier.width(4.dp))
                }
                Text(
                    text = thread.lastMessage,
                    modifier = Modifier.weight(1f),
                    color = AppColors.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = timeStr,
                color = AppColors.muted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // The 82dp inset equals 16dp row padding plus the 52dp avatar plus the 14dp spacer, so the
    // divider starts under the text column. It sits outside the Row, so it does not take the
    // selected background colour.
    HorizontalDivider(
        modifier = Modifier.padding(start = 82.dp),
        thickness = 0.5.dp,
        color = AppColors.border.copy(alpha = 0.5f)
    )
}
