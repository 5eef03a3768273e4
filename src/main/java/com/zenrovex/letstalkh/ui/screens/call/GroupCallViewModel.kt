package com.zenrovex.letstalkh.ui.screens.call

import androidx.lifecycle.ViewModel
import com.zenrovex.letstalkh.call.GroupCallManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Exposes the injected [GroupCallManager] to the Compose UI.
 */
@HiltViewModel
class GroupCallViewModel @Inject constructor(
    val manager: GroupCallManager,
) : ViewModel()
