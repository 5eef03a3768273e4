package com.zenrovex.letstalkh.ui.screens.home

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The pull-to-refresh sync: both request feeds (accepted requests become contacts, the received
 * one also sets the badge) and the group list. They run side by side, so one slow call does not
 * hold up the others.
 */
internal suspend fun runSessionRefresh(viewModel: HomeViewModel) {
    coroutineScope {
        launch { viewModel.syncRequests("received") }
        launch { viewModel.syncRequests("sent") }
        launch { viewModel.groupRepository.syncMyGroups() }
    }
}
