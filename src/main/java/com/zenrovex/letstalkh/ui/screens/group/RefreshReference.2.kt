package com.zenrovex.letstalkh.ui.screens.group

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshReference(viewModel: GroupSettingsViewModel) : FunctionReferenceImpl(0, viewModel, GroupSettingsViewModel::class.java, "refresh", "refresh()V", 0), Function0<Unit> {
    /**
     * Calls refresh on the bound view model each time it runs.
     */
    override fun invoke() {
        (this.receiver as GroupSettingsViewModel).refresh()
    }
}
