/*
 * Generic group reply: a message plus an optional group id that callers must null-check.
 */
package com.zenrovex.letstalkh.data.network

data class GenericGroupResponse(val message: String, val group_id: String? = null)
