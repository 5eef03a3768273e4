package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::beginReset.
internal class BeginResetRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.beginReset() } }
