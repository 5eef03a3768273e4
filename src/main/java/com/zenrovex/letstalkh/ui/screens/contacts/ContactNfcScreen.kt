/*
 * Lets two phones exchange contact invitations over NFC, with QR codes as a fallback. The screen
 * tracks whether NFC is on, using an adapter-state broadcast and a check on each resume, and which
 * mode the user picked. A resume effect keyed on both values starts one of two sessions. In
 * receive mode it turns on reader mode and passes the invitation it reads to onInvitationReceived.
 * In share mode it makes ContactNfcService the preferred card-emulation service and serves an
 * invitation built from the stored PIN and identity key. A session ends on success, on a startup
 * failure, after 60 seconds or on pause, and its cleanup lambda undoes what was started.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.provider.Settings

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.zenrovex.letstalkh.data.nfc.ContactNfcException
import com.zenrovex.letstalkh.data.nfc.ContactNfcProtocol
import com.zenrovex.letstalkh.data.nfc.ContactNfcService
import com.zenrovex.letstalkh.data.nfc.contactNfcSharing
import com.zenrovex.letstalkh.data.nfc.readNfcContact
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.screens.settings.SettingsPage
import com.zenrovex.letstalkh.ui.screens.settings.SettingsScroll
import com.zenrovex.letstalkh.ui.theme.AppColors

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun ContactNfcScreen(
    onBack: () -> Unit,
    onInvitationReceived: (String) -> Unit,
    onScanQr: () -> Unit,
    onShowQr: () -> Unit,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // This is null when the device has no NFC manager or adapter, and every NFC path below checks
    // for that.
    val adapter = remember(context) {
        context.getSystemService(NfcManager::class.java)?.defaultAdapter
    }
    // Without host card emulation this phone can only receive, so the share button is replaced by
    // a QR hint.
    val hostCardEmulation = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    }
    val prefs = remember(context) { SecurePreferences(context.applicationContext) }
    // This is only the initial value; the receiver and the resume effect below keep it current.
    var nfcEnabled by remember(adapter) { mutableStateOf(adapter?.isEnabled == true) }
    var mode by remember { mutableStateOf<NfcContactMode?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // This lets the long-lived reader callback call the latest onInvitationReceived without
    // restarting the effect when the caller passes a new lambda.
    val currentOnInvitation by rememberUpdatedState(onInvitationReceived)

    if (adapter != null) {
        DisposableEffect(context, adapter) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    nfcEnabled = adapter.isEnabled
                }
            }
            // This updates nfcEnabled whenever the adapter turns on or off while the screen is
            // composed, which re-keys the mode effect below.
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED,
            )
            onDispose {
                context.unregisterReceiver(receiver)
            }
        }
    }

    // The state is also re-read on every resume, such as after returning from the NFC settings
    // screen opened below.
    LifecycleResumeEffect(adapter) {
        nfcEnabled = adapter?.isEnabled == true
        onPauseOrDispose { }
    }

    // The mode is copied so this run and its dispose block compare against the mode the run was
    // started for, not the live value.
    val selectedMode = mode
    // Picking a mode, cancelling or NFC turning off re-keys this effect. That disposes the
    // previous session, and a new one starts only if every condition below holds. Pausing the
    // screen also stops the session.
    LifecycleResumeEffect(selectedMode, nfcEnabled) {
        // Each run gets a fresh scope; cancelling it on dispose stops the timeout and any pending
        // read or completion wait. SupervisorJob keeps one failed child from cancelling the
        // others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        var cleanup: (() -> Unit)? = null

        // Clearing mode re-keys the effect, so the dispose block then runs cleanup for the session
        // that just ended.
        fun finish(message: String) {
            mode = null
            notice = message
        }

        val activeAdapter = adapter
        // If any condition fails nothing is started, and the UI below explains which one is
        // missing.
        if (selectedMode != null && nfcEnabled && activity != null && activeAdapter != null) {
            try {
                when (selectedMode) {
                    NfcContactMode.RECEIVE -> {
                        cleanup = startContactReader(
                            activity = activity,
                            adapter = activeAdapter,
                            scope = scope,
                            myPin = prefs.pin,
                            onRead = {
                                mode = null
                                currentOnInvitation(it)
                            },
                            onError = { message -> notice = message },
                        )
                        // This timer runs alongside the reader. If onRead clears mode first, the
                        // scope is cancelled on dispose and the timer never fires.
                        scope.launch {
                            delay(60_000L)
                            finish("No contact received. Try again when the other phone is ready.")
                        }
                    }
                    NfcContactMode.SHARE -> {
                        // A missing PIN or key is passed as an empty string. Any exception from
                        // invitation is replaced by a ContactNfcException with a user-facing
                        // message.
                        val invitation = runCatching {
                            ContactNfcProtocol.invitation(
                                prefs.pin.orEmpty(),
                                prefs.identityPublicKeyHex.orEmpty(),
                            )
                        }.getOrNull() ?: throw ContactNfcException(
                            "Your contact identity is not ready. Unlock LetsTalkh and try again.",
                        )
                        // Setting ContactNfcService as preferred for this activity routes reader
                        // requests to it while the activity is in front. setPreferredService
                        // returns false when that cannot be done.
                        val cardEmulation = CardEmulation.getInstance(activeAdapter)
                        val preferredServiceSet = cardEmulation.setPreferredService(
                            activity,
                            ComponentName(activity, ContactNfcService::class.java),
                        )
                        if (!preferredServiceSet) {
                            throw ContactNfcException(
                                "Could not start NFC sharing. Try again or show your QR code.",
                            )
                        }
                        // The session starts only after the preference is set. Cleanup stops the
                        // session and then releases the preference.
                        val session = contactNfcSharing.start(invitation)
                        cleanup = {
                            contactNfcSharing.stop(session)
                            cardEmulation.unsetPreferredService(activity)
                        }
                        scope.launch {
                            // withTimeoutOrNull yields null after 60 seconds, and == true turns
                            // that into false. Completion at 20 seconds gives true and "Contact
                            // shared"; no completion gives null and "Sharing expired".
                            val completed = withTimeoutOrNull(60_000L) {
                                session.completed.first { done -> done }
                            } == true
                            finish(
                                if (completed) {
                                    "Contact shared. The other person can now review it."
                                } else {
                                    "Sharing expired. Start again when the other phone is ready."
                                },
                            )
                        }
                    }
                }
            } catch (failure: Exception) {
                // Any exception while starting ends the attempt. Only ContactNfcException messages
                // are shown, and other failures get a generic hint.
                finish(
                    if (failure is ContactNfcException) {
                        failure.message.orEmpty()
                    } else {
                        "Could not start NFC. Check that it is on, or use a QR code."
                    },
                )
            }
        }
        // This runs on pause or when a key changes. Cleanup is wrapped in runCatching so a failing
        // stop still lets mode be cleared.
        onPauseOrDispose {
            scope.cancel()
            runCatching { cleanup?.invoke() }
            // Cancel has already set mode to null, so nothing changes there. On pause, mode still
            // equals selectedMode and is cleared, so returning shows the choice buttons instead of
            // silently restarting.
            if (selectedMode != null && mode == selectedMode) {
                mode = null
            }
        }
    }

    SettingsPage("NFC contacts", onBack) {
        SettingsScroll {
            Icon(Icons.Default.Nfc, contentDescription = null, modifier = Modifier.size(36.dp), tint = AppColors.accent)
            Text(
                "Connect by tapping phones",
                color = AppColors.text,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "Keep both phones unlocked with LetsTalkh open. One person shares and the other adds. Hold the backs of the phones together until the contact opens.",
                color = AppColors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Reader mode and the preferred service both need an activity, so a missing activity
            // is treated like missing NFC.
            if (adapter == null || activity == null) {
                Text("NFC is unavailable on this device. Use a QR code to connect.", color = AppColors.muted)
            } else if (!nfcEnabled) {
                Text("Turn on NFC on both phones.", color = AppColors.muted)
                // The NFC settings screen is tried first, then wireless settings, and a notice is
                // shown only if neither activity starts.
                Button(
                    onClick = {
                        val opened = runCatching {
                            context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                        }.isSuccess || runCatching {
                            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                        }.isSuccess
                        if (!opened) notice = "Open Android Settings to turn on NFC."
                    },
                ) { Text("Open NFC settings") }
            } else if (mode != null) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = AppColors.soft,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            if (mode == NfcContactMode.SHARE) "Ready to share" else "Ready to add",
                            color = AppColors.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            if (mode == NfcContactMode.SHARE) "Ask the other person to choose Add nearby contact." else "Ask the other person to choose Share my contact.",
                            color = AppColors.muted,
                        )
                    }
                }
                // Clearing mode disposes the active effect, which turns off reader mode or stops
                // sharing.
                OutlinedButton(
                    onClick = {
                        mode = null
                        notice = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancel") }
            } else {
                Button(
                    onClick = {
                        notice = null
                        mode = NfcContactMode.RECEIVE
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Add nearby contact") }
                if (hostCardEmulation) {
                    OutlinedButton(
                        onClick = {
                            notice = null
                            mode = NfcContactMode.SHARE
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Share my contact") }
                } else {
                    Text(
                        "This phone can receive an NFC contact. Show your QR code to share yours.",
                        color = AppColors.muted,
                    )
                }
            }
            notice?.let {
                // The polite live region makes screen readers announce results without moving
                // focus.
                Text(
                    it,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = AppColors.muted,
                )
            }
            TextButton(onClick = onScanQr) { Text("Use a QR code instead") }
            TextButton(onClick = onShowQr) { Text("Show my QR code") }
        }
    }
}

/**
 * Turns on reader mode for NFC-A tags with the NDEF check skipped, and returns a lambda that turns
 * it off again. A busy flag lets only one tag be handled at a time. After a successful read the
 * flag stays set for the life of this reader. The read runs on the IO dispatcher, and results and
 * errors are delivered on the scope's dispatcher.
 */
private fun startContactReader(
    activity: Activity,
    adapter: NfcAdapter,
    scope: CoroutineScope,
    myPin: String?,
    onRead: (String) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    // The tag callback may run off the main thread, so the busy flag is atomic and compareAndSet
    // admits only the first tag while the flag is clear.
    val reading = AtomicBoolean(false)
    adapter.enableReaderMode(
        activity,
        { tag ->
            if (reading.compareAndSet(false, true)) {
                scope.launch {
                    // Once an invitation was read, the reader stays busy so a second tag is ignored.
                    var handedOff = false
                    try {
                        // The read, which uses myPin, runs on the IO dispatcher instead of the
                        // main thread.
                        val invitation = withContext(Dispatchers.IO) {
                            readNfcContact(tag, myPin)
                        }
                        handedOff = true
                        onRead(invitation)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        onError(
                            if (failure is ContactNfcException) {
                                failure.message.orEmpty()
                            } else {
                                "Could not read the NFC contact. Hold the phones together and try again."
                            },
                        )
                    } finally {
                        // The flag is reset only on failure or cancellation, so another tap can
                        // retry.
                        if (!handedOff) reading.set(false)
                    }
                }
            }
        },
        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        null,
    )
    return { adapter.disableReaderMode(activity) }
}
