package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::startAnotherBackup.
internal class StartAnotherBackupRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.startAnotherBackup() } }
