/*
 * Runs one onboarding profile save at a time on the view model's coroutine scope. Progress and
 * results are exposed as Compose-observable flags, so the screen recomposes as they change.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrovex.letstalkh.data.repository.ProfileRepository
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Saves the name, bio, quote and date of birth entered during onboarding to the profile.
 */
@HiltViewModel
class SetBioViewModel @Inject constructor(
    val preferences: SecurePreferences,
    private val profile: ProfileRepository,
) : ViewModel() {

    var saving by mutableStateOf(false)
        private set
    var saved by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun save(name: String, bio: String, quote: String, dob: String) {
        // Ignores taps while a save is running and after one has succeeded. A failure leaves
        // `saved` false, so the user can retry.
        if (saving || saved) return
        saving = true
        error = null
        viewModelScope.launch {
            try {
                profile.saveOnboardingProfile(name, bio, quote, dob)
                saved = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Could not save your profile. Please try again."
            } finally {
                saving = false
            }
        }
    }
}
