/*
 * Renders the broadcast conversation screen: a top bar, a reversed list of the view model's
 * messages, and an input row that stages photos, gallery or file picks and the current location
 * before sending. Picker and permission results come back through activity-result launchers and go
 * into stage, which merges them into attachmentDraft or reports an error. Camera and location work
 * is deferred through saveable pending flags that LaunchedEffects consume and reset. Sending reads
 * the text draft and the staged attachments, blocks a second send while one is in flight, and
 * clears the drafts only after the view model call returns without throwing. Every path writes to
 * the one shared error value, which the input row displays.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.navigation.NavController
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.navigation.Screen
import com.zenrovex.letstalkh.ui.captureCurrentLocation
import com.zenrovex.letstalkh.ui.createCameraCaptureUri
import com.zenrovex.letstalkh.ui.mediaAttachmentFromUri
import com.zenrovex.letstalkh.ui.components.MessageItem
import com.zenrovex.letstalkh.ui.components.MessagingInputRow
import com.zenrovex.letstalkh.ui.components.MessagingTopBar
import com.zenrovex.letstalkh.ui.components.rememberConversationDraftState
import kotlinx.coroutines.launch

@Composable
fun BroadcastChatScreen(
    viewModel: BroadcastChatViewModel,
    navController: NavController
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val messages by viewModel.messages.collectAsState()
    val userName by viewModel.userName.collectAsState()
    val userRole by viewModel.userRole.collectAsState()

    // Two holders come from the same factory: draft carries the typed text, while attachmentDraft
    // carries the staged attachments that stage and launchCamera check.
    val draft = rememberConversationDraftState()
    val attachmentDraft = rememberConversationDraftState()
    // Keyed on the attachmentDraft instance, so readers of the count recompose only when the
    // preview list size changes.
    val previewAttachmentCount by remember(attachmentDraft) {
        derivedStateOf { attachmentDraft.previewAttachments.size }
    }
    val isAttachmentMenuExpanded = rememberSaveable { mutableStateOf(false) }
    val isCameraPickerPending = rememberSaveable { mutableStateOf(false) }
    // The capture URI is held as a string so rememberSaveable can keep it while the camera app is
    // in front; handleCameraResult treats a blank value as no capture to collect.
    val cameraUri = rememberSaveable { mutableStateOf("") }
    val isLocationRequestPending = rememberSaveable { mutableStateOf(false) }
    val pendingContactMessageId = rememberSaveable { mutableStateOf("") }
    val isContactPickerOpen = rememberSaveable { mutableStateOf(false) }
    val isFilePickerOpen = rememberSaveable { mutableStateOf(false) }
    val isPollDialogOpen = rememberSaveable { mutableStateOf(false) }
    val isEmojiPickerOpen = rememberSaveable { mutableStateOf(false) }
    val isSending = rememberSaveable { mutableStateOf(false) }
    // rememberUpdatedState lets launchCamera always reach the current view model's
    // addPendingPhotoUri, even if the viewModel parameter changes between compositions.
    val pendingCameraState = rememberUpdatedState(viewModel::addPendingPhotoUri)
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called from the onFailure
    // callback inside launchCamera.
    val cameraRequestFailedError = stringResource(R.string.media_camera_request_failed)

    // Back presses unwind one layer at a time. With the menu open and text typed, the first press
    // closes the menu, the second discards the text and attachments, and only the third pops the
    // screen.
    BackHandler {
        val hasPendingDraft =
            draft.text.isNotBlank() || attachmentDraft.attachments.isNotEmpty()
        when {
            isAttachmentMenuExpanded.value -> isAttachmentMenuExpanded.value = false
            hasPendingDraft -> {
                draft.text = ""
                attachmentDraft.attachments = emptyList()
            }
            else -> navController.popBackStack()
        }
    }

    // The Unit key makes openTodayBroadcast run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.openTodayBroadcast()
    }

    // Adds the attachments to the draft unless they would exceed the message limit.
    fun stage(
        attachments: List<PendingMediaAttachment>
    ): Boolean {
        // Because a null merge leaves the draft untouched, a batch is all or nothing: if three
        // gallery picks would pass the limit, none of them is staged.
        val merged = attachmentDraft.withAttachments(attachments)
        if (merged == null) {
            error.value = "Attachments exceed your message limit."
            return false
        }
        attachmentDraft.attachments = merged
        return true
    }

    // Typing also closes the attachment menu and clears any shown error.
    fun updateDraftText(value: String) {
        draft.text = value
        isAttachmentMenuExpanded.value = false
        error.value = null
    }

    // TakePicture reports false when no image was saved, for example on cancel; the saved URI is
    // cleared in every case so a later result cannot reuse it.
    fun handleCameraResult(success: Boolean) {
        val uri = cameraUri.value.takeIf(String::isNotBlank)
        if (success && uri != null) {
            val attachment = mediaAttachmentFromUri(context, uri.toUri(), "camera")
            stage(listOf(attachment))
        }
        cameraUri.value = ""
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = ::handleCameraResult
    )

    fun launchCamera() {
        // The limit counts previewAttachments, so with 10 already previewed a new capture is
        // refused before any URI is created.
        if (previewAttachmentCount >= 10) {
            error.value = context.getString(R.string.media_attachment_limit_error)
            return
        }

        // The URI is saved before launching so handleCameraResult can find it. Any throw from
        // creating the URI or launching the camera clears it and shows the pre-resolved message.
        runCatching {
            val uri = createCameraCaptureUri(context)
            cameraUri.value = uri.toString()
            pendingCameraState.value(uri)
            cameraLauncher.launch(uri)
        }.onFailure {
            cameraUri.value = ""
            error.value = cameraRequestFailedError
        }
    }

    // A grant does not open the camera here; it sets the pending flag, and the effect keyed on
    // that flag calls launchCamera.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                isCameraPickerPending.value = true
            } else {
                error.value = "Camera permission is required."
            }
        }
    )
    // Each pick gets a persistable read grant so access outlasts this session. A URI that cannot
    // be persisted throws; runCatching drops that throw, and the URI is still staged.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = { uris ->
            uris.forEach { uri ->
                runCatching {
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            stage(
                uris.map { uri ->
                    mediaAttachmentFromUri(context, uri, "gallery")
                }
            )
        }
    )
    // Same flow as the gallery picker, except the attachments are tagged "file".
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = { uris ->
            uris.forEach { uri ->
                runCatching {
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            stage(
                uris.map { uri -> mediaAttachmentFromUri(context, uri, "file") }
            )
        }
    )
    // Either location permission is enough: a result such as FINE=false, COARSE=true still sets
    // the pending flag.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { result ->
            if (result.values.any { it }) {
                isLocationRequestPending.value = true
            } else {
                error.value = "Location permission is required."
            }
        }
    )

    // The flag is cleared before launching so a later grant can turn it from false to true again
    // and re-run this effect.
    LaunchedEffect(isCameraPickerPending.value) {
        if (!isCameraPickerPending.value) return@LaunchedEffect
        isCameraPickerPending.value = false
        launchCamera()
    }

    // Permissions are checked again here because both the direct tap and the permission callback
    // arrive only through the flag. If neither is granted, the flag is reset and an error is
    // shown.
    LaunchedEffect(isLocationRequestPending.value) {
        if (!isLocationRequestPending.value) return@LaunchedEffect
        val hasFinePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarsePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFinePermission && !hasCoarsePermission) {
            error.value = context.getString(R.string.media_location_permission_required)
            isLocationRequestPending.value = false
            return@LaunchedEffect
        }
        // The capture runs in this effect's coroutine. A failure shows the location error, and a
        // successful fix can still be rejected by stage's limit.
        runCatching { captureCurrentLocation(context) }.fold(
            onSuccess = { location ->
                stage(listOf(location))
            },
            onFailure = {
                error.value = context.getString(R.string.media_location_failed)
            }
        )
        // The flag is reset only after the capture ends, so a second tap during a capture leaves
        // the key unchanged and does not start another one.
        isLocationRequestPending.value = false
    }

    // The defaults read the drafts at call time; onSendWithAttachments passes its own text and
    // files instead.
    fun send(
        content: String = draft.text,
        files: List<PendingMediaAttachment> = attachmentDraft.attachments
    ) {
        // Returns early while a send is in flight, or when there is nothing to send, such as "   "
        // with no files.
        if (isSending.value || (content.isBlank() && files.isEmpty())) return
        isSending.value = true
        error.value = null
        // The drafts are cleared only after the view model call returns. If it throws, the text
        // and attachments stay for a retry, and finally resets isSending on both paths.
        scope.launch {
            try {
                if (files.isEmpty()) {
                    viewModel.sendTextMessage(content)
                } else {
                    viewModel.sendAttachments(content, files)
                }
                draft.text = ""
                attachmentDraft.attachments = emptyList()
                isAttachmentMenuExpanded.value = false
                // With reverseLayout, index 0 is drawn at the bottom; the scroll is skipped when
                // the list is empty.
                if (messages.isNotEmpty()) {
                    listState.animateScrollToItem(0)
                }
            } catch (e: Exception) {
                error.value = e.message ?: "Could not queue this broadcast. Please retry."
            } finally {
                isSending.value = false
            }
        }
    }


    // Blank names fall back to "User" and "member". The top bar's back button navigates to the
    // manager route, while system back pops or clears the draft.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            MessagingTopBar(
                name = userName.ifBlank { "User" },
                role = userRole.ifBlank { "member" },
                onBackClick = { navController.navigate(Screen.ManagerScreen.route) },
                onProfileClick = { navController.navigate(Screen.AppearanceScreen.route) },
                showBackButton = true,
                showProfileAvatar = true,
                onLogoTap = { navController.navigate(Screen.MainScreen.route) },
                onSettingsClick = { navController.navigate(Screen.AppearanceScreen.route) },
                onLogoutClick = { viewModel.logout(navController) }
            )
        },
        bottomBar = {
            MessagingInputRow(
                draft = draft,
                onTextChange = ::updateDraftText,
                onSend = { send() },
                onSendWithAttachments = { text, files -> send(text, files) },
                placeholder = stringResource(R.string.chat_broadcast_placeholder),
                isSending = isSending.value,
                isAttachmentMenuExpanded = isAttachmentMenuExpanded.value,
                onAttachmentMenuChange = {
                    isAttachmentMenuExpanded.value = it
                    if (!it) {
                        // Closing the menu also clears any error it produced.
                        error.value = null
                    }
                },
                onPickMedia = { galleryLauncher.launch(arrayOf("image/*", "video/*")) },
                onTakePhoto = {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // With the permission already held, the camera starts directly and skips
                        // the pending flag.
                        cameraRequestFailedError.let { launchCamera() }
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                onShareLocation = {
                    val hasPermission = listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ).any {
                        ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                    }
                    if (hasPermission) {
                        // With the permission already held, setting the flag lets the location
                        // effect capture right away.
                        isLocationRequestPending.value = true
                    } else {
                        locationPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                },
                onShareContact = {
                    isContactPickerOpen.value = true
                },
                onPickFile = {
                    isFilePickerOpen.value = true
                },
                onCreatePoll = { isPollDialogOpen.value = true },
                onPickEmoji = { isEmojiPickerOpen.value = true },
                surfaceColor = MaterialTheme.colorScheme.surface,
                error = error.value
            )
        }
    ) { padding ->
        LazyColumn(
            state = listState,
            reverseLayout = true,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Keying rows by messageId ties each row's state to its message when new items arrive
            // at index 0. LazyColumn throws on duplicate keys, so messageId must be unique within
            // the list.
            items(items = messages, key = { it.messageId }) { message ->

                MessageItem(
                    message = message,
                    currentUserId = viewModel.getCurrentUserId(),
                    onRetryClick = { messageToRetry ->
                        viewModel.retryFailedMessage(messageToRetry)
                    },
                    onEdit = { messageToEdit, content ->
                        viewModel.editMessage(messageToEdit, content)
                    },
                    onDelete = { messageToDelete ->
                        viewModel.deleteMessage(messageToDelete)
                    },
                    onPollVote = { messageToVote, optionId ->
                        viewModel.votePoll(messageToVote, optionId)
                    }
                )
            }
        }
    }
}
