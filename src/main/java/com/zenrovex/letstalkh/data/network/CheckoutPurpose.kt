package com.zenrovex.letstalkh.data.network

/**
 * The payments the client can start, each carrying the wire `purpose`
 * string and the hosted landing path.
 */
enum class CheckoutPurpose(val wireName: String, val path: String) {
    /**
     * wireName is the `purpose` value sent, and path is the hosted page.
     */
    ELITE("elite", "/upgrade.html"),
    DONATION("donation", "/donate.html"),
    /**
     * This semicolon ends the entry list, so members could follow it.
     */
    ;
}
