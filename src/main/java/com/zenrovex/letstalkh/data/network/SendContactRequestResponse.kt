/*
 * Reply to sending a contact request, giving its numeric id and status.
 */
package com.zenrovex.letstalkh.data.network

data class SendContactRequestResponse(
    val message: String,
    val request_id: Int,
    val status: String
)
