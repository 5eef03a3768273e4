/*
 * Exercises three ways of handing over a contact: ContactQr turns a PIN and public key into
 * scannable text and an invitation link and parses them back; ContactNfcProtocol talks to
 * ContactNfcService by passing command APDUs straight to processCommandApdu; and SharedChatContact
 * encodes a plain-text card. The invitation the service serves comes from the top-level
 * contactNfcSharing value, not from the service instance, so each NFC test starts its own session
 * before any tap. A session that has been read once refuses a second read.
 */
package com.zenrovex.letstalkh.data

import android.app.KeyguardManager
import com.zenrovex.letstalkh.data.nfc.ContactNfcException
import com.zenrovex.letstalkh.data.nfc.ContactNfcProtocol
import com.zenrovex.letstalkh.data.nfc.ContactNfcService
import com.zenrovex.letstalkh.data.nfc.contactNfcSharing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Passing a contact on: QR code and invitation link, NFC tap, contact card in a chat. */
@RunWith(RobolectricTestRunner::class)
class ContactExchangeTest {
    /**
     * A 64-character lowercase hex key; the first test passes it in uppercase and expects it back
     * lowercase, so parsing lowercases the key.
     */
    private val key = "ab".repeat(32)

    @Test
    fun qrCodeAndInvitationLinkGiveThePinAndKey() {
        // The PIN goes in padded with spaces and in lowercase and comes out trimmed and
        // uppercased, so " lt123456 " becomes LT123456.
        val scanned = ContactQr.parse(ContactQr.encode(" lt123456 ", key.uppercase())).getOrThrow()
        assertEquals(ContactQrIdentity("LT123456", key), scanned)
        // invitationLink uppercases the PIN as well; the link carries no key, so only the pin is
        // checked after parsing it.
        val link = ContactQr.invitationLink("lt123456")
        assertEquals("https://www.invite-link.example/invite/LT123456", link)
        assertEquals("LT123456", ContactQr.parse(link).getOrThrow().pin)
        // The custom-scheme form with pin and key query parameters is accepted too.
        assertEquals(key, ContactQr.parse("letstalkh://add?pin=LT654321&key=$key").getOrThrow().publicKeyHex)
    }

    @Test
    fun foreignOrMalformedCodesAreRefused() {
        // Each of these is refused: an invitation on a different host, a repeated pin parameter, a
        // PIN with only five digits, and a key that is not hex.
        assertTrue(ContactQr.parse("https://evil.example/invite/LT123456").isFailure)
        assertTrue(ContactQr.parse("letstalkh://add?pin=LT123456&pin=LT654321").isFailure)
        assertTrue(ContactQr.parse("letstalkh://add?pin=LT12345").isFailure)
        assertTrue(ContactQr.parse("letstalkh://add?pin=LT123456&key=xyz").isFailure)
        // Unlike parse, invitationLink throws instead of returning a failure when the LT prefix is
        // missing.
        assertThrows(IllegalArgumentException::class.java) { ContactQr.invitationLink("123456") }
    }

    @Test
    fun nfcTapHandsTheSharedInvitationOverOnce() {
        val service = Robolectric.buildService(ContactNfcService::class.java).create().get()
        val invitation = ContactNfcProtocol.invitation("LT123456", key)
        // The returned session's completed flow turns true once the invitation has been read.
        val session = contactNfcSharing.start(invitation)
        // The reader identifies as LT999999, a PIN different from the one inside the invitation.
        val tap = { ContactNfcProtocol.receive("LT999999") { service.processCommandApdu(it, null) } }

        assertEquals(invitation, tap())
        assertTrue(session.completed.value)
        // A second read of the same session throws, so the invitation is handed over only once.
        assertThrows(ContactNfcException::class.java) { tap() }
        // your own card is refused
        contactNfcSharing.start(invitation)
        // Even with a fresh session, a reader whose PIN equals the PIN inside the invitation gets
        // an exception.
        assertThrows(ContactNfcException::class.java) {
            ContactNfcProtocol.receive("LT123456") { service.processCommandApdu(it, null) }
        }
    }

    @Test
    fun nfcCardStaysSilentWhileTheDeviceIsLocked() {
        val service = Robolectric.buildService(ContactNfcService::class.java).create().get()
        contactNfcSharing.start(ContactNfcProtocol.invitation("LT123456", key))
        // Marking the keyguard locked is the only change from the successful tap above, and it is
        // enough for the read to throw.
        shadowOf(service.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertThrows(ContactNfcException::class.java) {
            ContactNfcProtocol.receive("LT999999") { service.processCommandApdu(it, null) }
        }
    }

    @Test
    fun contactCardSharedInAChatDecodesToTheSameContact() {
        // create replaces the line break in the name with a space and uppercases the PIN; the !!
        // is needed because create can return null.
        val card = SharedChatContact.create("Ada\nLovelace", "lt123456")!!
        assertEquals("LetsTalkh contact\nAda Lovelace\nPIN: LT123456", card.encode())
        assertEquals(card, SharedChatContact.decode(card.encode()))
        // decode does not uppercase the PIN the way create does, so a card holding a lowercase PIN
        // decodes to null.
        assertNull(SharedChatContact.decode("LetsTalkh contact\nAda\nPIN: lt123456"))
        val vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Ada\nNOTE:LetsTalkh PIN LT123456\n" +
            "URL:letstalkh://contact?pin=LT123456\nEND:VCARD"
        // decodeLegacyVCard takes the PIN from a vCard 3.0 text.
        assertEquals("LT123456", SharedChatContact.decodeLegacyVCard(vcard)?.pin)
    }
}
