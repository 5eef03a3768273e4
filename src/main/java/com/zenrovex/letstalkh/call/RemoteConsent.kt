/*
 * Holds a remote party's screenshot and recording permissions, each false by default.
 */
package com.zenrovex.letstalkh.call

data class RemoteConsent(
    val screenshotAllowed: Boolean = false,
    val voiceRecordAllowed: Boolean = false,
    val videoRecordAllowed: Boolean = false,
)
