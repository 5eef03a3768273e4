/*
 * Says whether identity sharing is available, whether name and email are shared, and their values.
 */
package com.zenrovex.letstalkh.data

data class ContactIdentitySharing(
    val available: Boolean = false,
    val sharingName: Boolean = false,
    val sharingEmail: Boolean = false,
    val sharedName: String? = null,
    val sharedEmail: String? = null,
)
