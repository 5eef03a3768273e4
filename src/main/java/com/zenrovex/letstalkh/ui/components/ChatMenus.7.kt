package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat tool dialog helpers: report toast, busy and error state, the submit coroutine and the label.
// Members used here, declared elsewhere in this file:
//   private fun setError(state: MutableState<String?>, s: String?)

internal fun showReportToast(context: Context, onDone: () -> Unit) {
    Toast.makeText(context, "Report submitted.", Toast.LENGTH_SHORT).show()
    // show() does not wait, so onDone runs while the toast is still visible.
    onDone()
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorText(state: MutableState<String?>): String? = state.value

private fun progressOf(state: MutableFloatState): Float = state.floatValue

internal fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    work: suspend () -> Unit
) {
    // Set before launching, so busy and the cleared error take effect before work starts.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        try {
            work()
            // Reached only if work returns normally; a thrown exception leaves the dialog open and
            // shows the error instead.
            onDismiss()
        } catch (e: Exception) {
            setError(error, e.message ?: "Could not complete this action. Try again.")
        } finally {
            // Runs whether work succeeds, throws or is cancelled, so busy is always cleared.
            setBusy(busy, false)
        }
    }
}

// Dismisses only when no submit is in progress.
private fun onConfirmClick(onDismiss: () -> Unit, state: MutableState<Boolean>): () -> Unit = {
    if (!isBusy(state)) onDismiss()
}

@Composable
internal fun chatToolLabel(s: String): Unit = Text(s, fontFamily = chatFlowFont)
