package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::beginReset.
internal class BeginResetRef2(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.beginReset() } }
