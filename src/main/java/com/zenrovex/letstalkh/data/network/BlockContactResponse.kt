/*
 * Response to a block request, holding only a status string.
 */
package com.zenrovex.letstalkh.data.network

data class BlockContactResponse(
    val status: String,
)
