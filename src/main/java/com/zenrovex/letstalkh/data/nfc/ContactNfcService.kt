/*
 * Forwards each command APDU from host card emulation to a ContactNfcCard on the process-wide
 * share store, and refuses while the device is locked or not interactive.
 */
package com.zenrovex.letstalkh.data.nfc

import android.app.KeyguardManager
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.PowerManager

class ContactNfcService : HostApduService() {
    private val card = ContactNfcCard(contactNfcSharing)

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        val powerManager = getSystemService(PowerManager::class.java)
        if (
            keyguardManager?.isDeviceLocked != false ||
            powerManager?.isInteractive != true
        ) {
            card.reset()
            return ContactNfcProtocol.unavailable()
        }
        return card.respond(commandApdu)
    }

    override fun onDeactivated(reason: Int) { card.reset() }
}
