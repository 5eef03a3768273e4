/*
 * Builds ChatViewModel instances for a ViewModelProvider. It passes the held repositories, engine
 * and preferences straight through, and gives each model a fresh SavedStateHandle that holds the
 * active peer id under the key "peerId".
 */
package com.zenrovex.letstalkh.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.SecurePreferences

class ChatViewModelFactory(
    private val repository: ChatRepository,
    private val contactDao: ContactDao,
    private val profileRepository: ProfileRepository,
    private val groupRepository: GroupRepository,
    private val talkAndFlipEngine: TalkAndFlipEngine,
    private val preferences: SecurePreferences,
    private val activePeerId: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ChatViewModel or any supertype of it, such as ViewModel itself. Any other
        // requested class throws IllegalArgumentException.
        if (!modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // Each call creates a new SavedStateHandle holding only peerId, so the model always starts
        // from activePeerId. The unchecked cast holds because of the check above.
        return ChatViewModel(
            repository = repository,
            contactDao = contactDao,
            profileRepository = profileRepository,
            groupRepository = groupRepository,
            talkAndFlipEngine = talkAndFlipEngine,
            preferences = preferences,
            savedStateHandle = SavedStateHandle(
                mapOf(
                    "peerId" to activePeerId
                )
            )
        ) as T
    }
}
