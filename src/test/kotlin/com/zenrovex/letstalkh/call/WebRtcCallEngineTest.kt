/*
 * Runs a whole call between two WebRtcCallEngine instances in one process, with the test itself
 * playing signaling: it reads each engine's outbound signals and feeds them to the other.
 * Collectors on an unconfined scope copy every outbound signal and state into lists as they are
 * emitted, and pumpUntil drains the main looper until those lists show the awaited step. Order
 * matters: the offer, the answer, the remote answer, and only after both remote descriptions are
 * set are the ICE candidates gathered so far handed across. The connected call is then used to
 * check mute, camera start and toggle, and what the far side sees after a hang-up.
 */
package com.zenrovex.letstalkh.call

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Two call engines, wired as the signaling coordinator wires them (offer, answer, ICE candidates
 * once the remote description is set), connect through the WebRTC stand-in and apply mute, camera
 * and hang-up.
 */
@RunWith(RobolectricTestRunner::class)
class WebRtcCallEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Unconfined runs each collector inline on the emitting thread, so the lists fill without any
     * dispatcher to pump.
     */
    private val collectors = CoroutineScope(Dispatchers.Unconfined)
    private val caller = WebRtcCallEngine(context)
    private val callee = WebRtcCallEngine(context)
    private val callerSignals = mutableListOf<CallSignalEvent>()
    private val calleeSignals = mutableListOf<CallSignalEvent>()
    private val callerStates = mutableListOf<WebRtcCallState>()
    private val calleeStates = mutableListOf<WebRtcCallState>()

    init {
        // One front camera, as the camera service lists it.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        // With a front-facing camera registered with the camera service, startLocalVideo in the
        // test has a device to open.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", front)
        // The collectors start here, before startCall, so signals and states from the first step
        // on are captured.
        collectors.launch { caller.outboundSignals.collect { callerSignals += it } }
        collectors.launch { callee.outboundSignals.collect { calleeSignals += it } }
        collectors.launch { caller.callState.collect { callerStates += it } }
        collectors.launch { callee.callState.collect { calleeStates += it } }
    }

    @After
    fun release() {
        caller.dispose()
        callee.dispose()
        collectors.cancel()
    }

    @Test
    fun twoEnginesConnectAndApplyMuteCameraAndHangUp() {
        caller.startCall(isVideo = false)
        val offer = awaitSignal<CallSignalEvent.Offer>(callerSignals)
        // The offer carries the fingerprint that CallSignalSecurity computes from its own SDP, so
        // the two must match.
        assertEquals(CallSignalSecurity.fingerprint(offer.sdp), offer.dtlsFingerprint)

        callee.answerCall(offer.sdp, isVideo = false)
        val answer = awaitSignal<CallSignalEvent.Answer>(calleeSignals)
        caller.handleRemoteAnswer(answer.sdp)
        // Candidates are forwarded only once both sides have a remote description; at that point
        // the lists hold every candidate gathered so far.
        pumpUntil { caller.isRemoteDescriptionSet && callee.isRemoteDescriptionSet }
        callerSignals.filterIsInstance<CallSignalEvent.IceCandidate>()
            .forEach { callee.handleRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }
        calleeSignals.filterIsInstance<CallSignalEvent.IceCandidate>()
            .forEach { caller.handleRemoteIceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }

        // Both engines must report CONNECTED before the transport and the remote audio tracks are
        // checked.
        pumpUntil { WebRtcCallState.CONNECTED in callerStates && WebRtcCallState.CONNECTED in calleeStates }
        assertTrue(caller.hasConnectedTransport() && callee.hasConnectedTransport())
        assertNotNull(caller.remoteAudioTrack)
        assertNotNull(callee.remoteAudioTrack)

        caller.setMute(true)
        assertFalse(caller.localAudioTrack!!.enabled())
        caller.setMute(false)
        assertTrue(caller.localAudioTrack!!.enabled())

        // A voice call reserves a send/receive video section, so the camera can start later.
        assertTrue(caller.startLocalVideo())
        assertTrue(caller.localVideoTrack!!.enabled())
        // The callee gets a remote video track through the video section the voice call already
        // reserved, without any further offer or answer exchanged by the test.
        assertNotNull(callee.getRemoteVideoTrack())
        caller.setVideoEnabled(false)
        assertFalse(caller.localVideoTrack!!.enabled())
        caller.setVideoEnabled(true)
        assertTrue(caller.localVideoTrack!!.enabled())

        caller.endCall()
        // EndCall must be the last signal the caller emits.
        assertEquals(CallSignalEvent.EndCall, callerSignals.last())
        // EndCall is never forwarded to the callee, so it only sees the transport drop, and its
        // state moves to RECONNECTING rather than ending.
        pumpUntil { WebRtcCallState.RECONNECTING in calleeStates }
        assertFalse(callee.hasConnectedTransport())
    }

    /**
     * Returns the earliest signal of type T in the list, not the most recent one.
     */
    private inline fun <reified T : CallSignalEvent> awaitSignal(signals: List<CallSignalEvent>): T {
        pumpUntil { signals.any { it is T } }
        return signals.filterIsInstance<T>().first()
    }

    /** The stand-in answers on its own thread and the engines move every answer to the main looper. */
    private fun pumpUntil(condition: () -> Boolean) {
        // Each pass sleeps 5 ms, then runs whatever the engines posted to the main looper; past 5
        // seconds, check throws IllegalStateException("Timed out").
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
