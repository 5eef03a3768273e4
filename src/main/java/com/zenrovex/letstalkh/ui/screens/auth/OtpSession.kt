/*
 * Immutable record of a one-time code sent to an email address, with expiry and resend deadlines
 * in epoch-style milliseconds turned into whole seconds left.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import kotlin.ranges.coerceAtLeast

data class OtpSession(
    val email: String = "",
    val expiresAt: Long = 0,
    val resendAt: Long = 0,
    val sending: Boolean = false
) {
    fun expirySeconds(now: Long): Int = remaining(expiresAt, now)
    fun resendSeconds(now: Long): Int = remaining(resendAt, now)
    fun canResend(now: Long): Boolean = !sending && now >= resendAt

    /**
     * expiresIn is in seconds and raised to at least 1; resending opens 60 s after now, and
     * sending resets to false.
     */
    fun delivered(email: String, expiresIn: Int, now: Long): OtpSession = OtpSession(
        email = email,
        expiresAt = now + expiresIn.coerceAtLeast(1) * 1000L,
        resendAt = now + 60_000L
    )

    /**
     * Rounds up: 1 ms or 1000 ms left gives 1, 1001 ms gives 2, and a passed deadline gives 0.
     */
    private fun remaining(deadline: Long, now: Long): Int = ((deadline - now).coerceAtLeast(0L) + 999L)
        .div(1000L)
        .toInt()
}
