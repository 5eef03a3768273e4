package com.zenrovex.letstalkh.security

import android.util.Log

import java.util.Arrays

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlin.text.Charsets

import org.signal.argon2.Argon2
import org.signal.argon2.MemoryCost
import org.signal.argon2.Version

/**
 * PinKeyDerivation PIN verification engine via Argon2id.
 *
 * - Key Generation & Verification are decoupled:
 *   • [setupMasterKey]  — derives Argon2id key, wraps it in hardware Keystore, saves to SecurePreferences.
 *   • [unlockWithPin]   — re-derives key using stored salt and checks if it matches the unwrapped master key.
 *   • [isMasterKeySetUp] — returns true if a wrapped key is present in SecurePreferences.
 */
class PinKeyDerivation(
    private val securePreferences: SecurePreferences,
    private val keyStoreManager: KeyStoreManager
) {
    companion object {
        private const val TAG = "PinKeyDerivation"

        private const val DERIVED_KEY_LENGTH_BITS = 256

        // Fallback when native Argon2 is unavailable
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val PBKDF2_ITERATIONS  = 310_000
    }

    /**
     * Runs the slow Argon2id key derivation and wraps the result in hardware Keystore.
     */
    fun setupMasterKey(pin: String) {
        var wrappingKey: ByteArray? = null
        try {
            keyStoreManager.generateMasterKeyIfNeeded()

            // The salt must stay the same between setup and unlock. A new salt makes every PIN
            // fail to match.
            val salt = securePreferences.getOrCreateArgon2Salt()
            wrappingKey = deriveKeyFromPin(pin, salt)

            // The PIN-derived key itself is wrapped. unlockWithPin re-derives it and compares it
            // with the unwrapped copy.
            val (iv, encryptedData) = keyStoreManager.encryptData(wrappingKey)
            securePreferences.saveWrappedMasterKey(
                iv,
                encryptedData
            )
            Log.d(TAG, "Master key derived and wrapped in hardware Keystore")
        } finally {
            wrappingKey?.let { Arrays.fill(it, 0) }
        }
    }

    /**
     * Derives the PIN-based key and checks if it successfully decrypts and matches the hardware Keystore unwrapped master key.
     *
     * @param pin    Raw PIN string from user input.
     * @return A copy of the verified 32-byte PIN-derived key.
     */
    @Synchronized
    fun unlockWithPin(pin: String): ByteArray {
        // Checked before the slow derivation, so a locked app never runs it.
        requireWipeThresholdNotReached()
        val derivedKey = try {
            val salt = securePreferences.getOrCreateArgon2Salt()
            deriveKeyFromPin(pin, salt)
        } catch (e: Exception) {
            // A SecurityException passes through with its message, and anything else becomes a
            // generic authentication error.
            if (e is SecurityException) throw e
            throw SecurityException("Authentication error", e)
        }

        try {
            val ivCombinedBase64 = securePreferences.getWrappedMasterKeyIv()
                ?: throw SecurityException("No master key found. Registration required.")
            val dataCombinedBase64 = securePreferences.getWrappedMasterKeyCipher()
                ?: throw SecurityException("No master key found. Registration required.")
            
            val unwrappedMasterKey = keyStoreManager.decryptData(ivCombinedBase64, dataCombinedBase64)
            val isMatch = Arrays.equals(derivedKey, unwrappedMasterKey)
            Arrays.fill(unwrappedMasterKey, 0)
            if (!isMatch) {
                // Only a key mismatch counts as a failure. Missing or undecryptable stored data
                // does not raise the counter.
                val failures = securePreferences.incrementFailedAuth()
                Log.w(TAG, "Authentication failed. Attempt $failures of 5.")
                throw SecurityException("PIN verification failed")
            }
            securePreferences.resetFailedAuth()
            // A copy is returned because derivedKey is zeroed in finally. The caller owns the copy
            // and should wipe it.
            return derivedKey.copyOf()
        } catch (e: Exception) {
            if (e is SecurityException) throw e
            throw SecurityException("Authentication error", e)
        } finally {
            Arrays.fill(derivedKey, 0)
        }
    }

    /**
     * Retrieve and unwrap the master key from hardware Keystore without requiring the PIN.
     *
     * @return The unwrapped master key.
     */
    @Synchronized
    fun unlockWithoutPin(deviceAuthenticated: Boolean = false): ByteArray {
        // Even the PIN-less path is refused once five failures are recorded.
        requireWipeThresholdNotReached()
        val ivCombinedBase64 = securePreferences.getWrappedMasterKeyIv()
            ?: throw SecurityException("No master key found. Registration required.")
        val dataCombinedBase64 = securePreferences.getWrappedMasterKeyCipher()
            ?: throw SecurityException("No master key found. Registration required.")
        val unwrappedMasterKey = keyStoreManager.decryptData(ivCombinedBase64, dataCombinedBase64)
        // A device-credential unlock clears the auth-failure counter.
        if (deviceAuthenticated) securePreferences.resetFailedAuth()
        // The caller owns the returned key and must zero it.
        return unwrappedMasterKey
    }

    private fun requireWipeThresholdNotReached() {
        // Five failures lock both unlock paths. Only a correct PIN or a device-authenticated
        // unlock resets the count.
        if (securePreferences.getFailedAuthCount() >= 5) {
            throw SecurityException("App unlock is disabled")
        }
    }

    /**
     * Derives a 256-bit key from the user-entered PIN.
     *
     * Tries native Argon2id first via the org.signal argon2 library:
     *   iterations=3, memory=64 MB, parallelism=4, hashLength=32 bytes
     * Falls back to PBKDF2-SHA256 with 310,000 iterations if Argon2 unavailable.
     *
     * @param pin   Raw PIN string.
     * @param salt  Random salt.
     * @return      32-byte derived key (caller must zero after use).
     */
    private fun deriveKeyFromPin(pin: String, salt: ByteArray): ByteArray {
        val pinBytes = pin.toByteArray(Charsets.UTF_8)
        try {
            try {
                // Only a LinkageError, meaning the native library is missing, sends derivation to
                // PBKDF2. Other failures propagate. 65,536 KiB is 64 MiB per derivation.
                val argon2 = Argon2.Builder(Version.V13)
                    .iterations(3)
                    .memoryCost(MemoryCost.KiB(65_536)) // 64 MB
                    .parallelism(4) 
                    .hashLength(32) // 32-byte hash
                    .build()

                val result = argon2.hash(pinBytes, salt)
                Log.d(TAG, "Successfully derived 32-byte master key via native Signal Argon2id")
                return result.hash 
            } catch (e: LinkageError) {
                // Fallback if native Argon2 is unavailable.
                Log.w(TAG, "Native Argon2id KDF unavailable (${e.javaClass.simpleName}: ${e.message}). Falling back to PBKDF2-SHA256 (310k iterations).")

                // The two paths give different keys for the same PIN and salt, so unlock only
                // matches a key wrapped through the same path.
                val pinChars = pin.toCharArray()
                try {
                    val spec = PBEKeySpec(
                        pinChars, salt, PBKDF2_ITERATIONS, DERIVED_KEY_LENGTH_BITS
                    )
                    return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
                        .generateSecret(spec)
                        .encoded
                } finally {
                    Arrays.fill(pinChars, '\u0000')
                }
            }
        } finally {
            // The pin String itself cannot be wiped, only these byte and char copies.
            Arrays.fill(pinBytes, 0)
        }
    }

    fun isMasterKeySetUp(): Boolean = securePreferences.hasMasterKey()
}
