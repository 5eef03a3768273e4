package com.zenrovex.letstalkh.ui.screens.home

import kotlinx.coroutines.delay

/**
 * Receiver-side request watcher. Re-syncs received requests every 5 s, which keeps the
 * pending-requests badge current, until the calling job is cancelled; a failed sync is simply
 * tried again on the next round.
 */
internal suspend fun runContactRequestWatch(viewModel: HomeViewModel) {
    while (true) {
        viewModel.syncRequests("received")
        delay(5_000)
    }
}
