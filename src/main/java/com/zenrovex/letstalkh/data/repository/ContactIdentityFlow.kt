/*
 * Wraps a flow of message lists as a cold flow of ContactIdentitySharing. Nothing is read until
 * collection starts, and each collect call subscribes to the source again with a new
 * ContactIdentityCollector.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.ContactIdentitySharing
import com.zenrovex.letstalkh.data.MessageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactIdentityFlow(
    private val source: Flow<List<MessageEntity>>,
    private val localName: String,
    private val localEmail: String,
    private val remoteName: String,
    private val remoteEmail: String
) : Flow<ContactIdentitySharing> {
    /**
     * Suspends for as long as the source runs. Each list the source emits produces one downstream
     * value, built from the four ids held here.
     */
    override suspend fun collect(downstream: FlowCollector<ContactIdentitySharing>) {
        source.collect(
            ContactIdentityCollector(
                downstream = downstream,
                localName = localName,
                localEmail = localEmail,
                remoteName = remoteName,
                remoteEmail = remoteEmail
            )
        )
    }
}
