/*
 * Holds the face-hardware flag, context and view model so openDeviceSettings can run later as a
 * plain () -> Unit.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.Context

internal class SecurityLockOpenDeviceAction(
    private val hasFaceHardware: Boolean,
    private val context: Context,
    private val vm: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        openDeviceSettings(hasFaceHardware, context, vm)
    }
}
