/*
 * Wraps a list of contact requests together with a count that is sent alongside the list.
 */
package com.zenrovex.letstalkh.data.network

data class ContactRequestsListResponse(
    val requests: List<ContactRequestDto>,
    val count: Int
)
