/*
 * Rechecks device access every 30 seconds without end, storing each result in deviceAllowed.
 */
package com.zenrovex.letstalkh

import kotlinx.coroutines.delay

internal suspend fun MainActivity.pollDeviceAccess() {
    while (true) {
        deviceAllowed = selfDestruct.checkAccess { deviceAllowed = it }
        delay(30_000)
    }
}
