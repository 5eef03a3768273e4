package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::savedCode.
internal class SavedCodeRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.savedCode() } }
