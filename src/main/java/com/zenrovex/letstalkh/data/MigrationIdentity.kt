/*
 * Bundles a PIN, user id, key pair, name and optional profile picture settings. validate throws
 * IllegalArgumentException from require when any part is malformed.
 */
package com.zenrovex.letstalkh.data

import java.util.UUID

data class MigrationIdentity(
	val pin: String,
	val userId: String,
	val publicKey: String,
	val privateKey: String,
	val name: String,
	val profilePicUrl: String? = null,
	val profilePicPrivacy: String? = null
) {
	fun validate() {
		// runCatching turns a UUID parse exception into a failed check, so only require's
		// exception leaves this method.
		require(ContactQr.validPin(pin) && runCatching { UUID.fromString(userId) }.isSuccess) { "Invalid migration identity" }
		// The private key carries the public key in its last 64 hex characters.
		require(publicKey.matches(Regex("[0-9a-fA-F]{64}")) &&
			privateKey.matches(Regex("[0-9a-fA-F]{128}")) &&
			privateKey.takeLast(64).equals(publicKey, ignoreCase = true)) { "Invalid migration identity keys" }
	}
}
