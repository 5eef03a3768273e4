package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::report.
internal class ReportRef(private val receiver: DataMigrationViewModel) : (String) -> Unit { override fun invoke(message: String) { receiver.report(message) } }
