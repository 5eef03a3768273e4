/*
 * Stores and checks chat passwords as a salted PBKDF2-HMAC-SHA256 verifier. create draws a 32-byte
 * random salt and returns "base64(salt):base64(hash)". verify splits that string, re-derives the
 * hash from the same salt and ITERATIONS, and compares the two in constant time. Both paths go
 * through derive, which wipes its char copy of the password afterwards.
 */
package com.zenrovex.letstalkh.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object ChatPassword {
    private const val ITERATIONS = 310_000

    fun create(password: String): String {
        require(password.isNotBlank()) { "Enter a password" }
        val salt = ByteArray(32)
        SecureRandom().nextBytes(salt)
        return Base64.getEncoder().encodeToString(salt) + ":" +
            Base64.getEncoder().encodeToString(derive(password, salt))
    }

    fun verify(password: String, verifier: String): Boolean = runCatching {
        val parts = verifier.split(':')
        if (parts.size != 2 || password.isBlank()) return false
        val salt = Base64.getDecoder().decode(parts[0])
        val expected = Base64.getDecoder().decode(parts[1])
        // Both parts must hold 32 bytes, matching create's salt and the 256-bit key length.
        // Malformed Base64 throws, and runCatching turns that into false.
        if (salt.size != 32 || expected.size != 32) return false
        val actual = derive(password, salt)
        try {
            MessageDigest.isEqual(expected, actual)
        } finally {
            actual.fill(0)
        }
    }.getOrDefault(false)

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val passwordChars = password.toCharArray()
        val spec = PBEKeySpec(passwordChars, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            passwordChars.fill('\u0000')
            spec.clearPassword()
        }
    }
}
