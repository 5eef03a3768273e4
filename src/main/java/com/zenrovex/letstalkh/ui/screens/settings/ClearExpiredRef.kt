package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::clearExpired.
internal class ClearExpiredRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.clearExpired() } }
