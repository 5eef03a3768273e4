/*
 * Sets up the master key from PIN 1234 through PinKeyDerivation and SecurePreferences. The first
 * test checks that unlocking yields the same 32 bytes each time and that they equal an Argon2i
 * v1.3 hash of the PIN under the stored salt. It also checks that a wrong PIN throws and counts
 * one failure, and that the stored names do not show in the preferences file. The second test
 * deletes the keystore master key between two SecurePreferences instances and checks that both
 * resulting files hide the salt name.
 */
package com.zenrovex.letstalkh.security

import androidx.security.crypto.MasterKey
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The PIN unlocks the Argon2 key wrapped in the keystore (stand-ins), stored in encrypted preferences. */
@RunWith(RobolectricTestRunner::class)
class PinUnlockTest {
    @Test
    fun pinUnlocksTheArgon2KeyWrappedInTheKeystore() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = SecurePreferences(context)
        val pins = PinKeyDerivation(prefs, KeyStoreManager())
        pins.setupMasterKey("1234")
        val key = pins.unlockWithPin("1234")
        assertEquals(32, key.size)
        assertArrayEquals(key, pins.unlockWithPin("1234"))

        // The key is recomputed here independently, using the salt read back from the preferences.
        val argon2i = ByteArray(32) // the Argon2 path ran, not the PBKDF2 fallback
        Argon2BytesGenerator().apply {
            init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_i).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(3).withMemoryAsKB(65_536).withParallelism(4).withSalt(prefs.getOrCreateArgon2Salt()).build())
        }.generateBytes("1234".toByteArray(), argon2i)
        assertArrayEquals(argon2i, key)

        assertThrows(SecurityException::class.java) { pins.unlockWithPin("4321") }
        // One wrong PIN leaves the failed count at exactly 1.
        assertEquals(1, prefs.getFailedAuthCount())

        val prefsDir = File(context.dataDir, "shared_prefs") // the encrypted file, not the plain fallback
        val xml = File(prefsDir, "letstalkh_secure_prefs.xml").readText()
        // None of the stored names appear in the XML text, and the fallback file was never
        // written.
        listOf("argon2_salt", "master_key_iv", "master_key_cipher", "failed_auth_count").forEach { assertFalse(it, it in xml) }
        assertFalse(File(prefsDir, "letstalkh_prefs_fallback.xml").exists())
    }

    @Test
    fun afterTheKeystoreLosesItsKeyTheStoreItFallsBackOnIsEncryptedToo() {
        val context = RuntimeEnvironment.getApplication()
        SecurePreferences(context).getOrCreateArgon2Salt()
        // Removes the default androidx security master-key alias, so the next SecurePreferences
        // cannot open the first file and has to use another.
        java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        SecurePreferences(context).getOrCreateArgon2Salt()
        val files = File(context.dataDir, "shared_prefs").listFiles()!!.filter { it.name.startsWith("letstalkh") }
        // Exactly two letstalkh files exist: the original and the one the second instance fell
        // back to.
        assertEquals(2, files.size)
        files.forEach { assertFalse(it.name, "argon2_salt" in it.readText()) }
    }
}
