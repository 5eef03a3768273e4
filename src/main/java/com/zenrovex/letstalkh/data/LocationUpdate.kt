/*
 * Pairs a shared location with the identifier of its message.
 */
package com.zenrovex.letstalkh.data

data class LocationUpdate(val messageId: String, val location: SharedLocation)
