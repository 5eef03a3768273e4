/*
 * Checks the Elite membership state on the server and, when an order is given, polls up to 20
 * times five seconds apart until that order settles. Each attempt calls
 * activity.requestEliteMembership. A result stores the expiry in securePreferences, clears the
 * matching pending order and reports the outcome in a toast, while a failed attempt just moves on
 * to the next one.
 */
package com.zenrovex.letstalkh

import android.widget.Toast

import com.google.gson.JsonParseException

import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun pollEliteMembership(
    activity: MainActivity,
    order: String?,
    account: String?,
    announcePending: Boolean
) {
    // Without an order a single check is enough; with one, poll until it settles.
    val maxAttempts = if (order == null) 1 else 20
    repeat(maxAttempts) { attempt ->
        val response = try {
            // A request slower than eight seconds gives null, handled like an IO or parse failure:
            // nothing changes and, with an order, another attempt follows the delay.
            withTimeoutOrNull(8_000) {
                activity.requestEliteMembership(order)
            }
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
        // Stops quietly if the signed-in user changed while the request ran, so results are not
        // written for a different account.
        if (activity.securePreferences.userId != account) return
        // A 404 for a named order drops it as pending if it is the stored one, then calls
        // refreshEliteMembership with no order.
        if (response != null && response.code() == 404 && order != null) {
            if (activity.securePreferences.pendingEliteOrder() == order) {
                activity.securePreferences.setPendingEliteOrder(null)
            }
            activity.refreshEliteMembership(null, false)
            return
        }
        if (response != null && (response.code() == 401 || response.code() == 403)) {
            return
        }
        val status = response?.body()
        if (status != null) {
            activity.securePreferences.paidEliteExpiryAt = status.expiresAt
            val message = when (status.orderStatus) {
                "paid" -> if (status.purchaseType == "donation") {
                    "Your donation was confirmed. Thank you!"
                } else {
                    "Payment confirmed. Your Elite membership is active."
                }
                "test_paid" -> "PayFast sandbox payment confirmed."
                "failed" -> "PayFast could not complete the payment."
                "expired" -> "Checkout expired. Start a new checkout in LetsTalkh."
                else -> null
            }
            if (message != null) {
                if (activity.securePreferences.pendingEliteOrder() == order) {
                    activity.securePreferences.setPendingEliteOrder(null)
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                return
            }
            // attempt is zero-based, so this notice shows once, on the second attempt, after the
            // first five-second wait.
            if (announcePending && attempt == 1 && status.orderStatus == "pending") {
                Toast.makeText(activity, "Waiting for PayFast confirmation.", Toast.LENGTH_SHORT).show()
            }
        }
        // Null bodies and non-final states keep the loop going; "ready" ends it, and so does
        // having no order.
        if (order == null || status?.orderStatus == "ready") return
        delay(5_000)
    }
}
