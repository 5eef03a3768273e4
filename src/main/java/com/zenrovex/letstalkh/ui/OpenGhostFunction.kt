/*
 * Binds openGhost to the view model as a suspending lookup keyed by a string.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.repository.OpenedGhostMessage

internal fun openGhostFunction(viewModel: ChatViewModel): suspend (String) -> OpenedGhostMessage? {
    return viewModel::openGhost
}
