/*
 * Round-trips 150,000 seeded random bytes through BackupCipher's streaming encrypt and decrypt
 * with a password. Four cases are each refused with their own exception: a wrong password, a
 * truncated backup, one flipped bit, and a password that is too short.
 */
package com.zenrovex.letstalkh.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.crypto.AEADBadTagException
import kotlin.random.Random

/** A chat backup written with a password reads back only with that password and only whole. */
class BackupCipherTest {
    /**
     * The fixed seed makes the data the same on every run.
     */
    private val data = Random(7).nextBytes(150_000) // three chunks

    private fun backup(password: String): ByteArray = ByteArrayOutputStream().also { out ->
        BackupCipher.encrypt(out, password.toCharArray()).use { it.write(data) }
    }.toByteArray()

    private fun restore(bytes: ByteArray, password: String) =
        BackupCipher.decrypt(ByteArrayInputStream(bytes), password.toCharArray()).use { it.readBytes() }

    @Test
    fun backupRestoresWithItsPassword() {
        assertArrayEquals(data, restore(backup("correct horse"), "correct horse"))
    }

    @Test
    fun wrongPasswordCutOrTamperedBackupIsRefused() {
        val bytes = backup("correct horse")
        assertThrows(AEADBadTagException::class.java) { restore(bytes, "wrong horse") }
        // Dropping the last 20 bytes surfaces as an IOException rather than an authentication
        // failure.
        assertThrows(IOException::class.java) { restore(bytes.copyOf(bytes.size - 20), "correct horse") }
        // Flips one bit of byte 100; even the right password then fails authentication.
        bytes[100] = (bytes[100].toInt() xor 1).toByte()
        assertThrows(AEADBadTagException::class.java) { restore(bytes, "correct horse") }
        // A five-character password is rejected when encrypting, before anything is written.
        assertThrows(IllegalArgumentException::class.java) { backup("short") }
    }
}
