/*
 * Hosts the app's single Compose window and ties it to call state, screen-capture protection and
 * several background jobs. onCreate and onNewIntent read launch extras into observable fields,
 * which the navigation graph acts on and then clears through its consume callbacks. onCreate also
 * starts coroutines that poll device access and app configuration, follow one-to-one and group
 * call sessions, and report a first open once. FLAG_SECURE is set at start and then recomputed by
 * applyEffectiveCapturePolicy from three inputs: chat owners' votes, the video-call policy pushed
 * through the companion's setCallCapturePolicy, and the projection route. On newer API levels,
 * screenshot and recording callbacks are added when a video call allows capture and removed
 * otherwise. They forward to handlers that the current call session installs in the companion.
 */
package com.zenrovex.letstalkh

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenrovex.letstalkh.call.CallNotificationService
import com.zenrovex.letstalkh.call.CallState
import com.zenrovex.letstalkh.call.CallStateManager
import com.zenrovex.letstalkh.call.CallUiController
import com.zenrovex.letstalkh.call.CapturePermissionsObserver
import com.zenrovex.letstalkh.call.GroupCallManager
import com.zenrovex.letstalkh.call.canShowVideoPip
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.network.AppConfiguration
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.isEliteOrderId
import com.zenrovex.letstalkh.security.CapturePolicyOwners
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import com.zenrovex.letstalkh.security.secureCaptureWindow
import com.zenrovex.letstalkh.ui.components.AppUpdateNotice
import com.zenrovex.letstalkh.ui.components.LocalAppConfiguration
import com.zenrovex.letstalkh.ui.isChatShare
import com.zenrovex.letstalkh.ui.navigation.LetsTalkhNavGraph
import com.zenrovex.letstalkh.ui.theme.LetstalkhTheme
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

