/*
 * Suspending callback that forwards a possibly null duration unchanged to the view model's
 * setFade.
 */
package com.zenrovex.letstalkh.ui.screens.group

internal class SetFadeReference(
    private val viewModel: GroupInfoViewModel,
) : suspend (Long?) -> Unit {
    override suspend fun invoke(duration: Long?) {
        viewModel.setFade(duration)
    }
}
