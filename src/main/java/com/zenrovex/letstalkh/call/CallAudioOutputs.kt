/*
 * Tracks which call audio outputs exist and which one is in use, and steers the route, using the
 * communication-device API on API 31+ and the speakerphone and Bluetooth SCO flags below it. start
 * registers device and route listeners, then refresh picks a target and hands it to route, which
 * records requestedId and arms a 5-second timeout. publish works out the current output, writes it
 * to the StateFlow and calls speakerChanged. The active flag is set by start and cleared by stop,
 * and every entry point and callback does nothing while it is false.
 */
package com.zenrovex.letstalkh.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * speakerChanged gets, after each publish, whether the selected output is a speaker; onUnavailable
 * is called when a chosen output is missing, cannot be routed, or a manual route times out.
 */
internal class CallAudioOutputs(
    private val context: Context,
    private val speakerChanged: (Boolean) -> Unit,
    private val onUnavailable: () -> Unit,
) {
    /**
     * Throws at construction if the service is missing.
     */
    private val audio = context.getSystemService(AudioManager::class.java)!!
    /**
     * Device callbacks and the route timeout run on the main looper, matching the main-executor
     * listener on API 31+.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(CallAudioOutputState())
    val state: StateFlow<CallAudioOutputState> = _state.asStateFlow()

    private var active = false
    private var video = false
    /**
     * Output picked by select, or kept by useVideoDefault; refresh ranks it above everything and
     * drops it when it disappears.
     */
    private var preferredId: Int? = null
    /**
     * Id last handed to route and not yet confirmed as current; publish clears it once the route
     * matches or the output is gone.
     */
    private var requestedId: Int? = null
    private var deviceListenerRegistered = false
    private var legacyReceiverRegistered = false
    private var modernCleanup: (() -> Unit)? = null
    /**
     * Written only by the SCO receiver below API 31 and reset by stopLegacySco.
     */
    private var legacyScoConnected = false

    /**
     * Runs 5 s after a successful route. Example: in a video call the user selects Bluetooth id 7,
     * but after 5 s the earpiece is still current, so routing is undone, the preference is
     * dropped, refresh picks the fallback, and onUnavailable fires.
     */
    private val routeTimeout = Runnable {
        val id = requestedId ?: return@Runnable
        if (!active) return@Runnable
        // A late route still counts; publish then clears requestedId.
        if (currentOutputId(outputs()) == id) {
            publish()
            return@Runnable
        }
        if (Build.VERSION.SDK_INT >= 31) {
            audio.clearCommunicationDevice()
        } else {
            stopLegacySco()
        }
        requestedId = null
        val manual = preferredId == id
        if (manual) preferredId = null
        // A failed manual speaker pick in a video call is not re-routed by refresh, because
        // refresh would pick the speaker again.
        if (manual && video) {
            if (outputs().any { it.id == id && it.kind == CallAudioOutputKind.SPEAKER }) {
                publish()
            } else {
                refresh()
            }
        } else {
            publish()
        }
        if (manual) onUnavailable()
    }

    /**
     * Any device added or removed re-runs the full selection.
     */
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    private val sco = object : BroadcastReceiver() {
        // A null intent or a missing extra reads as -1, which counts as disconnected.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!active) return
            legacyScoConnected = intent
                ?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                ?.let { it == AudioManager.SCO_AUDIO_STATE_CONNECTED } == true
            // route cannot enable SCO audio before the link is up, so it is turned on here once
            // the connection for a pending Bluetooth request arrives.
            if (legacyScoConnected && requestedId == LEGACY_BLUETOOTH) {
                @Suppress("DEPRECATION")
                audio.isBluetoothScoOn = true
            }
            publish()
        }
    }

    /**
     * A second call while active is ignored. Registration failures are absorbed, and the flags
     * record only what succeeded so stop undoes only that.
     */
    fun start(isVideo: Boolean) {
        if (active) return
        active = true
        video = isVideo
        runCatching {
            audio.registerAudioDeviceCallback(devices, handler)
            deviceListenerRegistered = true
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                listenModern()
            } else {
                ContextCompat.registerReceiver(
                    context,
                    sco,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                legacyReceiverRegistered = true
            }
        }.onFailure {
            Log.w("CallAudioOutputs", "Could not observe audio route changes", it)
        }
        refresh()
    }

    /**
     * Switching an audio call to video: if the selected output is wired or Bluetooth and nothing
     * is preferred, it becomes preferred so refresh keeps it ahead of the video speaker fallback.
     */
    fun useVideoDefault() {
        if (!active || video) return
        if (preferredId == null) {
            preferredId = _state.value.available.firstOrNull {
                it.id == _state.value.selectedId &&
                    (it.kind == CallAudioOutputKind.WIRED || it.kind == CallAudioOutputKind.BLUETOOTH)
            }?.id
        }
        video = true
        refresh()
    }

    /**
     * The id must be among the current outputs. On a failed route the old preference stays;
     * publish shows any pending request either way.
     */
    fun select(id: Int) {
        if (!active) return
        val output = outputs().firstOrNull { it.id == id }
        if (output == null) {
            onUnavailable()
            return
        }
        if (route(output)) preferredId = id else onUnavailable()
        publish()
    }

    /**
     * Cancels the timeout before unregistering so no callback runs against the cleared state, then
     * releases the route and resets the state to empty.
     */
    fun stop() {
        if (!active) return
        active = false
        handler.removeCallbacks(routeTimeout)
        if (deviceListenerRegistered) {
            runCatching { audio.unregisterAudioDeviceCallback(devices) }
            deviceListenerRegistered = false
        }
        runCatching { modernCleanup?.invoke() }
        modernCleanup = null
        if (legacyReceiverRegistered) {
            context.unregisterReceiver(sco)
            legacyReceiverRegistered = false
        }
        if (Build.VERSION.SDK_INT >= 31) {
            CallAudioRouting.clear(context)
        } else {
            stopLegacySco()
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = false
        }
        preferredId = null
        requestedId = null
        _state.value = CallAudioOutputState()
    }

    /**
     * The removal closure captures this listener instance so stop removes the same one.
     */
    private fun listenModern() {
        val listener = AudioManager.OnCommunicationDeviceChangedListener {
            if (active) publish()
        }
        audio.addOnCommunicationDeviceChangedListener(
            ContextCompat.getMainExecutor(context),
            listener,
        )
        modernCleanup = { audio.removeOnCommunicationDeviceChangedListener(listener) }
    }

    /**
     * Stale preferred and requested ids are dropped first. The target order is: preferred, then
     * the current wired or Bluetooth output, then any wired output, then the speaker only in video
     * calls. Example: a video call with earpiece and speaker, no preference and the earpiece
     * current routes to the speaker.
     */
    private fun refresh() {
        if (!active) return
        val available = outputs()
        if (preferredId != null && available.none { it.id == preferredId }) preferredId = null
        if (requestedId != null && available.none { it.id == requestedId }) {
            if (Build.VERSION.SDK_INT < 31) stopLegacySco()
            requestedId = null
        }
        val current = currentOutputId(available)
        val currentExternal = available.firstOrNull {
            it.id == current &&
                (it.kind == CallAudioOutputKind.WIRED || it.kind == CallAudioOutputKind.BLUETOOTH)
        }
        val headset = available.firstOrNull { it.kind == CallAudioOutputKind.WIRED }
        val favorite = available.firstOrNull { it.id == preferredId }
        val target = favorite ?: currentExternal ?: headset ?: if (video) {
            available.firstOrNull { it.kind == CallAudioOutputKind.SPEAKER }
        } else {
            null
        }

        // Skipping a target that is already current or pending keeps repeated device callbacks
        // from restarting the timeout.
        if (target != null && target.id != current && target.id != requestedId) {
            route(target)
            publish()
        } else {
            // Below API 31, with no target and nothing pending, a speakerphone left on is switched
            // off when an earpiece or wired output exists.
            if (target == null && requestedId == null &&
                Build.VERSION.SDK_INT < 31 && audio.isSpeakerphoneOn &&
                available.any { it.kind == CallAudioOutputKind.EARPIECE || it.kind == CallAudioOutputKind.WIRED }
            ) {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
            publish()
        }
    }

    /**
     * Returns whether the request was issued. On API 31+ the id must still be listed and
     * setCommunicationDevice must accept it. Below that, any call that doesn't throw counts as
     * success. Exceptions are logged and give false.
     */
    private fun route(output: CallAudioOutput): Boolean =
        runCatching {
            val routed = if (Build.VERSION.SDK_INT >= 31) {
                audio.availableCommunicationDevices
                    .firstOrNull { it.id == output.id }
                    ?.let(audio::setCommunicationDevice) == true
            } else {
                if (output.kind == CallAudioOutputKind.BLUETOOTH) {
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                    // SCO is started only once, not again while already connected or already
                    // requested.
                    if (!legacyScoConnected && requestedId != LEGACY_BLUETOOTH) {
                        @Suppress("DEPRECATION")
                        audio.startBluetoothSco()
                    }
                    if (legacyScoConnected) @Suppress("DEPRECATION") audio.isBluetoothScoOn = true
                } else {
                    stopLegacySco()
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = output.kind == CallAudioOutputKind.SPEAKER
                }
                true
            }
            if (routed) {
                requestedId = output.id
                handler.removeCallbacks(routeTimeout)
                handler.postDelayed(routeTimeout, 5_000)
            }
            routed
        }.onFailure {
            Log.w("CallAudioOutputs", "Communication device could not be selected", it)
        }.getOrDefault(false)

    /**
     * Touches SCO only if it was requested or connected, but always clears the connected flag.
     */
    private fun stopLegacySco() {
        if (requestedId == LEGACY_BLUETOOTH || legacyScoConnected) {
            @Suppress("DEPRECATION")
            audio.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audio.stopBluetoothSco()
        }
        legacyScoConnected = false
    }

    /**
     * pending stays set only while it differs from current and is still listed. Example: requested
     * 7 and current now 7 gives null, so the timeout is cancelled and the request is done.
     */
    private fun publish() {
        val available = outputs()
        val current = currentOutputId(available)
        val pending = requestedId?.takeIf {
            it != current && available.any { output -> output.id == it }
        }
        if (pending == null) {
            handler.removeCallbacks(routeTimeout)
            requestedId = null
        }
        _state.value = CallAudioOutputState(
            available = available,
            selectedId = current,
            connectingId = pending,
        )
        speakerChanged(available.any { it.id == current && it.kind == CallAudioOutputKind.SPEAKER })
    }

    /**
     * Below API 31 the current output is inferred from flags: SCO connected and on gives
     * Bluetooth, speakerphone on gives speaker, otherwise the first wired or earpiece output,
     * falling back to the speaker when neither exists. On API 31+ it is null when no communication
     * device is set.
     */
    private fun currentOutputId(available: List<CallAudioOutput>): Int? =
        if (Build.VERSION.SDK_INT >= 31) {
            audio.communicationDevice?.id
        } else {
            if (legacyScoConnected && audio.isBluetoothScoOn) {
                LEGACY_BLUETOOTH
            } else if (audio.isSpeakerphoneOn) {
                LEGACY_SPEAKER
            } else {
                available.firstOrNull {
                    it.kind == CallAudioOutputKind.WIRED || it.kind == CallAudioOutputKind.EARPIECE
                }?.id ?: LEGACY_SPEAKER
            }
        }

    private fun outputs(): List<CallAudioOutput> {
        if (Build.VERSION.SDK_INT >= 31) {
            // Sorting by ordinal orders the list by the kind enum's declaration order. Blank
            // product names fall back to fixed labels.
            return audio.availableCommunicationDevices.map { device ->
                val kind = device.outputKind()
                val label = when (kind) {
                    CallAudioOutputKind.EARPIECE -> "Earpiece"
                    CallAudioOutputKind.SPEAKER -> "Speaker"
                    CallAudioOutputKind.BLUETOOTH -> device.productName.toString().ifBlank { "Bluetooth" }
                    CallAudioOutputKind.WIRED -> device.productName.toString().ifBlank { "Wired headset" }
                    CallAudioOutputKind.OTHER -> device.productName.toString().ifBlank { "Other audio output" }
                }
                CallAudioOutput(device.id, label, kind)
            }.sortedBy { it.kind.ordinal }
        }

        // Below API 31 at most one of wired or earpiece is listed, with wired winning. The speaker
        // is always listed, and Bluetooth only when SCO is usable off call and an SCO device is
        // present.
        val physical = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return buildList {
            val wired = physical.firstOrNull { it.outputKind() == CallAudioOutputKind.WIRED }
            if (wired != null) add(CallAudioOutput(wired.id, "Wired headset", CallAudioOutputKind.WIRED))
            else if (physical.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
                add(CallAudioOutput(LEGACY_EARPIECE, "Earpiece", CallAudioOutputKind.EARPIECE))
            }
            add(CallAudioOutput(LEGACY_SPEAKER, "Speaker", CallAudioOutputKind.SPEAKER))
            if (@Suppress("DEPRECATION") audio.isBluetoothScoAvailableOffCall) {
                physical.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }?.let {
                    add(
                        CallAudioOutput(
                            LEGACY_BLUETOOTH,
                            it.productName.toString().ifBlank { "Bluetooth" },
                            CallAudioOutputKind.BLUETOOTH,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Device types not listed here map to OTHER.
     */
    private fun AudioDeviceInfo.outputKind(): CallAudioOutputKind = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioOutputKind.EARPIECE
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
        -> CallAudioOutputKind.SPEAKER
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        -> CallAudioOutputKind.WIRED
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_HEARING_AID,
        33,
        34,
        -> CallAudioOutputKind.BLUETOOTH
        else -> CallAudioOutputKind.OTHER
    }

    /**
     * Fixed ids for outputs below API 31, where routing goes through flags rather than a device.
     */
    private companion object {
        const val LEGACY_EARPIECE = -2
        const val LEGACY_SPEAKER = -1
        const val LEGACY_BLUETOOTH = -3
    }
}
