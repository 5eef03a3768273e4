/*
 * Wraps the blocked-account list, which defaults to empty when none is given.
 */
package com.zenrovex.letstalkh.data

data class BlockedAccountsResponse(
    val contacts: List<BlockedAccount> = emptyList(),
)
