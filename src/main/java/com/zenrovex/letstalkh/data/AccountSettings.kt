/*
 * Holds a user's account profile and per-field privacy rules, with a lookup that falls back to a
 * default audience when a field has no rule.
 */
package com.zenrovex.letstalkh.data

data class AccountSettings(
    val biodata: String = "",
    val brainchild: String = "",
    val date_of_birth: String = "",
    val email: String = "",
    val email_verified: Boolean = false,
    val privacy: Map<String, AudienceRule> = emptyMap(),
    val user_id: String = "",
    val pin: String = "",
    val public_key_hex: String = "",
) {
    /**
     * A missing key gets a fresh rule with no contacts: "name" or "photo" yields "everyone", and
     * any other field, such as "email", yields "contacts".
     */
    fun rule(field: String): AudienceRule =
        privacy[field] ?: AudienceRule(if (field == "name" || field == "photo") "everyone" else "contacts")
}
