/*
 * Holds the server's answer on whether the device must be wiped.
 */
package com.zenrovex.letstalkh.data.network

data class DeviceSecurityResponse(val wipe_required: Boolean)
