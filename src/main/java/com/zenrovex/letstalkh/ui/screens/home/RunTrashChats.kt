package com.zenrovex.letstalkh.ui.screens.home

/**
 * Moves each selected chat to the trash, one after another. A chat's first two thread ids (its
 * PIN and user id, or a group id alone) take the messages and the trash flag, so the chat stays
 * hidden whichever key a row uses.
 */
internal suspend fun runTrashChats(chatIds: Set<String>, viewModel: HomeViewModel, deleteMedia: Boolean) {
    for (chatId in chatIds) {
        val aliases = viewModel.chatRepository.threadAliases(chatId)
        val first = aliases.first()
        val second = aliases.getOrElse(1) { first }
        viewModel.chatRepository.softDeleteThread(first, second, deleteMedia)
        setOf(first, second).forEach { viewModel.securePreferences.setChatTrashed(it, true) }
    }
}
