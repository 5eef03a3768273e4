/*
 * Asks the user to confirm deleting one or more chats, with an opt-in choice to remove their media
 * as well. The dialog holds only the checkbox state and never closes itself, so the caller hides
 * it after onDismiss or onConfirm.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Confirms moving the selected chats to the trash. The checkbox decides whether their media files
 * leave the device as well; onConfirm receives that choice.
 */
@Composable
fun DeleteChatDialog(
    selectedCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (clearMedia: Boolean) -> Unit,
) {
    // Starts unchecked each time the dialog opens, so media is kept unless asked for.
    var clearMedia by remember { mutableStateOf(false) }

    // Tapping outside or pressing back calls onDismiss without confirming.
    Dialog(onDismissRequest = onDismiss) {
        // Width is capped at 260 dp, then filled up to that cap.
        Column(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .background(AppColors.surface, RoundedCornerShape(30.dp))
                .padding(horizontal = 30.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any count above 1 names the number, as in "Delete 3 chats?"; 1 and 0 both read
            // "Delete this chat?".
            Text(
                if (selectedCount > 1) "Delete $selectedCount chats?" else "Delete this chat?",
                style = messageTextStyle(15),
                color = AppColors.text,
                textAlign = TextAlign.Center,
            )
            // The dialog itself deletes nothing; every effect goes through onConfirm.
            Text(
                "Deleted chats move to Trash Chats.",
                style = messageTextStyle(11),
                color = AppColors.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            )
            // The checkbox and its label sit in one vertically centered row; only the checkbox
            // toggles, as the label has no click handler.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling only changes local state; nothing is reported until Delete is pressed.
                Checkbox(
                    checked = clearMedia,
                    onCheckedChange = { clearMedia = it },
                    colors = CheckboxDefaults.colors(checkedColor = ChatFlowPrimary),
                )
                Text(
                    "Also delete media from this device",
                    style = messageTextStyle(11),
                    color = AppColors.text,
                )
            }
            // Equal 18 dp gaps separate the checkbox row, Delete and cancel.
            Spacer(Modifier.height(18.dp))
            // Passes the checkbox value at the moment of the tap, so an unchecked box sends false;
            // the 30 dp height with zero content padding leaves room for the 11-size label.
            Button(
                onClick = { onConfirm(clearMedia) },
                modifier = Modifier.fillMaxWidth().height(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ChatFlowPrimary, contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { Text("Delete", style = messageTextStyle(11)) }
            Spacer(Modifier.height(18.dp))
            // Cancel behaves like dismissing the dialog: it calls onDismiss and never onConfirm.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26272B), contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { Text("cancel", style = messageTextStyle(11)) }
        }
    }
}
