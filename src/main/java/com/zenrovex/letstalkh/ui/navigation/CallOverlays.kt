/*
 * Gates calls behind the microphone and camera permissions and draws the call UI that lies over
 * the navigation graph. CallAccess keeps one pending action: withPermissions runs it at once when
 * RECORD_AUDIO (and CAMERA for video) are already granted; otherwise it stores the action and
 * launches the system request, whose answer comes back through onResult. rememberCallAccess owns
 * that launcher and the refusal dialog, and it has to run before any withPermissions call.
 * CallOverlays reads the current 1:1 call, the group session and the call UI's open, minimised and
 * picture-in-picture flags, then picks a panel or a full screen for each call. It opens its
 * conference, screen-share and add-people dialogs by setting a call id into state and closes them
 * by setting that state back to null.
 */
package com.zenrovex.letstalkh.ui.navigation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.ScreenShareService
import com.zenrovex.letstalkh.call.canShowVideoPip
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.ui.screens.call.CallScreen
import com.zenrovex.letstalkh.ui.screens.call.GroupCallOverlay
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel
import com.zenrovex.letstalkh.ui.screens.call.OngoingCallPanel
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel

/**
 * Asks for the microphone (and the camera for video) before a call starts or is answered; a
 * refusal shows the "Allow call access" dialog, which leads to the app's settings.
 */
internal class CallAccess(private val context: Context) {
    /**
     * Set by onResult on a refusal and cleared by every button of the dialog and by its dismissal.
     * Because it is Compose state, setting it recomposes rememberCallAccess, which then shows or
     * hides the dialog.
     */
    var refused by mutableStateOf(false)
    /**
     * Only one action waits at a time. A second withPermissions call made before the first result
     * arrives replaces the first action, so the first one never runs.
     */
    private var pending: (() -> Unit)? = null
    /**
     * rememberCallAccess assigns this before anything can call withPermissions. Reading a lateinit
     * property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var launcher: ActivityResultLauncher<Array<String>>

    fun withPermissions(video: Boolean, action: () -> Unit) {
        // Audio is always requested. For example, video = true asks for [RECORD_AUDIO, CAMERA].
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        // When everything is already granted, the action runs synchronously and no system dialog
        // appears.
        if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            action()
            return
        }
        // The action is stored before the launch because the answer arrives later through
        // onResult, not from this call.
        pending = action
        launcher.launch(needed.toTypedArray())
    }

    fun onResult(grants: Map<String, Boolean>) {
        // pending is taken and cleared before anything else, so a stored action runs at most once.
        val action = pending
        pending = null
        // An empty map counts as a refusal, and so does a single false. For example, a video call
        // with the microphone granted but the camera denied sets refused and drops the action.
        if (grants.isNotEmpty() && grants.values.all { it }) action?.invoke() else refused = true
    }
}

@Composable
internal fun rememberCallAccess(): CallAccess {
    val context = LocalContext.current
    // remember keeps the same CallAccess, and the Context captured with it, across recompositions.
    val access = remember { CallAccess(context) }
    // rememberLauncherForActivityResult returns its remembered launcher, so assigning it again on
    // each recomposition leaves the same launcher in place.
    access.launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), access::onResult)
    if (access.refused) {
        // The app details screen, opened through a "package:" URI, lets the user grant permissions
        // that the system dialog will no longer ask for.
        AlertDialog(
            onDismissRequest = { access.refused = false },
            title = allowCallAccessText,
            text = { Text("Calls need the microphone, and video calls the camera. Allow them in the app's settings.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        access.refused = false
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    },
                    content = openAppSettingsButton,
                )
            },
            dismissButton = { TextButton(onClick = { access.refused = false }, content = callAccessCancelButton) },
        )
    }
    return access
}

/**
 * The calls over the app's screens: the 1:1 call screen, or its small panel while minimised or in
 * picture-in-picture, the group call overlay with its "add people" picker, and the call's dialogs
 * (start a conference, show the app in a screen share).
 */
@Composable
internal fun CallOverlays(calls: GlobalCallViewModel, groupCalls: GroupCallViewModel, access: CallAccess) {
    val context = LocalContext.current
    val manager = calls.callManager
    // Each flow is collected with collectAsStateWithLifecycle, so updates pause while the
    // lifecycle owner is below STARTED.
    val call by manager.currentCall.collectAsStateWithLifecycle()
    val open by calls.callUi.open.collectAsStateWithLifecycle()
    val minimized by calls.callUi.minimizedCallId.collectAsStateWithLifecycle()
    val inPip by calls.callUi.inPictureInPicture.collectAsStateWithLifecycle()
    val session by groupCalls.manager.session.collectAsStateWithLifecycle()
    // A non-null value opens that dialog for the call id it holds. Setting it back to null closes
    // the dialog.
    var conferenceFor by remember { mutableStateOf<String?>(null) }
    var shareChoiceFor by remember { mutableStateOf<String?>(null) }
    var addPeopleFor by remember { mutableStateOf<String?>(null) }
    // Remembers whether the user chose to include this app in the screen share. begin sets it
    // before the consent prompt, and the projection callback reads it when the result comes back.
    var includeApp by remember { mutableStateOf(false) }

    // A ringing call opens the call screen unless the user minimised it.
    LaunchedEffect(call?.callId, call?.state) {
        // Only an INCOMING_RINGING call continues past this line. Any other state, or no call at
        // all, ends the effect.
        val ringing = call?.takeIf { it.state == CallState.INCOMING_RINGING } ?: return@LaunchedEffect
        // Restoring is skipped when the user minimised this very call id or when the UI is already
        // open. callUi.open.value reads the latest value rather than the collected snapshot.
        if (minimized != ringing.callId && !calls.callUi.open.value) calls.callUi.restore()
    }

    // The result of the system's capture consent. shareChoiceFor still holds the call id set when
    // the user chose, and it is cleared in both branches.
    val projection = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callId = shareChoiceFor
        shareChoiceFor = null
        val data = result.data
        // A share starts only when consent was given, the data intent is present and a call id is
        // known. Otherwise the ScreenShareService that begin started is stopped again.
        if (result.resultCode == Activity.RESULT_OK && data != null && callId != null) {
            (context as? MainActivity)?.updateProjectionRoute(includeApp)
            manager.startScreenShare(data, callId, includeApp)
        } else {
            ScreenShareService.stop(context)
        }
    }

