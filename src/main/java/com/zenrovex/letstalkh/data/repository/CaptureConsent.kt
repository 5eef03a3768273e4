/*
 * Three capture permissions, each false unless set.
 */
package com.zenrovex.letstalkh.data.repository

data class CaptureConsent(
    val screenshotAllowed: Boolean = false,
    val voiceRecordAllowed: Boolean = false,
    val videoRecordAllowed: Boolean = false,
)
