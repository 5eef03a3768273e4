/*
 * Request body listing the member pins to add to a group.
 */
package com.zenrovex.letstalkh.data.network

data class AddGroupMembersBody(val member_pins: List<String>)
