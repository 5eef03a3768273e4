/*
 * Wraps a recovery token; internal makes it readable only within this module.
 */
package com.zenrovex.letstalkh.data.network

class RecoverySettingsSession(
    internal val token: String
)
