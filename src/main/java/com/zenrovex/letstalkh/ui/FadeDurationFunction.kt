/*
 * Binds setFadeDuration to the view model; a null duration is passed through unchanged.
 */
package com.zenrovex.letstalkh.ui

internal fun fadeDurationFunction(viewModel: ChatViewModel): suspend (Long?) -> Unit {
    return viewModel::setFadeDuration
}
