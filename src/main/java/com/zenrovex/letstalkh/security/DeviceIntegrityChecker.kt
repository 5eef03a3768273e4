/*
 * Runs four independent probes (root indicators, emulator indicators, an attached debugger and the
 * global ADB setting), each of which appends readable findings to one shared list and returns a
 * flag. checkIntegrity calls them in a fixed order, so the details list always reads root, then
 * emulator, then debugger, then ADB entries. The flags and list are wrapped in IntegrityResult,
 * whose isCompromised counts only root and debugger as failures; emulator and ADB findings are
 * reported but do not change that verdict. The outcome is also logged, at warning level with the
 * details when compromised.
 */
package com.zenrovex.letstalkh.security

import android.content.Context
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * Device Integrity Checker - Detects if device is rooted, is an emulator, has a debugger attached
 * or has ADB enabled.
 */
class DeviceIntegrityChecker(private val context: Context) {

    companion object {
        private const val TAG = "DeviceIntegrity"
    }

    /**
     * Run all integrity checks.
     * @return IntegrityResult containing the status of all checks
     */
    fun checkIntegrity(): IntegrityResult {
        // Shared accumulator that every check appends to, so its order follows the call order
        // below; it stays empty when no probe finds anything.
        val details = mutableListOf<String>()

        val isRooted = checkRoot(details)
        val isEmulator = checkEmulator(details)
        val isDebuggerAttached = checkDebugger(details)
        val isAdbEnabled = checkAdb(details)

        val result = IntegrityResult(
            isRooted = isRooted,
            isEmulator = isEmulator,
            isDebuggerAttached = isDebuggerAttached,
            isAdbEnabled = isAdbEnabled,
            details = details
        )

        // A device with only the emulator or ADB flag set takes the passed branch, even though
        // details may still hold those entries.
        if (result.isCompromised) {
            Log.w(TAG, "Device integrity check failed: $details")
        } else {
            Log.d(TAG, "Device integrity check passed")
        }

        return result
    }

    /**
     * Check for root access indicators.
     */
    private fun checkRoot(details: MutableList<String>): Boolean {
        // Three probes below can each set the flag, and all of them run even after one hits, so
        // details lists every finding rather than just the first.
        var isRooted = false

        // Check for common root binaries
        val rootPaths = listOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/su/bin/su",
            "/data/adb/magisk"
        )

        // Only existence is tested, so a path that exists but cannot be run still counts; each hit
        // adds its own detail line.
        for (path in rootPaths) {
            if (File(path).exists()) {
                isRooted = true
                details.add("Root binary found: $path")
            }
        }

        // Check for dangerous system properties
        val dangerousProps = mapOf(
            "ro.debuggable" to "1",
            "ro.secure" to "0"
        )

