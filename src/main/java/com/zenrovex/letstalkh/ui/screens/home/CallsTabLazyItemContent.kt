/*
 * Called once per list position to turn that entry into a row: it looks up the call log entry by
 * index, wraps the handlers in cached lambdas and passes them to CallLogRow.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.ui.screens.calls.CallLogDisplayItem

/**
 * Per-item content for the calls tab LazyColumn: renders one [CallLogRow] with remembered
 * click callbacks keyed on the item and the navigation/call handlers.
 */
class CallsTabLazyItemContent(
    private val items: List<CallLogDisplayItem>,
    private val onNavigateToCallDetail: (CallLogDisplayItem) -> Unit,
    private val onStartGroupCall: (String, String) -> Unit,
    private val onStartVideoCall: (String, String) -> Unit,
    private val onStartVoiceCall: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index past its end throws.
        val item = items[index]
        // Caching keeps the same lambda instance across recompositions, so CallLogRow gets a new
        // callback only when the item or handler changes.
        val callDetailAction = remember(onNavigateToCallDetail, item) {
            { onNavigateToCallDetail(item) }
        }
        val startCallAction = remember(item, onStartGroupCall, onStartVideoCall, onStartVoiceCall) {
            {
                // Group is checked first, so an entry with both isGroup and isVideo set starts a
                // group call.
                when {
                    item.isGroup -> onStartGroupCall(item.peerId, item.displayName)
                    item.isVideo -> onStartVideoCall(item.peerId, item.displayName)
                    else -> onStartVoiceCall(item.peerId, item.displayName)
                }
            }
        }
        CallLogRow(item, callDetailAction, startCallAction)
    }
}
