package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::generate.
internal class GenerateRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.generate() } }
