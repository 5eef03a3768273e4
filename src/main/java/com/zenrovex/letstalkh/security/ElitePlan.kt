/*
 * Maps a billing description to one of two fixed labels and computes when a subscription period
 * ends by adding one month or one year in UTC.
 */
package com.zenrovex.letstalkh.security

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

object ElitePlan {
    const val MONTHLY_BILLING_MODEL = "USD 5 per month"
    const val ANNUAL_BILLING_MODEL = "$20 per year"

    fun currentBillingModel(value: String?) = when {
        // Null or empty input falls through to the monthly label; text containing "year" or
        // "annual" in any letter case selects annual.
        value.orEmpty().contains("year", ignoreCase = true) || value.orEmpty().contains("annual", ignoreCase = true) -> ANNUAL_BILLING_MODEL
        else -> MONTHLY_BILLING_MODEL
    }

    fun periodEndsAt(now: Long = System.currentTimeMillis(), annual: Boolean = false): Long {
        // Calendar arithmetic in UTC: one month after 31 January clamps to the last day of
        // February.
        val zone = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)
        val end = if (annual) zone.plusYears(1) else zone.plusMonths(1)
        return end.toInstant().toEpochMilli()
    }

    fun subscriptionEndsAt(billingModel: String, now: Long = System.currentTimeMillis()): Long {
        // Only "year" selects annual here, so ANNUAL_BILLING_MODEL qualifies but text containing
        // only "annual" gets a monthly period.
        return periodEndsAt(now, annual = billingModel.contains("year", ignoreCase = true))
    }

    internal fun isActive(enabled: Boolean, expiryAt: Long, now: Long): Boolean {
        // An expiry equal to now already counts as inactive.
        return enabled && expiryAt > now
    }
}
