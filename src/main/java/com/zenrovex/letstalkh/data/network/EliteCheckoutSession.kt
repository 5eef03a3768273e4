package com.zenrovex.letstalkh.data.network

import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * Returns null on any mismatch; encodedAuthority includes port and user info, so even the exact
 * host with :443 is rejected.
 */
data class EliteCheckoutSession(@SerializedName("order_id") val orderId: String, @SerializedName("checkout_url") val checkoutUrl: String) {
    // The checkout URL is only trusted if it is an https link to the expected page with a ticket fragment and no query.
    fun websiteUri(purpose: CheckoutPurpose = CheckoutPurpose.ELITE): Uri? = Uri.parse(checkoutUrl).takeIf { isEliteOrderId(orderId) && it.scheme == "https" && it.encodedAuthority == "www.checkout.example" && it.encodedPath == purpose.path && it.encodedQuery == null && it.encodedFragment?.matches(Regex("ticket=[a-f0-9]{64}")) == true }
}