    // Copying the delegated state into a local val lets the null and state checks smart-cast.
    val current = call
    if (current != null && current.state != CallState.IDLE) {
        // The small panel takes priority: it shows when this call is minimised, and also whenever
        // the app is in picture-in-picture, whatever open says.
        if (minimized == current.callId || inPip) {
            val remote by manager.webRtcEngine.remoteVideoUpdates.collectAsStateWithLifecycle()
            val video = current.canShowVideoPip()
            OngoingCallPanel(
                callId = current.callId,
                name = current.peerName,
                status = when {
                    // The checks run in order: ringing first, then any other state that is not
                    // connected. For example, an outgoing call still dialling shows "Calling…".
                    // "On hold" applies only to a connected call.
                    current.state == CallState.INCOMING_RINGING -> "Incoming call"
                    current.state != CallState.CONNECTED -> "Calling…"
                    current.isOnHold -> "On hold"
                    else -> "Ongoing call"
                },
                track = if (current.isRemoteVideoEnabled || current.isRemoteScreenSharing) remote else manager.webRtcEngine.getOutgoingVideoTrack(),
                egl = manager.webRtcEngine.getEglBaseContext(),
                video = video,
                inPip = inPip,
                muted = current.isMuted,
                onMute = manager::toggleMute,
                onExpand = { calls.callUi.restore() },
                onEnd = { manager.endCall() },
            )
        } else if (open) {
            // The full screen shows only when the call is neither minimised nor in
            // picture-in-picture and callUi.open is true. Otherwise nothing is drawn for this
            // call.
            CallScreen(
                viewModel = calls,
                call = current,
                onMinimize = { calls.callUi.minimize(current.callId) },
                onAnswer = { audioOnly ->
                    access.withPermissions(current.mediaType == CallMediaType.AUDIO_VIDEO && !audioOnly) {
                        // Answering goes through the permission gate. The camera is requested only
                        // for an AUDIO_VIDEO call answered with video, and acceptCall runs only
                        // after the grants arrive.
                        manager.acceptCall(audioOnly)
                    }
                },
                withCamera = { access.withPermissions(true, it) },
                onAddUser = { conferenceFor = current.callId },
                onShareScreen = { shareChoiceFor = current.callId },
            )
        }
    }

    val group = session
    if (group != null) {
        if (minimized == group.id || inPip) {
            // The group panel never shows video. Its status counts the participants plus one, for
            // example 3 participants shows "4 in call".
            OngoingCallPanel(
                callId = group.id,
                name = group.name,
                status = "${group.participants.size + 1} in call",
                track = null,
                egl = null,
                video = false,
                inPip = inPip,
                muted = group.muted,
                onMute = groupCalls.manager::mute,
                onExpand = { calls.callUi.restore() },
                onEnd = { groupCalls.manager.leave() },
            )
        } else {
            // The overlay shows whenever a session exists and is neither minimised nor in
            // picture-in-picture. It does not depend on callUi.open.
            GroupCallOverlay(
                manager = groupCalls.manager,
                onMinimize = { calls.callUi.minimize(group.id) },
                onAddPeople = { addPeopleFor = group.id },
            )
        }
    }

