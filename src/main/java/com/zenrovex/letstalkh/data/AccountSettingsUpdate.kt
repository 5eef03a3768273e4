/*
 * Carries the account fields as nullable values that all default to null, plus a
 * verification_token field that AccountSettings lacks.
 */
package com.zenrovex.letstalkh.data

data class AccountSettingsUpdate(
    val biodata: String? = null,
    val brainchild: String? = null,
    val date_of_birth: String? = null,
    val email: String? = null,
    val verification_token: String? = null,
    val privacy: Map<String, AudienceRule>? = null,
)
