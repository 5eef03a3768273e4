/*
 * Keeps the call screen capture policy matched to the active group's settings, switching to the
 * settings flow of each new group id and pushing the flags on every emission.
 */
package com.zenrovex.letstalkh.call

import com.zenrovex.letstalkh.MainActivity
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class CapturePermissionsObserver(
    private val manager: GroupCallManager
) {
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    suspend fun observe() {
        manager.session
            .map { it?.groupId }
            .distinctUntilChanged()
            .flatMapLatest { gid ->
                if (gid == null || !manager.db.isInitialized()) flowOf(null)
                else manager.db.groupSettingsDao().getSettingsFlow(gid)
            }
            .collect { s ->
                val active = manager.session.value
                // With no group session but a private call running, the policy is left unchanged.
                if (active == null && manager.privateCalls.currentCall.value != null) return@collect
                // A null setting, from no group or an uninitialized database, disables both
                // permissions.
                val screenshots = s != null && s.allowScreenshotVideoCall
                val recordings = s != null && s.allowRecordCall
                MainActivity.setCallCapturePolicy(
                    screenshots, recordings, active?.video == true
                )
            }
    }
}