    conferenceFor?.let { callId ->
        val contactsModel: CallsViewModel = hiltViewModel()
        val contacts by contactsModel.callContacts.collectAsStateWithLifecycle(initialValue = emptyList())
        // Leaves out the 1:1 call's peer, whether the peer id matches a contact's pin or its
        // userId.
        val guests = contacts.filter { it.pin != current?.peerId && it.userId != current?.peerId }
        // Keyed on callId, so opening the dialog for another call starts with no guest chosen.
        var guest by remember(callId) { mutableStateOf<ContactEntity?>(null) }
        // Confirm stays disabled until a guest is chosen, and it closes the dialog before starting
        // the conference.
        AlertDialog(
            onDismissRequest = { conferenceFor = null },
            title = startConferenceText,
            text = { ContactChoice(guests, guest) { guest = it } },
            confirmButton = {
                TextButton(
                    onClick = {
                        conferenceFor = null
                        guest?.let { groupCalls.manager.startConference(callId, it) }
                    },
                    enabled = guest != null,
                    content = startConferenceButton,
                )
            },
            dismissButton = { TextButton(onClick = { conferenceFor = null }, content = cancelButton) },
        )
    }

    val shareCall = shareChoiceFor
    // The dialog shows only while the call it was opened for is still the current call.
    if (shareCall != null && current?.callId == shareCall) {
        // begin saves includeApp for the projection callback and starts ScreenShareService before
        // asking for consent. If there is no MediaProjectionManager or the service does not start,
        // the choice is dropped without a prompt.
        fun begin(withApp: Boolean) {
            includeApp = withApp
            val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
            if (projectionManager == null || !ScreenShareService.start(context, current.peerName)) {
                shareChoiceFor = null
                return
            }
            // The consent result comes back through the projection callback above.
            projection.launch(projectionManager.createScreenCaptureIntent())
        }
        // Both buttons start a share: confirm includes the app and dismiss keeps it hidden. Only
        // dismissing the dialog cancels.
        AlertDialog(
            onDismissRequest = { shareChoiceFor = null },
            title = shareChoiceTitle,
            text = shareChoiceText,
            confirmButton = { TextButton(onClick = { begin(true) }, content = includeLetsTalkhButton) },
            dismissButton = { TextButton(onClick = { begin(false) }, content = keepHiddenButton) },
        )
    }

    addPeopleFor?.let { callId ->
        var invitable by remember(callId) { mutableStateOf<List<ContactEntity>>(emptyList()) }
        // Loads once per call id. Until the load returns, invitable is empty and the dialog shows
        // the "no other contacts" text.
        LaunchedEffect(callId) { invitable = groupCalls.manager.invitableContacts(callId) }
        AlertDialog(
            onDismissRequest = { addPeopleFor = null },
            title = { Text("Add people") },
            text = {
                if (invitable.isEmpty()) {
                    Text("No other contacts can join this call.")
                } else {
                    // The list grows up to 320dp and scrolls beyond that.
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                        invitable.forEach { contact ->
                            Text(
                                contact.displayName.ifBlank { contact.pin },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The dialog closes before the invite is sent, so each
                                        // opening invites at most one contact.
                                        addPeopleFor = null
                                        groupCalls.manager.inviteContact(callId, contact)
                                    }
                                    .padding(vertical = 12.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { addPeopleFor = null }, content = cancelButton) },
        )
    }
}

/**
 * A single-choice list: tapping the row or its radio button calls onChoose. Selection compares
 * pins, so the chosen entity matches its row even when it is a different instance.
 */
@Composable
private fun ContactChoice(contacts: List<ContactEntity>, chosen: ContactEntity?, onChoose: (ContactEntity) -> Unit) {
    // With no contacts only a hint shows, so the guest stays null and the conference confirm
    // button stays disabled.
    if (contacts.isEmpty()) {
        Text("Add another contact to start a conference.")
        return
    }
    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
        contacts.forEach { contact ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onChoose(contact) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = chosen?.pin == contact.pin, onClick = { onChoose(contact) })
                // A blank display name falls back to the pin.
                Text(contact.displayName.ifBlank { contact.pin })
            }
        }
    }
}
