/*
 * Returns a RatchetState for an X3DHHeader by passing it to bootstrapResponderState on this
 * repository.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.crypto.ratchet.RatchetState
import com.zenrovex.letstalkh.crypto.ratchet.X3DHHeader

internal suspend fun ChatRepository.bootstrapResponder(header: X3DHHeader): RatchetState =
    bootstrapResponderState(header)
