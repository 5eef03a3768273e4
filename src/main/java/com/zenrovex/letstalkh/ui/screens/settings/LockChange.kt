/*
 * Declares a file-private enum naming four lock and unlock settings.
 */
package com.zenrovex.letstalkh.ui.screens.settings

private enum class LockChange { SecurityLock, StrongBiometrics, FaceUnlock, DevicePasscode }
