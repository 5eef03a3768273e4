package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::done.
internal class DoneRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.done() } }
