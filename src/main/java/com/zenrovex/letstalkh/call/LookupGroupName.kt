/*
 * Returns the matching group's name, or null when no group has this id.
 */
package com.zenrovex.letstalkh.call

private suspend fun GroupCallManager.lookupGroupName(id: String): String? =
    db.groupDao().getGroupById(id)?.name
