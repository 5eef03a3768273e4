/*
 * Carries a signed device-security request: account id, action, issue time and signature.
 */
package com.zenrovex.letstalkh.data.network

data class DeviceSecurityBody(val account_id: String, val action: String, val issued_at: Long, val signature: String)
