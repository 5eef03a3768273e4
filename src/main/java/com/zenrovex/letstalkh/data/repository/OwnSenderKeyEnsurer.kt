/*
 * Persists a newly generated own sender key; a null argument does nothing.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity

internal suspend fun ChatRepository.ensureOwnSenderKey(generated: GroupSenderKeyEntity?) {
    generated?.let { key ->
        databaseHolder.groupSenderKeyDao().insert(key)
    }
}
