package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

/**
 * Edit dialog body for one message. All state is hoisted by the caller, and onEdit receives the
 * caller's scope, a service id ("" when none is picked) and the current text.
 */
@Composable
private fun EditMessageDialogContent(
    entity: MessageEntity,
    editFocusRequester: FocusRequester,
    availableEditOptions: Map<String, String?>,
    isEditSending: MutableState<Boolean>,
    editSelectedServiceId: MutableState<String?>,
    editError: MutableState<String?>,
    editTextValue: MutableState<TextFieldValue>,
    scope: CoroutineScope,
    onEdit: (CoroutineScope, String, String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on messageId, so focus is requested again only when the dialog switches to another
    // message, not on every recomposition. The effect runs after composition, when the
    // focusRequester modifier below is already attached.
    LaunchedEffect(entity.messageId) {
        editFocusRequester.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface, RoundedCornerShape(22.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The service picker is only shown when there is more than one option to choose from
        if (availableEditOptions.size > 1) {
            // This state is remembered inside the size check, so the expanded flag is dropped
            // whenever the options shrink to one or fewer.
            var serviceExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { serviceExpanded = true }, enabled = !isEditSending.value) {
                    // The button shows the selected service id rather than its display name, and
                    // the fallback label appears while nothing is selected.
                    Text(editSelectedServiceId.value ?: "服务商", fontSize = 12.sp)
                }
                DropdownMenu(
                    expanded = serviceExpanded,
                    onDismissRequest = { serviceExpanded = false }
                ) {
                    // Picking a service clears any earlier error but keeps the typed text. Only a
                    // later keystroke clears the selection again.
                    availableEditOptions.forEach { (serviceId, serviceName) ->
                        DropdownMenuItem(
                            text = { Text(serviceName ?: "快速响应") },
                            onClick = {
                                editSelectedServiceId.value = serviceId
                                editError.value = null
                                serviceExpanded = false
                            }
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.5.dp, Color(0xFFC4C4C4), RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            CompositionLocalProvider(
                LocalTextSelectionColors provides TextSelectionColors(
                    handleColor = chatFlowPrimary,
                    backgroundColor = chatFlowPrimary.copy(alpha = 0.3f)
                )
            ) {
                // Any keystroke clears the picked service, so a typed edit and a service choice
                // never both stay selected. After typing, onEdit gets "" as the service id.
                BasicTextField(
                    value = editTextValue.value,
                    onValueChange = {
                        editTextValue.value = it
                        editSelectedServiceId.value = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 68.dp)
                        .focusRequester(editFocusRequester),
                    enabled = !isEditSending.value,
                    textStyle = TextStyle(fontSize = 14.sp, lineHeight = 22.sp, color = Color.Black),
                    cursorBrush = SolidColor(chatFlowPrimary),
                    maxLines = 4
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Image(
                painter = painterResource(R.drawable.heart),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }

        // Shown only while editError is non-null. Choosing a service resets it to null.
        editError.value?.let { error ->
            Text(
                text = error,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = messageTextStyle(11)
            )
        }

        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    onEdit(scope, editSelectedServiceId.value ?: "", editTextValue.value.text)
                },
                modifier = Modifier.size(width = 90.dp, height = 32.dp),
                enabled = !isEditSending.value && (editSelectedServiceId.value != null || editTextValue.value.text.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = chatFlowPrimary),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = if (isEditSending.value) "AI正在响应" else "AI努力响应中",
                    color = Color.White,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            // Cancel is also disabled while sending, so the dialog cannot be dismissed until the
            // request settles.
            Button(
                onClick = { onDismiss() },
                modifier = Modifier.size(width = 90.dp, height = 32.dp),
                enabled = !isEditSending.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26272B)),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("取消", color = Color.White, fontSize = 10.sp, lineHeight = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
