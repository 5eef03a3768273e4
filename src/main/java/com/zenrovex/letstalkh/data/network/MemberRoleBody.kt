/*
 * Single role string sent to change a group or community member's role.
 */
package com.zenrovex.letstalkh.data.network

data class MemberRoleBody(val role: String)
