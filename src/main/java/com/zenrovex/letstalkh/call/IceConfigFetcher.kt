/*
 * Fetches the call ICE configuration from the API and returns the response body.
 */
package com.zenrovex.letstalkh.call

private class IceConfigFetcher(
    private val manager: GroupCallManager
) {
    suspend fun fetch() = manager.api.getCallIceConfig().body()
}
