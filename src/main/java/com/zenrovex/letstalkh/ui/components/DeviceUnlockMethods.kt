/*
 * Holds three unlock-method switches and turns them into BiometricPrompt authenticator flags.
 * configured reads the user's choices from SecurePreferences, and available probes what the device
 * can do at this moment. restrictTo intersects the two field by field.
 * rememberDeviceAuthentication applies restrictTo with available before calling
 * promptAuthenticators.
 */
package com.zenrovex.letstalkh.ui.components

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import com.zenrovex.letstalkh.security.SecurePreferences

data class DeviceUnlockMethods(
    val strongBiometrics: Boolean = false,
    val faceUnlock: Boolean = false,
    val passcode: Boolean = false,
) {
    /**
     * False means no method is left, and the caller then reports authentication as unavailable.
     */
    val enabled: Boolean
        get() = strongBiometrics || faceUnlock || passcode

    /**
     * Face unlock takes precedence, so with both biometric flags set only BIOMETRIC_WEAK is
     * requested. For example, faceUnlock plus passcode gives BIOMETRIC_WEAK or DEVICE_CREDENTIAL
     * on API 30, BIOMETRIC_WEAK alone on API 29, and passcode alone on API 29 gives 0.
     */
    fun promptAuthenticators(apiLevel: Int): Int =
        (
            when {
                faceUnlock -> BiometricManager.Authenticators.BIOMETRIC_WEAK
                strongBiometrics -> BiometricManager.Authenticators.BIOMETRIC_STRONG
                else -> 0
            }
        ) or
            (
                if (apiLevel >= Build.VERSION_CODES.R && passcode) {
                    // The device credential joins the prompt only from API R; below that the
                    // caller opens the keyguard screen itself.
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                } else {
                    0
                }
            )

    fun restrictTo(available: DeviceUnlockMethods): DeviceUnlockMethods =
        DeviceUnlockMethods(
            strongBiometrics = strongBiometrics && available.strongBiometrics,
            faceUnlock = faceUnlock && available.faceUnlock,
            passcode = passcode && available.passcode,
        )

    companion object {
        fun configured(preferences: SecurePreferences) =
            DeviceUnlockMethods(
                strongBiometrics = preferences.isBiometricEnabled(),
                faceUnlock = preferences.getAppSetting("face_unlock") == "true",
                passcode = preferences.getAppSetting("device_credential") == "true",
            )

        // The face feature constant exists from API Q, so earlier versions report no face
        // hardware.
        fun hasFaceHardware(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_FACE,
                )

        // Biometric methods count only when canAuthenticate succeeds now, so an unenrolled sensor
        // is unavailable. Face also requires face hardware, since BIOMETRIC_WEAK success could
        // come from another sensor, and passcode requires a secure keyguard.
        fun available(context: Context): DeviceUnlockMethods {
            val manager = BiometricManager.from(context)
            return DeviceUnlockMethods(
                strongBiometrics = manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
                ) == BiometricManager.BIOMETRIC_SUCCESS,
                faceUnlock = hasFaceHardware(context) &&
                    manager.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK,
                    ) == BiometricManager.BIOMETRIC_SUCCESS,
                passcode = context.getSystemService(KeyguardManager::class.java)
                    ?.isDeviceSecure == true,
            )
        }
    }
}
