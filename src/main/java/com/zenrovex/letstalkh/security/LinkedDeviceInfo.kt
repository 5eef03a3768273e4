/*
 * Holds a linked device's identity, name, link time, last-activity text, public key hex and
 * browser type; only deviceId has no default.
 */
package com.zenrovex.letstalkh.security

data class LinkedDeviceInfo(
    val deviceId: String,
    val deviceName: String = "Google Chrome (Windows)",
    val linkedAt: Long = System.currentTimeMillis(),
    val lastActiveFormatted: String = "Last checked in today at 10:23 pm",
    val publicKeyHex: String = "",
    val browserType: String = "CHROME"
)
