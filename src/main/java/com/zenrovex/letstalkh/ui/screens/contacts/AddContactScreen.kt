/*
 * Lets the user look up a contact by PIN and send them a contact request, with all state held in
 * AddContactViewModel. The screen reads the view model's searchQuery, searchState, isSubmitting
 * and errorMessage to choose what it shows under the PIN field. Typing, searching and retrying go
 * to the view model through three handler objects made once per view model. When a profile is
 * found, FoundContact reads its fields and sends the request through onSendRequest. The emoji
 * dialog and the typed message both write to the same requestMessage.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.zenrovex.letstalkh.data.EmojiCatalog
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatar
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Adds a contact by PIN: six digits after "LT" look the profile up, the profile found shows with a
 * message to send along, and "Send request" sends the contact request. [initialInvitation] (a PIN,
 * an invitation link or a scanned contact code) is looked up as soon as the screen opens. The QR
 * scanner ([onScanQr]) and, when given, NFC ([onConnectByNfc]) are offered as the other ways. Once
 * the request is sent, "Done" hands the contact's PIN to [onRequestSent].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactScreen(
    onBack: () -> Unit,
    onRequestSent: (String) -> Unit,
    onScanQr: () -> Unit,
    onConnectByNfc: (() -> Unit)? = null,
    initialInvitation: String? = null,
    viewModel: AddContactViewModel = hiltViewModel(),
) {
    // Each handler is kept with remember(viewModel), so the field and buttons get the same
    // instance on every recomposition and a new one only when the view model changes.
    val onDigits = remember(viewModel) { AddContactSearchDigitsFunction(viewModel) }
    val onSearch = remember(viewModel) { AddContactPinFunction(viewModel) }
    val onRetry = remember(viewModel) { AddContactRetryFunction(viewModel) }
    var choosingEmoji by remember { mutableStateOf(false) }
    // Saved, so coming back from the scanner keeps what the user typed since.
    var invitationLookedUp by rememberSaveable(initialInvitation) { mutableStateOf(false) }

    // An invitation the screen was opened with is looked up at once.
    LaunchedEffect(initialInvitation) {
        // The LaunchedEffect runs again after rotation or after a return from the scanner, but the
        // saved flag makes the lookup happen once per invitation. A different initialInvitation is
        // a new rememberSaveable key, so the flag starts false and that invitation is looked up.
        if (!invitationLookedUp) {
            invitationLookedUp = true
            // With no invitation the flag is still set, and nothing is searched.
            initialInvitation?.let(onSearch)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = searchContactTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ChatFlowPrimary),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Enter the six digits of your contact's LetsTalkh PIN.",
                color = AppColors.muted,
                textAlign = TextAlign.Center,
                style = messageTextStyle(13),
            )
            // The field takes focus on its own only when no invitation was passed in. It is locked
            // while a request is being submitted.
            ContactPinSearchField(
                value = viewModel.searchQuery,
                onValueChange = onDigits,
                onSearch = onSearch,
                autoFocus = initialInvitation == null,
                enabled = !viewModel.isSubmitting,
            )
            // Only the part under the field depends on searchState; the hint and the field stay
            // the same in every state.
            when (viewModel.searchState) {
                SearchState.IDLE -> {
                    OutlinedButton(
                        onClick = onScanQr,
                        modifier = Modifier.fillMaxWidth(),
                        content = scanQrOutlinedLabel,
                    )
                    // The NFC button appears only in the idle state and only when a callback was
                    // supplied.
                    onConnectByNfc?.let { connectByNfc ->
                        OutlinedButton(
                            onClick = connectByNfc,
                            modifier = Modifier.fillMaxWidth(),
                            content = nfcLabel,
                        )
                    }
                }
                SearchState.LOADING -> CircularProgressIndicator(color = ChatFlowPrimary)
                // A message from the view model takes precedence over both fallback texts. For
                // example, NOT_FOUND with no errorMessage and searchQuery "123456" shows "No
                // LetsTalkh account has the PIN 123456.", while BLOCKED shows the generic
                // unavailable text.
                SearchState.NOT_FOUND, SearchState.BLOCKED -> {
                    Text(
                        viewModel.errorMessage ?: if (viewModel.searchState == SearchState.BLOCKED) {
                            "This account is not available."
                        } else {
                            "No LetsTalkh account has the PIN ${viewModel.searchQuery}."
                        },
                        color = AppColors.accent,
                        textAlign = TextAlign.Center,
                        style = messageTextStyle(13),
                    )
                    // Scanning stays on offer after a failed lookup, as another way to reach the
                    // contact.
                    TextButton(onClick = onScanQr, content = scanQrTextButton)
                }
                SearchState.ERROR -> {
                    // With no message, the ERROR state shows only the retry button.
                    viewModel.errorMessage?.let { error ->
                        Text(error, color = AppColors.accent, textAlign = TextAlign.Center, style = messageTextStyle(13))
                    }
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary),
                        content = tryAgainLabel,
                    )
                }
                // Choosing an emoji only raises the screen-level flag, because the dialog is drawn
                // outside the scrolling column.
                SearchState.FOUND -> FoundContact(
                    viewModel = viewModel,
                    onChooseEmoji = { choosingEmoji = true },
                    onRequestSent = onRequestSent,
                )
            }
        }
    }

    if (choosingEmoji) {
        // Each tap appends an emoji to requestMessage and leaves the dialog open, so several can
        // be added; only Close or a dismiss clears the flag.
        AlertDialog(
            onDismissRequest = { choosingEmoji = false },
            confirmButton = { TextButton(onClick = { choosingEmoji = false }, content = closeLabel) },
            title = chooseEmojiTitle,
            text = {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(44.dp),
                    modifier = Modifier.heightIn(max = 320.dp),
                ) {
                    // The grid fits as many 44 dp columns as the dialog's width allows. Above 320
                    // dp of height it scrolls inside the dialog.
                    items(EmojiCatalog.all) { emoji ->
                        Text(
                            emoji,
                            modifier = Modifier
                                .clickable { viewModel.requestMessage += emoji }
                                .padding(6.dp),
                            fontSize = 24.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            },
            containerColor = AppColors.surface,
        )
    }
}

/** The profile found: who it is, the message to send with the request, and the request button. */
@Composable
private fun FoundContact(
    viewModel: AddContactViewModel,
    onChooseEmoji: () -> Unit,
    onRequestSent: (String) -> Unit,
) {
    // When the display name is blank the PIN stands in, and the same value is used for the avatar,
    // the heading and the "Request sent" sentence.
    val name = viewModel.displayName.ifBlank { viewModel.pin }
    ContactAvatar(
        profilePicUrl = viewModel.peerProfilePicUrl,
        displayName = name,
        initials = viewModel.peerInitials,
        size = 88.dp,
        backgroundColor = AppColors.soft,
        contentColor = AppColors.accent,
        isElite = viewModel.isElite,
    )
    Text(name, color = AppColors.text, style = messageTextStyle(18, FontWeight.SemiBold))
    Text(viewModel.pin, color = AppColors.muted, style = messageTextStyle(13))
    // Once the request is sent, the message field is replaced by the confirmation, so the message
    // can no longer be edited.
    if (viewModel.requestSent) {
        Text(
            "Request sent. You can chat once $name accepts it.",
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = messageTextStyle(13),
        )
    } else {
        OutlinedTextField(
            value = viewModel.requestMessage,
            onValueChange = { viewModel.requestMessage = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !viewModel.isSubmitting,
            label = { Text("Message") },
            trailingIcon = { IconButton(onClick = onChooseEmoji, content = emojiIcon) },
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AppColors.accent,
                unfocusedBorderColor = AppColors.border,
            ),
        )
    }
    // Errors in the found state, such as a failed send, appear between the profile and the button.
    viewModel.errorMessage?.let { error ->
        Text(error, color = AppColors.accent, textAlign = TextAlign.Center, style = messageTextStyle(13))
    }
    Button(
        // After the request is sent, the same call only reports the PIN.
        onClick = { viewModel.onSendRequest(onRequestSent) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !viewModel.isSubmitting,
        colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary, contentColor = Color.White),
    ) {
        // requestSent is checked first, so "Done" shows even if isSubmitting is still true;
        // "Sending…" shows only while a send is running.
        Text(
            when {
                viewModel.requestSent -> "Done"
                viewModel.isSubmitting -> "Sending…"
                else -> "Send request"
            },
        )
    }
}