private const val TAG = "MainActivity"

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var securePreferences: SecurePreferences
    @Inject
    lateinit var appApi: LetsTalkhApi
    @Inject
    lateinit var selfDestruct: SelfDestructManager
    @Inject
    lateinit var callStateManager: CallStateManager
    @Inject
    lateinit var groupCallManager: GroupCallManager
    @Inject
    lateinit var callUi: CallUiController

    /**
     * Backed by Compose state so the window recomposes when it changes. Null means the device
     * check has not resolved yet, and setContent shows a spinner until then.
     */
    internal var deviceAllowed: Boolean? by mutableStateOf(null)
    /**
     * Provided as LocalAppConfiguration to everything under the navigation graph; null until a
     * configuration has been loaded.
     */
    internal var appConfiguration: AppConfiguration? by mutableStateOf(null)
    /**
     * Pending navigation requests from the launching intent. Each is cleared by its consume
     * callback in setContent, so the graph acts on each request once.
     */
    private var callHistoryPeer: String? by mutableStateOf(null)
    private var shortcutPeer: String? by mutableStateOf(null)
    private var invitedPin: String? by mutableStateOf(null)
    private var incomingShare: Intent? by mutableStateOf(null)
    /**
     * Collects a capture vote per owner; chatCaptureAllowed caches the combined result and is
     * re-read after every update.
     */
    private val chatCaptureOwners = CapturePolicyOwners()
    private var chatCaptureAllowed: Boolean? = null
    /**
     * The running membership poll. onPause cancels it, and a new refresh cancels it before
     * starting another, so at most one runs.
     */
    private var eliteRefresh: Job? = null
    private var projectionRouteAllowsApp = false
    /**
     * The registration flags guard against adding a callback twice or removing one that was never
     * added. The callbacks are typed Any? and cast back when removed, so the fields themselves
     * name no API 34 or 35 types.
     */
    private var isScreenCaptureCallbackRegistered = false
    private var isScreenRecordingCallbackRegistered = false
    private var screenCaptureCallback: Any? = null
    private var screenRecordingCallback: Any? = null
    /**
     * Set only by applyCallCapturePolicy. Together they give activeVideoAllowed: null when no
     * video call is active, otherwise the inverse of videoCaptureBlocked.
     */
    private var videoCaptureActive = false
    private var videoCaptureBlocked = false
    /**
     * Turns on auto-enter on API 31+ and manual entry below it. It also decides whether landing in
     * picture-in-picture with no call finishes the activity.
     */
    internal var videoPipAvailable = false

    /**
     * Returns early when nothing changed, so the window flags are not re-applied needlessly.
     */
    fun updateProjectionRoute(allowsApp: Boolean) {
        if (projectionRouteAllowsApp == allowsApp) return
        projectionRouteAllowsApp = allowsApp
        applyEffectiveCapturePolicy()
    }

    /**
     * The owner's vote is recorded first, then the combined value is cached, then the flags are
     * re-evaluated; reordering would apply a stale value.
     */
    fun updateChatCapturePolicy(owner: Any, allowed: Boolean?) {
        chatCaptureOwners.update(owner, allowed)
        chatCaptureAllowed = chatCaptureOwners.allowed
        applyEffectiveCapturePolicy()
    }

    /**
     * Rebuilds FLAG_SECURE from the current call, the chat votes and the video state, then adds or
     * clears the flag to match whatever secureCaptureWindow returns.
     */
    private fun applyEffectiveCapturePolicy() {
        val call = callStateManager.currentCall.value
        // Only a connected call that is sharing its screen produces a projection decision; for any
        // other call projectionAllowed stays null.
        val activeCall = call?.takeIf { it.isScreenSharing && it.state == CallState.CONNECTED }
        // The remote side permits capture when it sends neither video nor a screen share, or when
        // its consent allows both screenshots and video recording. Example: remote video on,
        // screenshots allowed, recording refused, so callAllowed is false.
        val callAllowed = call != null && ((!call.isRemoteVideoEnabled && !call.isRemoteScreenSharing) || (call.remoteConsent.screenshotAllowed && call.remoteConsent.videoRecordAllowed))
        // projectionAllowed is true only when the call includes the app in the share, the route
        // allows the app, no chat owner voted false, and callAllowed holds.
        if (secureCaptureWindow(
                debug = false,
                chatAllowed = chatCaptureAllowed,
                activeVideoAllowed = if (videoCaptureActive) !videoCaptureBlocked else null,
                projectionAllowed = activeCall?.let { it.includeAppInScreenShare && projectionRouteAllowsApp && chatCaptureAllowed != false && callAllowed },
            )
        ) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored so the companion's setCallCapturePolicy can reach the live activity.
        instance = this

        val callIntent = intent
        // Reopens the call UI when launched from a call notification or with a request to open the
        // ongoing call.
        if (callIntent?.hasExtra("NOTIFICATION_CALL_ID") == true || callIntent?.getBooleanExtra("open_ongoing_call", false) == true) {
            callUi.restore()
        }
        callHistoryPeer = intent?.getStringExtra("open_call_history_peer")
        // The shortcut id takes priority; open_chat_id is read only when the shortcut id is
        // absent.
        shortcutPeer = intent?.getStringExtra("shortcut_peer_id") ?: intent?.getStringExtra("open_chat_id")
        incomingShare = intent?.takeIf { it.isChatShare() }
        // Only the data string of a VIEW intent that ContactQr parses successfully becomes an
        // invite; anything else leaves invitedPin null.
        invitedPin = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.takeIf { ContactQr.parse(it).isSuccess }
        Log.d(TAG, "MainActivity.onCreate() started")
        
        enableEdgeToEdge()

        // Shows the window over the lock screen only when this intent names the current, not yet
        // ended call.
        updateCallWindow(intent)

        // combine re-runs its block whenever either the call or the group session emits. The empty
        // collect is what keeps the flow running, because without a terminal operator the block
        // would never execute.
        lifecycleScope.launch {
            combine(
                callStateManager.currentCall,
                groupCallManager.session,
            ) { call, group ->
                updateCallUi(call, group)
                // Once a one-to-one call has ended, no group session remains and the call UI is
                // still open, the UI is restored with false.
                if (callUi.open.value && call?.state == CallState.ENDED && group == null) callUi.restore(false)
            }.collect { }
        }

        // The device check decides what the window shows (see setContent); the app configuration
        // feeds LocalAppConfiguration; a group call's capture settings follow its session.
        lifecycleScope.launch { pollDeviceAccess() }
        lifecycleScope.launch { pollAppConfiguration() }
        lifecycleScope.launch { CapturePermissionsObserver(groupCallManager).observe() }

        // Block screenshots and the recents preview by default
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Asks for the battery exemption only when no call is in progress.
        checkBatteryOptimizations()

        // Runs the first-open report off the main thread, at most until a launch marks it
        // reported.
        lifecycleScope.launch(Dispatchers.IO) {
            val prefs = getSharedPreferences("installation_reporting", MODE_PRIVATE)
            if (prefs.getBoolean("reported", false)) return@launch
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // True when the last update is within 1,000 ms of the first install, that is, the
            // package has not been updated since install. Example: install at T and last update at
            // T+400 ms means report; T+5 s means mark reported without calling.
            val neverInstalled = packageInfo.lastUpdateTime <= packageInfo.firstInstallTime + 1_000L
            if (!neverInstalled) {
                prefs.edit { putBoolean("reported", true) }
                return@launch
            }
            try {
                if (appApi.reportFirstOpen().isSuccessful) {
                    // The flag is written only on a successful response, so a failed response also
                    // leaves the report to be retried on a later launch.
                    prefs.edit { putBoolean("reported", true) }
                }
            } catch (_: IOException) {
                // Try again the next time the never-upgraded install opens the app.
            }
        }

        // While resumed, each call session installs its detection handlers in the companion.
        // collectLatest replaces them on every new session, and a null session clears them.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                callUi.sessions.collectLatest { session ->
                    onScreenCaptureDetected = session?.onCaptureDetected
                    onScreenRecordingDetected = session?.onRecordingDetected
                }
            }
        }
        
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // With no session, lock-screen visibility falls back to the intent check; with a
                // session the window always shows over the lock screen.
                callUi.sessions.collectLatest { session ->
                    if (session == null) {
                        updateCallWindow(intent)
                        // Reports picture-in-picture only when the device has the feature and the
                        // activity is currently in that mode.
                        callUi.setPictureInPicture(packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && isInPictureInPictureMode)
                    } else {
                        showOverLockScreen(true)
                        callUi.setPictureInPicture(packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && isInPictureInPictureMode)
                    }
                    // Params are refreshed after every session change so the end-call action and
                    // auto-enter follow the current call.
                    updatePictureInPicture()
                }
            }
        }

        setContent {
            Log.d(TAG, "setContent composable executing")
            LetstalkhTheme(false) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The navigation graph appears only after the device check passes; false shows
                    // a refusal message and null shows a spinner.
                    when (deviceAllowed) {
                        true -> {
                            CompositionLocalProvider(LocalAppConfiguration provides appConfiguration) {
                                LetsTalkhNavGraph(
                                    openCallHistoryPeer = callHistoryPeer,
                                    consumeCallHistoryPeer = {
                                        callHistoryPeer = null
                                        intent?.removeExtra("open_call_history_peer")
                                    },
                                    openPeer = shortcutPeer,
                                    consumeOpenPeer = {
                                        shortcutPeer = null
                                        intent?.removeExtra("shortcut_peer_id")
                                        intent?.removeExtra("open_chat_id")
                                    },
                                    invitedContactPin = invitedPin,
                                    consumeInvitedContact = {
                                        invitedPin = null
                                        intent?.data = null
                                    },
                                    incomingShare = incomingShare,
                                    consumeIncomingShare = {
                                        incomingShare = null
                                        if (intent.isChatShare()) {
                                            // Replaces the stored intent with a bare one, so later
                                            // reads of intent no longer see the share.
                                            setIntent(Intent(this@MainActivity, MainActivity::class.java))
                                        }
                                    },
                                )
                                // Placed inside the provider so it can read the current app
                                // configuration.
                                AppUpdateNotice()
                            }
                        }
                        false -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    "LetsTalkh cannot open because this device did not pass its security check.",
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        null -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "MainActivity.onCreate() completed")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detection callbacks are removed even if this is no longer the current instance.
        unregisterCaptureAndRecordingCallbacks()
        // A newer activity may already have replaced instance; only clear it and reset the
        // picture-in-picture state if it still points here.
        if (instance === this) {
            instance = null
            callUi.setPictureInPicture(false)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first so onResume and the consume callbacks read the new intent and not
        // the launch one.
        setIntent(intent)
        updateCallWindow(intent)
        callHistoryPeer = intent.getStringExtra("open_call_history_peer")
        shortcutPeer = intent.getStringExtra("shortcut_peer_id") ?: intent.getStringExtra("open_chat_id")
        incomingShare = intent.takeIf { it.isChatShare() }
        invitedPin = intent.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.takeIf { ContactQr.parse(it).isSuccess }
        if (intent.hasExtra("NOTIFICATION_CALL_ID") || intent.getBooleanExtra("open_ongoing_call", false)) {
            callUi.restore()
        }
    }

    override fun onResume() {
        super.onResume()
        // Payment returns and membership refreshes are handled only for registered users.
        if (securePreferences.isRegistered()) {
            // Accepts only an https VIEW URI whose authority and path match the payment-return
            // page exactly.
            val intentUrl = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.takeIf {
                it.scheme == "https" &&
                    it.encodedAuthority == "www.chatapp.example" &&
                    it.encodedPath == "/payment-return.html"
            }
            // The order parameter is kept only if isEliteOrderId accepts it.
            val returnedOrder = intentUrl?.getQueryParameter("order")?.takeIf(::isEliteOrderId)
            // The data is cleared whenever the URI matched, even if the order was rejected, so a
            // later resume does not handle the same return twice.
            if (intentUrl != null) intent.data = null
            // A freshly returned order takes priority over the stored pending one. Null means there
            // is no order, and only a returned order triggers the user-facing messages.
            refreshEliteMembership(returnedOrder ?: securePreferences.pendingEliteOrder(), returnedOrder != null)
        }
    }

    override fun onPause() {
        // The poll stops while paused; the next onResume starts a fresh one.
        eliteRefresh?.cancel(); super.onPause()
    }

    /**
     * Without a user id nothing is polled. Any earlier poll is cancelled so only one runs at a
     * time; pollEliteMembership (EliteMembershipPolling.kt) does the polling.
     */
    internal fun refreshEliteMembership(order: String?, announcePending: Boolean) { val id = securePreferences.getUserId() ?: return; eliteRefresh?.cancel(); eliteRefresh = lifecycleScope.launch {
        // Launched in lifecycleScope, so destroying the activity also cancels it.
        pollEliteMembership(this@MainActivity, order, id, announcePending)
    } }

    /**
     * Builds a portrait 9:16 window. On API 31+ auto-enter follows videoPipAvailable and seamless
     * resize is off. An end-call action is added only when the current call passes
     * canShowVideoPip.
     */
    private fun pictureInPictureParams(): PictureInPictureParams = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(9, 16)).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setAutoEnterEnabled(videoPipAvailable)
                setSeamlessResizeEnabled(false)
            }
            callStateManager.currentCall.value?.takeIf { it.canShowVideoPip() }?.let { call ->
                setActions(
                    listOf(
                        RemoteAction(
                            Icon.createWithResource(this@MainActivity, android.R.drawable.ic_menu_close_clear_cancel),
                            "End call",
                            "End call",
                            CallNotificationService.callAction(this@MainActivity, call.callId),
                        ),
                    ),
                )
            }
        }
        .build()

    internal fun updatePictureInPicture() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Failures from the platform are logged instead of thrown, so callers never fail on an
        // unsupported configuration.
        runCatching { setPictureInPictureParams(pictureInPictureParams()) }
            .onFailure { Log.w(TAG, "Picture-in-picture unavailable", it) }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Below API 31 there is no auto-enter, so the activity enters picture-in-picture itself
        // when the user leaves; newer versions rely on setAutoEnterEnabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && videoPipAvailable &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) runCatching { enterPictureInPictureMode(pictureInPictureParams()) }
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        // The call UI is told about every change of mode.
        callUi.setPictureInPicture(inPip)
        // Entering picture-in-picture without video support and with no live call and no group
        // session has nothing to show, so the activity finishes.
        if (inPip && !videoPipAvailable) {
            val call = callStateManager.currentCall.value
            if ((call == null || call.state == CallState.ENDED) && groupCallManager.session.value == null) {
                finish()
            }
        }
        // Leaving picture-in-picture brings the full call UI back.
        if (!inPip) callUi.restore()
    }

    internal fun updateCallWindow(source: Intent?) {
        val call = callStateManager.currentCall.value
        // Example: the intent's NOTIFICATION_CALL_ID and the current call both carry the same id
        // and the call is ringing, so the window shows over the lock screen. A different id, an
        // ended call or a null intent clears it.
        val active = call != null
            && call.state != CallState.ENDED
            && source?.getStringExtra("NOTIFICATION_CALL_ID") == call.callId
        showOverLockScreen(active)
    }

    private fun showOverLockScreen(active: Boolean) {
        // API 27+ uses the activity methods; older versions toggle the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(active)
            setTurnScreenOn(active)
        } else {
            @Suppress("DEPRECATION")
            if (active) {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
    }

    /**
     * Called when call consent changes.
     * - Video call + both screenshot AND screen-record allowed → re-evaluate FLAG_SECURE, start live detection
     * - Video call + either disallowed → set FLAG_SECURE block
     * - Not a video call → re-evaluate FLAG_SECURE, stop detection
     */
    fun applyCallCapturePolicy(screenshotAllowed: Boolean, videoRecordAllowed: Boolean, isVideoCall: Boolean) {
        // Flag changes and callback registration run on the main thread, whatever thread the
        // companion was called from.
        runOnUiThread {
            videoCaptureActive = isVideoCall
            // Example: a video call with screenshots allowed and recording refused gives
            // videoCaptureBlocked true, so activeVideoAllowed is false.
            videoCaptureBlocked = isVideoCall && (!screenshotAllowed || !videoRecordAllowed)
            when {
                isVideoCall && screenshotAllowed && videoRecordAllowed -> {
                    // Video call, both allowed → minimise FLAG_SECURE scope, start live detection
                    applyEffectiveCapturePolicy()
                    registerCaptureAndRecordingCallbacks()
                    Log.d(TAG, "Video call: capture allowed -> FLAG_SECURE cleared, live detection active")
                }
                isVideoCall -> {
                    // Video call, capture NOT allowed → re-enable block
                    applyEffectiveCapturePolicy()
                    unregisterCaptureAndRecordingCallbacks()
                    Log.d(TAG, "Video call: capture disallowed (ss=$screenshotAllowed, rec=$videoRecordAllowed) -> FLAG_SECURE set")
                }
                else -> {
                    // Not a video call → stop detection, minimise FLAG_SECURE scope
                    unregisterCaptureAndRecordingCallbacks()
                    applyEffectiveCapturePolicy()
                }
            }
        }
    }

    private fun registerCaptureAndRecordingCallbacks() {
        // Each helper checks its own API level, so on API 34 only the screenshot callback is
        // added.
        registerScreenCaptureCallback()
        registerScreenRecordingCallback()
    }

    private fun unregisterCaptureAndRecordingCallbacks() {
        unregisterScreenCaptureCallback()
        unregisterScreenRecordingCallback()
    }

    /**
     * API 34+: Register ScreenCaptureCallback to detect screenshots
     */
    private fun registerScreenCaptureCallback() {
        // Registering is skipped when a callback is already in place, so repeated policy updates
        // never stack callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isScreenCaptureCallbackRegistered) {
            try {
                // The handler is read from the companion when a capture happens, so a session can
                // change it without registering again.
                val callback = Activity.ScreenCaptureCallback {
                    Log.i(TAG, "Screen capture detected on API 34+")
                    onScreenCaptureDetected?.invoke()
                }
                registerScreenCaptureCallback(mainExecutor, callback)
                screenCaptureCallback = callback
                isScreenCaptureCallbackRegistered = true
                Log.d(TAG, "ScreenCaptureCallback registered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register ScreenCaptureCallback", e)
            }
        }
    }

    /**
     * API 34+: Unregister screenshot detection callback
     */
    private fun unregisterScreenCaptureCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isScreenCaptureCallbackRegistered) {
            try {
                val callback = screenCaptureCallback as? Activity.ScreenCaptureCallback ?: return
                unregisterScreenCaptureCallback(callback)
                isScreenCaptureCallbackRegistered = false
                screenCaptureCallback = null
                Log.d(TAG, "ScreenCaptureCallback unregistered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister ScreenCaptureCallback", e)
            }
        }
    }

    /**
     * API 35+: Register ScreenRecordingCallback to detect screen recording
     */
    private fun registerScreenRecordingCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !isScreenRecordingCallbackRegistered) {
            try {
                val callback = java.util.function.Consumer<Int> { state ->
                    if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                        Log.i(TAG, "Screen recording active detected on API 35+")
                        onScreenRecordingDetected?.invoke()
                    }
                }
                windowManager.addScreenRecordingCallback(mainExecutor, callback)
                screenRecordingCallback = callback
                isScreenRecordingCallbackRegistered = true
                Log.d(TAG, "ScreenRecordingCallback registered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register ScreenRecordingCallback", e)
            }
        }
    }

    /**
     * API 35+: Unregister screen recording detection callback
     */
    private fun unregisterScreenRecordingCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && isScreenRecordingCallbackRegistered && screenRecordingCallback != null) {
            try {
                @Suppress("UNCHECKED_CAST")
                val callback = screenRecordingCallback as? java.util.function.Consumer<Int> ?: return
                windowManager.removeScreenRecordingCallback(callback)
                isScreenRecordingCallbackRegistered = false
                screenRecordingCallback = null
                Log.d(TAG, "ScreenRecordingCallback unregistered successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister ScreenRecordingCallback", e)
            }
        }
    }

    @SuppressLint("BatteryLife")
    private fun checkBatteryOptimizations() {
        val call = callStateManager.currentCall.value
        // Skips the prompt while a call is current and not ended.
        if (call != null && call.state != CallState.ENDED) return

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val packageNameString = packageName
        if (!powerManager.isIgnoringBatteryOptimizations(packageNameString)) {
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageNameString")
            }
            try {
                // Opening the system request can throw when nothing handles it; the error is only
                // logged.
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Could not open battery optimization settings", e)
            }
        }
    }

    companion object {
        /**
         * Points at the latest created activity; cleared by onDestroy only when it still refers to
         * that activity.
         */
        private var instance: MainActivity? = null

        /** Invoked when a screen capture is detected while live detection is active. */
        var onScreenCaptureDetected: (() -> Unit)? = null
        /** Invoked when screen recording is detected while live detection is active. */
        var onScreenRecordingDetected: (() -> Unit)? = null

        /**
         * Applies the capture policy to the current activity.
         * Safe to call even if Activity is null (call ignored gracefully).
         */
        fun setCallCapturePolicy(screenshotAllowed: Boolean, videoRecordAllowed: Boolean = true, isVideoCall: Boolean) {
            // Does nothing while no activity is alive; videoRecordAllowed defaults to true when a
            // caller passes only screenshot consent.
            instance?.applyCallCapturePolicy(screenshotAllowed, videoRecordAllowed, isVideoCall)
        }
    }
}
