/*
 * Identifies a withdrawn message together with its send time and change time.
 */
package com.zenrovex.letstalkh.data

data class MessageWithdrawal(
	val messageId: String,
	val sentAt: Long,
	val changedAt: Long
)
