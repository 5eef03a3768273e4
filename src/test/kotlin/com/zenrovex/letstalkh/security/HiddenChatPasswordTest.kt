/*
 * Checks that ChatPassword.create makes a salted verifier that verify accepts only for the same
 * password, while a changed tail after the colon, a string without that form and a blank password
 * are all refused.
 */
package com.zenrovex.letstalkh.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A chat hidden behind a password opens with that password only. */
class HiddenChatPasswordTest {
    @Test
    fun hiddenChatOpensWithItsPasswordOnly() {
        val verifier = ChatPassword.create("tulip 42")
        assertTrue(ChatPassword.verify("tulip 42", verifier))
        assertFalse(ChatPassword.verify("tulip 43", verifier))
        assertNotEquals(verifier, ChatPassword.create("tulip 42")) // salted
        // Keeps the part before the first colon and replaces the rest, which verify rejects.
        assertFalse(ChatPassword.verify("tulip 42", verifier.substringBefore(':') + ":AAAA"))
        assertFalse(ChatPassword.verify("tulip 42", "not a verifier"))
        // A password of only spaces is rejected at creation.
        assertThrows(IllegalArgumentException::class.java) { ChatPassword.create("  ") }
    }
}
