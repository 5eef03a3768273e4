/*
 * Request body for creating a group, naming its creator and initial members by pin.
 */
package com.zenrovex.letstalkh.data.network

data class CreateGroupRequestBody(
    val name: String,
    val description: String,
    val creator_pin: String,
    val member_pins: List<String>,
    val profile_pic_url: String? = null,
)
