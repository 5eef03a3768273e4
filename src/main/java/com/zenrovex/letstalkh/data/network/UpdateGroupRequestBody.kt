/*
 * Group update body; every field defaults to null, so callers set any subset.
 */
package com.zenrovex.letstalkh.data.network

data class UpdateGroupRequestBody(
    val name: String? = null,
    val description: String? = null,
    val profile_pic_url: String? = null
)
