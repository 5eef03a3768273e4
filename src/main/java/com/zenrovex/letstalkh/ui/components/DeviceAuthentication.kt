/*
 * Builds a Compose-remembered function that authenticates the user with the biometric prompt or
 * the keyguard passcode screen, and reports a success flag plus an optional error message through
 * onResult. The returned function narrows the requested DeviceUnlockMethods to what the device
 * offers now. It then either shows a BiometricPrompt or launches the keyguard confirmation
 * activity through an activity-result launcher. Below Android R the prompt cannot offer the device
 * credential, so a saveable legacyFallback flag turns the prompt's negative button into a route to
 * the keyguard screen. The prompt callback reads that flag and clears it.
 */
package com.zenrovex.letstalkh.ui.components

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

@Composable
fun rememberDeviceAuthentication(
    title: String,
    cancelLabel: String,
    onBiometricRejected: () -> Unit = {},
    onResult: (Boolean, String?) -> Unit,
): (DeviceUnlockMethods) -> Unit {
    val context = LocalContext.current
    // BiometricPrompt needs a FragmentActivity host. Null here means every later request reports
    // authentication as unavailable.
    val activity = remember(context) { context.fragmentActivity() }
    // The prompt and launcher are created once, so they read the callbacks through these state
    // holders to reach the newest lambdas after recomposition.
    val currentResult = rememberUpdatedState(onResult)
    val currentRejection = rememberUpdatedState(onBiometricRejected)
    // Set when the prompt's negative button should open the keyguard passcode screen instead.
    var legacyFallback by rememberSaveable { mutableStateOf(false) }
    // Only RESULT_OK counts as success. Backing out of the keyguard screen reports false with no
    // message.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        currentResult.value(result.resultCode == Activity.RESULT_OK, null)
    }
    // Kept in updated state because the prompt callback is remembered per activity only, yet must
    // use the current title and launcher.
    val legacyPasscode by rememberUpdatedState(
        remember(context, title, currentResult, launcher) {
            { launchLegacyPasscode(context, title, currentResult.value, launcher) }
        },
    )
    // Created once per host activity, and its callbacks run on the main executor.
    val biometricPrompt = remember(activity) {
        activity?.let { host ->
            BiometricPrompt(
                host,
                ContextCompat.getMainExecutor(host),
                object : BiometricPrompt.AuthenticationCallback() {
                    // This is a single unrecognised attempt and the prompt stays open, so no
                    // result is reported.
                    override fun onAuthenticationFailed() {
                        currentRejection.value()
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) {
                        legacyFallback = false
                        currentResult.value(true, null)
                    }

                    // Below R with passcode enabled, tapping "Use device passcode" arrives as
                    // ERROR_NEGATIVE_BUTTON with legacyFallback true, which opens the keyguard
                    // screen. User, system or negative-button cancels report false with a null
                    // message, and any other error passes the platform message on.
                    override fun onAuthenticationError(errorCode: Int, message: CharSequence) {
                        val shouldLaunchLegacy =
                            legacyFallback &&
                                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        // Cleared before branching, so a later error cannot reuse a stale
                        // fallback.
                        legacyFallback = false
                        if (shouldLaunchLegacy) {
                            legacyPasscode()
                        } else if (
                            errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        ) {
                            currentResult.value(false, null)
                        } else {
                            currentResult.value(false, message.toString())
                        }
                    }
                },
            )
        }
    }
    return remember(context, biometricPrompt, title, cancelLabel, launcher) {
        { requested ->
            val methods = requested.restrictTo(DeviceUnlockMethods.available(context))
            val authenticators = methods.promptAuthenticators(Build.VERSION.SDK_INT)
            // Set on every request before authenticate, because the callback reads it when the
            // negative button is pressed.
            legacyFallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && methods.passcode
            if (!methods.enabled || biometricPrompt == null) {
                currentResult.value(false, "Device authentication is unavailable.")
            } else if (authenticators == 0) {
                launchLegacyPasscode(context, title, currentResult.value, launcher)
            } else {
                val prompt = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setAllowedAuthenticators(authenticators)
                // The prompt needs its own negative button unless DEVICE_CREDENTIAL is allowed, in
                // which case the system supplies the fallback.
                if (
                    (authenticators and
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
                    0
                ) {
                    prompt.setNegativeButtonText(
                        if (legacyFallback) "Use device passcode" else cancelLabel,
                    )
                }
                // Any exception from authenticate becomes an unavailable result instead of
                // propagating.
                try {
                    biometricPrompt.authenticate(prompt.build())
                } catch (_: Throwable) {
                    currentResult.value(false, "Device authentication is unavailable.")
                }
            }
        }
    }
}

/**
 * Follows baseContext through the ContextWrapper chain until a FragmentActivity appears, and stops
 * with null at the first context that is not a wrapper.
 */
private fun Context.fragmentActivity(): FragmentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is FragmentActivity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Shared by the direct passcode path and the negative-button fallback.
 */
private fun launchLegacyPasscode(
    context: Context,
    title: String,
    onResult: (Boolean, String?) -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val intent = context.getSystemService(KeyguardManager::class.java)
        ?.createConfirmDeviceCredentialIntent(
            title,
            "Confirm your device passcode",
        )
    // KeyguardManager returns no intent when no secure lock screen is set, hence the settings
    // hint.
    if (intent == null) {
        onResult(false, "Set a screen lock in Android Settings first.")
    } else {
        try {
            launcher.launch(intent)
        } catch (_: Throwable) {
            onResult(false, "Device passcode confirmation is unavailable.")
        }
    }
}
