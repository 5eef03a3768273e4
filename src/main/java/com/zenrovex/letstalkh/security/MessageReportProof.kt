/*
 * Pairs an opening string with a receipt string for a message report.
 */
package com.zenrovex.letstalkh.security

data class MessageReportProof(
    val opening: String,
    val receipt: String,
)
