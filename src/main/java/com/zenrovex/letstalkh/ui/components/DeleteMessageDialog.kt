/*
 * Shows a modal that asks whether to delete a message and runs the caller's suspend `onDelete`
 * when the user picks an option. Choosing a delete button calls `remove`, which starts `onDelete`
 * in a coroutine and closes the dialog through `onDismiss` only after it returns without error.
 * While that work runs, `busy` disables every button and blocks dismissal. If it fails, `err` puts
 * the failure text under the buttons.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.zenrovex.letstalkh.ui.theme.AppColors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DeleteMessageDialog(
    canUnsend: Boolean,
    onDismiss: () -> Unit,
    onDelete: suspend (forEveryone: Boolean) -> Unit,
) {
    // This scope is tied to the composition, so a deletion still running is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // While true, this disables all three buttons and blocks back and outside-tap dismissal, so a
    // second deletion cannot start.
    var busy by remember { mutableStateOf(false) }
    // Holds the latest failure text; null hides the error line.
    var err  by remember { mutableStateOf<String?>(null) }

    // Clears the earlier error before each attempt. Cancellation is rethrown so it never shows as
    // an error. Any other exception shows its message, or the fallback text if the message is
    // null. The finally block clears `busy` on success, failure and cancellation.
    fun remove(everyone: Boolean) {
        busy = true; err = null
        scope.launch {
            try { onDelete(everyone); onDismiss() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { err = e.message ?: "Could not delete. Try again." }
            finally { busy = false }
        }
    }

    // Back presses and outside taps are ignored while a deletion is running.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .widthIn(max = 240.dp)
                .fillMaxWidth()
                .background(AppColors.surface, RoundedCornerShape(30.dp))
                .padding(horizontal = 40.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Do you want to delete?",
                style = messageTextStyle(15),
                color = AppColors.text,
                modifier = Modifier.padding(bottom = 22.dp),
            )

            // When `canUnsend` is false, only "Delete for me" and "cancel" appear, and the list
            // starts with an 18dp spacer.
            if (canUnsend) {
                Button(
                    onClick = { remove(everyone = true) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(30.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ChatFlowPrimary, contentColor = Color.White),
                    contentPadding = PaddingValues(0.dp),
                ) { Text("Delete for Everyone", style = messageTextStyle(11)) }
            }
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = { remove(everyone = false) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26272B), contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { Text("Delete for me", style = messageTextStyle(11)) }

            Spacer(Modifier.height(18.dp))
            // Cancel closes the dialog directly without calling `onDelete`.
            Button(
                onClick = onDismiss,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(30.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26272B), contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) { Text("cancel", style = messageTextStyle(11)) }

            // Stays visible until the next attempt clears it, and the dialog stays open so the
            // user can retry.
            err?.let {
                Text(
                    it,
                    style = messageTextStyle(11),
                    color = AppColors.accent,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // The spinner shows only while `onDelete` is running.
            if (busy) {
                CircularProgressIndicator(
                    color = AppColors.accent,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .size(18.dp),
                )
            }
        }
    }
}
