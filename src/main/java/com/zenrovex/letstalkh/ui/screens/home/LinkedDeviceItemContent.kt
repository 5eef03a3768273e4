/*
 * Renders one linked-device row by index. The row's callback marks that device as pending logout
 * in the view model, and confirmLogout later acts on it.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenrovex.letstalkh.security.LinkedDeviceInfo

class LinkedDeviceItemContent(
    private val items: List<LinkedDeviceInfo>,
    private val viewModel: LetsLinkDevicesViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dev = items[index]
        LinkedDeviceRow(dev) { viewModel.deviceToLogout = dev }
    }
}
