/*
 * Holds the server's reply to group creation: message, new group id, optional group details.
 */
package com.zenrovex.letstalkh.data.network

data class CreateGroupResponseBody(val message: String, val group_id: String, val group: GroupDto? = null)
