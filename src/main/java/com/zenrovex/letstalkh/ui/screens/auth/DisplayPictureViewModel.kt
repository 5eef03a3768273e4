package com.zenrovex.letstalkh.ui.screens.auth

import android.net.Uri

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

@HiltViewModel
class DisplayPictureViewModel
@Inject
constructor(
  private val securePreferences: SecurePreferences,
  private val profileRepository: ProfileRepository
) : ViewModel() {

  var busy by mutableStateOf(false)
    private set

  var error by mutableStateOf<String?>(null)
    private set

  /** Saves the picture URI locally. */
  fun persistSelection(uri: String?) = securePreferences.saveProfilePicUri(uri)

  /**
   * Uploads and publishes the selected photo, and only continues to the next screen on success. No upload happens when
   * [uri] is null (explicit skip) or already an http(s) URL.
   *
   * @param onDone invoked once the photo is published (or when there was nothing to upload).
   */
  fun publishThenContinue(uri: Uri?, onDone: () -> Unit) {
    // Ignores repeat taps while a publish is running, so only one upload is in flight at a time.
    if (busy) return
    busy = true
    error = null
    // Keep a local copy of anything that is not an http(s) URL.
    if (uri?.scheme !in setOf("http", "https")) persistSelection(uri?.toString())
    viewModelScope.launch {
      try {
        // Only upload local content, not an already-published http(s) URL.
        if (uri != null && uri.scheme !in setOf("http", "https")) {
          // getOrThrow turns a failed Result into an exception caught below, so onDone is skipped.
          profileRepository.uploadAndPublishProfilePic(uri).getOrThrow()
        }
        onDone()
      } catch (e: CancellationException) {
        // Rethrows cancellation so the coroutine stops; the generic Exception catch would
        // otherwise report it as an error.
        throw e
      } catch (e: Exception) {
        // A failed upload surfaces an error instead of advancing.
        error = e.message ?: "Could not save your profile photo. Try again."
      } finally {
        // Runs on success, failure and cancellation alike, so busy never stays stuck true.
        busy = false
      }
    }
  }
}
