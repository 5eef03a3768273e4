/*
 * Holds the state of the device-linking screen and moves it between modes: a PIN sheet gates entry
 * to the scanner, a scanned QR text becomes a new linked-device record, and a chosen device can be
 * removed. The device list is read from secure preferences at construction and read again after
 * each add or remove, so the UI shows what is stored. The expected order is openPinSheet, then
 * validatePinAndProceed, then onQrScanned. Logout needs deviceToLogout set before confirmLogout is
 * called.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.zenrovex.letstalkh.security.LinkedDeviceInfo
import com.zenrovex.letstalkh.security.SecurePreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import org.json.JSONObject

@HiltViewModel
class LetsLinkDevicesViewModel @Inject constructor(
    private val securePreferences: SecurePreferences
) : ViewModel() {

    // State variables
    var linkedDevices by mutableStateOf(securePreferences.getLinkedDevices())
        /**
         * Only this class replaces the list, and only by reloading it from storage after a write.
         */
        private set

    var currentScreenMode by mutableStateOf(LetsLinkScreenMode.MAIN)

    var showPinSheet by mutableStateOf(false)
    var enteredPin by mutableStateOf("")
    var pinError by mutableStateOf<String?>(null)

    var deviceToLogout by mutableStateOf<LinkedDeviceInfo?>(null)

    fun openPinSheet() {
        enteredPin = ""
        pinError = null
        showPinSheet = true
    }

    fun closePinSheet() {
        showPinSheet = false
        enteredPin = ""
        pinError = null
    }

    /**
     * With a saved PIN, the trimmed input must match it exactly. With none saved, any input of
     * four or more characters is stored and accepted. Example: with no saved PIN, "12" fails,
     * while "1234" is saved and passes.
     */
    fun validatePinAndProceed() {
        val pinInput = enteredPin.trim()
        if (pinInput.isEmpty()) {
            pinError = "Please enter your PIN."
            return
        }

        // A missing PIN and a blank stored PIN both become empty, which selects the first-time
        // branch.
        val savedPin = securePreferences.getPin()?.trim() ?: ""
        val isValid = if (savedPin.isNotEmpty()) {
            pinInput == savedPin
        } else {
            if (pinInput.length >= 4) {
                securePreferences.saveLetsTalkhPin(pinInput)
                true
            } else {
                false
            }
        }

        if (isValid) {
            pinError = null
            showPinSheet = false
            enteredPin = ""
            currentScreenMode = LetsLinkScreenMode.SCANNER
        } else {
            pinError = "Incorrect PIN. Please enter your valid LetsTalkh PIN."
        }
    }

    /**
     * Builds and stores a device record from the scanned text, then returns to the list view.
     */
    fun onQrScanned(rawText: String) {
        // Parse client and browser metadata
        var clientName = "Google Chrome (Windows)"
        var browserType = "CHROME"

        try {
            // Text wrapped in braces is read as JSON with "client" and "browser" keys. Other text
            // is matched by substring, checking mac or safari before firefox. Text that matches
            // nothing keeps the defaults.
            if (rawText.startsWith("{") && rawText.endsWith("}")) {
                val jsonObj = JSONObject(rawText)
                clientName = if (jsonObj.has("client")) jsonObj.optString("client", "Google Chrome (Windows)") else "Google Chrome (Windows)"
                // The browser type is upper-cased, so a JSON value of "firefox" gives "FIREFOX",
                // the same as the text-matching branch.
                browserType = if (jsonObj.has("browser")) jsonObj.optString("browser", "CHROME").uppercase() else "CHROME"
            } else {
                // Secondary text matching fallback
                if (rawText.contains("mac", ignoreCase = true) || rawText.contains("safari", ignoreCase = true)) {
                    clientName = "Safari (Mac)"
                    browserType = "SAFARI"
                } else if (rawText.contains("firefox", ignoreCase = true)) {
                    clientName = "Mozilla Firefox (Windows)"
                    browserType = "FIREFOX"
                }
            }
        } catch (e: Exception) {
            // Defaults
        }

        // Each scan gets a new random id, so scanning the same code twice adds two entries.
        val deviceId = UUID.randomUUID().toString()
        val currentTime = System.currentTimeMillis()
        val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
        // The time uses the device locale and is lowercased, so "3:05 PM" becomes "3:05 pm".
        val timeText = "Last checked in today at ${sdf.format(Date()).lowercase()}"

        val newDevice = LinkedDeviceInfo(
            deviceId = deviceId,
            deviceName = clientName,
            linkedAt = currentTime,
            lastActiveFormatted = timeText,
            publicKeyHex = "", // No key found yet
            browserType = browserType
        )

        securePreferences.addLinkedDevice(newDevice)
        linkedDevices = securePreferences.getLinkedDevices()
        currentScreenMode = LetsLinkScreenMode.MAIN
    }

    /**
     * Does nothing when no device is chosen. Otherwise it removes the device by id, reloads the
     * list and clears the selection.
     */
    fun confirmLogout() {
        deviceToLogout?.let { dev ->
            securePreferences.removeLinkedDevice(dev.deviceId)
            linkedDevices = securePreferences.getLinkedDevices()
            deviceToLogout = null
        }
    }
}
