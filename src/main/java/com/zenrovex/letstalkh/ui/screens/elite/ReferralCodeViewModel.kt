/*
 * Starts a website checkout: asks the API for a session with the referral code and purchase type,
 * turns a missing body into an error chosen by HTTP status, then records the session's order as
 * pending and opens its link. The earlier pending order is read first so it can be put back if no
 * activity handles the link.
 */
package com.zenrovex.letstalkh.ui.screens.elite

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.zenrovex.letstalkh.data.network.CheckoutPurpose
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ReferralCodeViewModel @Inject constructor(
    private val api: LetsTalkhApi,
    private val preferences: SecurePreferences,
) : ViewModel() {
    suspend fun openCheckout(
        context: Context,
        purpose: CheckoutPurpose,
        code: String = "",
    ) {
        val response = api.startEliteCheckout(
            mapOf("referral_code" to code, "purchase_type" to purpose.wireName),
        )
        // A missing body throws IllegalStateException; for example status 422 gives the
        // referral-code message, and any unlisted status gives the generic one.
        val session = response.body() ?: error(
            when (response.code()) {
                412 -> "Verify your email address in Settings to continue."
                422 -> "Check your referral code or choose Skip."
                429 -> "Please wait before trying checkout again."
                503 -> "Website checkout is currently unavailable. Please try again later."
                else -> "Could not start checkout. Please try again."
            },
        )
        // Both failures so far leave the stored pending order untouched, since it only changes
        // below.
        val uri = session.websiteUri(purpose) ?: error("The checkout link could not be verified.")
        val previousOrder = preferences.pendingEliteOrder()
        preferences.setPendingEliteOrder(session.orderId)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (error: ActivityNotFoundException) {
            // No browser could open the link, so the earlier pending order is restored.
            preferences.setPendingEliteOrder(previousOrder)
            throw error
        }
    }
}
