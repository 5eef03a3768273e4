/*
 * An immutable record of one upgrade request, replaced through copy when it is approved.
 */
package com.zenrovex.letstalkh.call

data class VideoUpgradeRequest(val id: String, val incoming: Boolean, internal val expiresAt: Long, val approved: Boolean = false)
