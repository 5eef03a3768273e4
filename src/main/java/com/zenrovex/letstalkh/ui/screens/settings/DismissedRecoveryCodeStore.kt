package com.zenrovex.letstalkh.ui.screens.settings

import android.content.Context
import java.security.MessageDigest

/**
 * Remembers, per account, the recovery code the user already holds, so it need not be shown to
 * them again; a migration import registers the code that was typed to unlock it. Only a SHA-256
 * digest of the code is kept, never the code itself.
 */
internal object DismissedRecoveryCodeStore {
    private const val FILE_NAME = "dismissed_recovery_codes"

    /** A null code forgets whatever was registered for [userId] before. */
    fun register(context: Context, userId: String, code: String?) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        if (code == null) {
            editor.remove(userId)
        } else {
            // The digest is stored as lowercase hex, e.g. the byte 0x0a becomes "0a".
            val digest = MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))
            editor.putString(userId, digest.joinToString("") { "%02x".format(it) })
        }
        editor.apply()
    }
}