        // Declared outside the try so that finally can destroy it even when exec or reading
        // throws.
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("getprop")
            // Waits at most two seconds for getprop to exit; on timeout the property probe is
            // skipped instead of reading partial output.
            if (process.waitFor(2, TimeUnit.SECONDS)) {
                val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
                // getprop prints lines like [name]: [value], so the check below needs the exact
                // bracketed pair, e.g. ro.secure set to 0 matches only as "[ro.secure]: [0]".
                val output = reader.use { it.readText() }
                for ((prop, value) in dangerousProps) {
                    if (output.contains("[$prop]: [$value]")) {
                        isRooted = true
                        details.add("Dangerous property: $prop=$value")
                    }
                }
            } else {
                process.destroy()
            }
        } catch (e: Exception) {
            // getprop not available or failed
        } finally {
            // Runs on every path, including success and exceptions, so the child process is
            // released whatever happened above.
            process?.destroy()
        }

        // Check for root management apps by package name
        val rootPackages = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser"
        )

        val packageManager = context.packageManager
        for (pkg in rootPackages) {
            try {
                // getPackageInfo throws when the package is absent, so reaching the next line
                // means it is installed; any exception is treated as not installed.
                packageManager.getPackageInfo(pkg, 0)
                isRooted = true
                details.add("Root management app installed: $pkg")
            } catch (e: Exception) {
                // Package not found - this is expected
            }
        }

        return isRooted
    }

    /**
     * Check for emulator indicators.
     */
    private fun checkEmulator(details: MutableList<String>): Boolean {
        // Score rather than a boolean: each matching indicator below adds one, and a total of two
        // or more flags an emulator.
        var confidence = 0

        // Build fingerprint indicators
        val fingerprint = Build.FINGERPRINT
        // Substring tests, so a fingerprint containing "generic" or "unknown" anywhere scores a
        // point.
        if (fingerprint.contains("generic") || fingerprint.contains("unknown")) confidence++

        // Model indicators
        val model = Build.MODEL
        if (model.contains("google_sdk") || model.contains("Emulator") ||
            model.contains("Android SDK")) confidence++

        // Manufacturer indicators
        val manufacturer = Build.MANUFACTURER
        if (manufacturer.contains("Genymotion")) confidence++

        // Hardware indicators
        val hardware = Build.HARDWARE
        if (hardware.contains("goldfish") || hardware.contains("ranchu")) confidence++

        // Product indicators
        val product = Build.PRODUCT
        // A PRODUCT of exactly "google_sdk" scores here and again on the equality test below, so
        // that value alone reaches the threshold of 2.
        if (product.contains("sdk") || product.contains("google_sdk") ||
            product.contains("emulator")) confidence++

        // Brand/Device indicators
        val brand = Build.BRAND
        val device = Build.DEVICE
        // Both brand and device must start with "generic"; a match on only one of them adds
        // nothing.
        if (brand.startsWith("generic") && device.startsWith("generic")) confidence++

        if ("google_sdk" == Build.PRODUCT) confidence++

        // QEMU indicators
        val qemuProps = listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so"
        )
        for (path in qemuProps) {
            // Each QEMU path that exists adds one, so this loop can contribute up to three points.
            if (File(path).exists()) confidence++
        }

        // For example, HARDWARE "ranchu" plus a FINGERPRINT containing "generic" gives 2 and flags
        // an emulator, while a single indicator gives 1 and does not.
        val isEmulator = confidence >= 2
        if (isEmulator) {
            details.add("Emulator detected (confidence score: $confidence)")
        }

        return isEmulator
    }

    /**
     * Check if a debugger is attached.
     */
    private fun checkDebugger(details: MutableList<String>): Boolean {
        // Reflects only a debugger connected at the moment of the call; one attached afterwards is
        // not seen by this result.
        val isAttached = Debug.isDebuggerConnected()
        if (isAttached) {
            details.add("Debugger is attached")
        }
        return isAttached
    }

    /**
     * Check if ADB is enabled.
     */
    private fun checkAdb(details: MutableList<String>): Boolean {
        // Reads ADB_ENABLED with 0 as the default, so a missing setting reads as disabled and only
        // the exact value 1 counts as enabled.
        val adbEnabled = try {
            @Suppress("DEPRECATION")
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.ADB_ENABLED, 0
            ) == 1
        } catch (e: Exception) {
            // Any failure to read the setting is treated as ADB disabled.
            false
        }

        if (adbEnabled) {
            details.add("ADB is enabled")
        }

        return adbEnabled
    }

    /**
     * Result of integrity checks.
     */
    data class IntegrityResult(
        val isRooted: Boolean,
        val isEmulator: Boolean,
        val isDebuggerAttached: Boolean,
        val isAdbEnabled: Boolean,
        val details: List<String>
    ) {
        /**
         * Computed from the stored flags on each access; isEmulator and isAdbEnabled take no part
         * in it.
         */
        val isCompromised: Boolean
            get() = isRooted || isDebuggerAttached
    }
}
