package com.zenrovex.letstalkh.call

internal object IncomingCallNotificationDelivery {

    /**
     * Publishes the incoming call notification. If a call-style post fails with
     * a runtime error other than a SecurityException, it is retried once as an
     * ordinary notification. Returns whether a notification was posted.
     */
    fun post(
        useCallStyle: Boolean,
        publish: (Boolean) -> Unit,
        onFailure: (RuntimeException) -> Unit = {},
    ): Boolean {
        return try {
            publish(useCallStyle)
            true
        } catch (security: SecurityException) {
            onFailure(security)
            false
        } catch (primary: RuntimeException) {
            // A failed ordinary post has no simpler form to retry.
            if (!useCallStyle) {
                onFailure(primary)
                return false
            }
            try {
                publish(false)
                true
            } catch (fallback: RuntimeException) {
                // Only the retry's exception is reported; the first one is dropped.
                onFailure(fallback)
                false
            }
        }
    }
}
