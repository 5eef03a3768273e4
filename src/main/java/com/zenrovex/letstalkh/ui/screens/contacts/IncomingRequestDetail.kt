/*
 * Shows one received contact request from IncomingRequestDetailViewModel. A spinner shows until
 * the request is non-null; then come the sender's avatar, name, PIN and optional message, followed
 * by either Accept and Decline buttons or a status label. Both buttons call viewModel.respond with
 * an action string and both navigation callbacks, so the view model decides where to go. While
 * isResponding is set, the buttons are disabled and a spinner shows, and any error text appears
 * above them.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * One received contact request (the route's "requestId"): who sent it and their message, with
 * Accept and Decline while it is pending. Accepting opens the chat with the new contact
 * ([onOpenChat] gets their user id); declining goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncomingRequestDetailScreen(
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    viewModel: IncomingRequestDetailViewModel = hiltViewModel(),
) {
    // Read once at the top, so the null check below and every later field use the same request
    // within this composition.
    val request = viewModel.request
    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$IncomingRequestDetailScreenKt`.requestDetailsTitle,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = `ComposableSingletons$IncomingRequestDetailScreenKt`.backIcon,
                    )
                },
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
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Until the request is loaded, only the spinner is drawn. return@Column leaves the
            // column's content lambda, so none of the rows below are composed.
            if (request == null) {
                CircularProgressIndicator(color = ChatFlowPrimary)
                return@Column
            }
            // A blank or whitespace-only display name falls back to the sender's PIN, and that one
            // value feeds both the avatar and the headline.
            val name = request.peerDisplayName.ifBlank { request.senderPin }
            ContactAvatarPrimary(
                profilePicUrl = request.peerProfilePicUrl,
                displayName = name,
                initials = request.peerInitials,
                size = 96.dp,
            )
            Text(name, color = AppColors.text, style = messageTextStyle(20, FontWeight.SemiBold))
            // The PIN is always shown under the name, so with a blank name it appears twice.
            Text(request.senderPin, color = AppColors.muted, style = messageTextStyle(13))
            // A blank message leaves out the card rather than drawing an empty one.
            if (request.message.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = AppColors.soft,
                ) {
                    Text(
                        request.message,
                        modifier = Modifier.padding(16.dp),
                        color = AppColors.text,
                        style = messageTextStyle(14),
                    )
                }
            }
            // Any error text from the view model sits above the buttons and is drawn whatever the
            // request's status.
            viewModel.error?.let { error ->
                Text(error, color = AppColors.accent, textAlign = TextAlign.Center, style = messageTextStyle(13))
            }
            // This is an exact, case-sensitive match: only the literal "PENDING" gets the buttons,
            // and every other value goes to the status label.
            if (request.status == "PENDING") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Both buttons hand respond both callbacks, and the view model picks which one
                    // to call. Disabling them while isResponding is set stops a second tap from
                    // sending another answer.
                    OutlinedButton(
                        onClick = { viewModel.respond("reject", onOpenChat, onBack) },
                        modifier = Modifier.weight(1f),
                        enabled = !viewModel.isResponding,
                        content = `ComposableSingletons$IncomingRequestDetailScreenKt`.declineButtonText,
                    )
                    // This is the same call as Decline but with the "accept" action; respond
                    // receives these lowercase action strings, not the uppercase stored statuses.
                    Button(
                        onClick = { viewModel.respond("accept", onOpenChat, onBack) },
                        modifier = Modifier.weight(1f),
                        enabled = !viewModel.isResponding,
                        colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary, contentColor = Color.White),
                    ) { Text("Accept") }
                }
                // Shown under the buttons only while the answer is in flight.
                if (viewModel.isResponding) CircularProgressIndicator(color = ChatFlowPrimary)
            } else {
                // requestStatusLabel upper-cases the status first, so "accepted" reads "Accepted"
                // and any unknown value reads "Pending". Only the exact "REJECTED" gets the accent
                // colour.
                Text(
                    requestStatusLabel(request.status),
                    color = if (request.status == "REJECTED") AppColors.accent else AppColors.muted,
                    style = messageTextStyle(14, FontWeight.SemiBold),
                )
            }
        }
    }
}
