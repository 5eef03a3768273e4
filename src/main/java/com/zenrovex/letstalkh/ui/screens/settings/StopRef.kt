package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::stop.
internal class StopRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.stop() } }
