/*
 * Describes one contact or group target; aliases default to its id.
 */
package com.zenrovex.letstalkh.ui.screens.home

data class FutureRecipient(
    val id: String,
    val name: String,
    val photo: String? = null,
    val group: Boolean = false,
    val aliases: Set<String> = setOf(id)
)
