/*
 * Holds a nullable verifier and a set of aliases, with no behavior.
 */
package com.zenrovex.letstalkh.security

data class HiddenChatProtection(
    val verifier: String?,
    val aliases: Set<String>
)
