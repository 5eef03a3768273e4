package com.zenrovex.letstalkh.ui.screens.settings

// Bound reference to DataMigrationViewModel::resendOtp.
internal class ResendOtpRef(private val receiver: DataMigrationViewModel) : () -> Unit { override fun invoke() { receiver.resendOtp() } }
