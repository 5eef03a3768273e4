/*
 * A Ticket holds the old phone's address, port and a random secret. MigrationQr.create seals it
 * into QR text under a recovery code, and optionally an account master key, as of a given time.
 * open needs that code or master key and a time before the validity window ends, and rebuilds an
 * equal ticket.
 */
package com.zenrovex.letstalkh.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.InetAddress

/** Moving the account: the old phone's QR tells the new phone where and how to fetch the archive. */
class MigrationQrTest {
    /**
     * A fixed millisecond clock lets expiry be tested without real time passing.
     */
    private val now = 1_700_000_000_000L
    private val ticket = MigrationQr.Ticket(InetAddress.getByName("192.0.2.7"), 48_123, MigrationQr.randomSecret())

    @Test
    fun newPhoneOpensTheQrWithTheMigrationCode() {
        val code = RecoveryCodes.generate()
        val qr = MigrationQr.create(ticket, code, now)
        // The code is accepted lowercased and with spaces in place of dashes, and one second later
        // the QR is still valid.
        val opened = MigrationQr.open(qr, code.lowercase().replace("-", " "), now + 1_000)
        assertEquals(ticket.address, opened.address)
        assertEquals(ticket.port, opened.port)
        assertArrayEquals(ticket.secret, opened.secret)
        // password() gives the same bytes from the original and the reopened ticket.
        assertArrayEquals(ticket.password(), opened.password())
    }

    @Test
    fun dualQrOpensWithTheMasterKeyToo() {
        // encode takes a PIN and a 128-character hex string (16 characters repeated 8 times).
        val master = AccountMasterKey.encode("LT123456", "0123456789abcdef".repeat(8))
        // This QR is also sealed under a fresh recovery code, yet the master key alone opens it.
        val qr = MigrationQr.create(ticket, RecoveryCodes.generate(), now, master)
        assertArrayEquals(ticket.secret, MigrationQr.open(qr, master, now).secret)
    }

    @Test
    fun wrongCodeExpiredOrDamagedQrIsRefused() {
        val code = RecoveryCodes.generate()
        val qr = MigrationQr.create(ticket, code, now)
        assertThrows(IllegalArgumentException::class.java) { MigrationQr.open(qr, RecoveryCodes.generate(), now) }
        // At exactly now plus validityMillis the QR counts as expired, so the window excludes its
        // end.
        assertThrows(MigrationQrExpired::class.java) { MigrationQr.open(qr, code, now + MigrationQr.validityMillis) }
        // Swaps the character at index 20 for a different letter.
        val damaged = qr.substring(0, 20) + (if (qr[20] == 'A') 'B' else 'A') + qr.substring(21)
        assertThrows(IllegalArgumentException::class.java) { MigrationQr.open(damaged, code, now) }
        // The two inputs differ in the last character, 0 against R, and only the first is refused.
        assertNull(RecoveryCodes.normalize("ABCD-EFGH-JKLM-NPQ0"))
        assertNotNull(RecoveryCodes.normalize("abcd efgh jklm npqr"))
    }
}
