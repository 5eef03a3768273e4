/*
 * Wraps a single group id and has no other fields.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityGroupBody(val group_id: String)
