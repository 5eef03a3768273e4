/*
 * Pairs a stored message with the peer name shown alongside it.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.MessageEntity

data class StarredMessageItem(
    val message: MessageEntity,
    val peerName: String
)
