/*
 * Holds an acknowledgement's type string and an optional, nullable message id.
 */
package com.zenrovex.letstalkh.data.repository

data class OutgoingAcknowledgement(
    val type: String,
    val messageId: String?
)
