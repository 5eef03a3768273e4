/*
 * Exposes the view model's refresh method as a plain callback for screen code.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal fun contactQrRefreshAction(viewModel: QrDisplayViewModel): () -> Unit = viewModel::refresh
