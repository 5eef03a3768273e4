/*
 * Turns each list of message rows into one ContactIdentitySharing value. Rows are looked up by
 * message id: the two local flags are true only when the matching row's content is exactly
 * "enabled", and the two remote values pass through unless the row is missing or its content is
 * blank.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.ContactIdentitySharing
import com.zenrovex.letstalkh.data.MessageEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ContactIdentityCollector(
    private val downstream: FlowCollector<ContactIdentitySharing>,
    private val localName: String,
    private val localEmail: String,
    private val remoteName: String,
    private val remoteEmail: String
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // If several rows share a message id, associateBy keeps the last one, so later rows in the
        // list win.
        val byMessageId = value.associateBy { it.messageId }
        downstream.emit(
            ContactIdentitySharing(
                true,
                byMessageId[localName]?.content == "enabled",
                byMessageId[localEmail]?.content == "enabled",
                byMessageId[remoteName]?.content?.takeIf { it.isNotBlank() },
                byMessageId[remoteEmail]?.content?.takeIf { it.isNotBlank() }
            )
        )
    }
}
