/*
 * Holds the id and status string that come back for a chat report.
 */
package com.zenrovex.letstalkh.data.network

data class ChatReportResponse(
    val id: String,
    val status: String,
)
