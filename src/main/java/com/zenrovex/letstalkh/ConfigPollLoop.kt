package com.zenrovex.letstalkh

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.pollAppConfiguration() {
    while (true) {
        // Timeout so that a hung call never keeps the loop from retrying.
        val fresh = withTimeoutOrNull(5_000) { fetchAppConfiguration() }
        // A failed or timed-out fetch keeps the previous configuration.
        if (fresh != null) {
            appConfiguration = fresh
        }
        // 5 * 60 * 1000 = 300,000 ms, so one fetch every five minutes.
        delay(5 * 60 * 1000L)
    }
}
