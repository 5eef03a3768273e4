/*
 * Draws one linkable group as a button that asks the view model to link it. The shared linking
 * flag is set to true before the request and cleared in each of the three outcome callbacks. The
 * community outcome also enters the returned community id.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenrovex.letstalkh.data.network.GroupDto

class CommunityDetailLinkingItem(
    private val items: List<GroupDto>,
    private val viewModel: CommunityViewModel,
    private val linking: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Remembered per view model, group and flag, so the same lambda is reused across
        // recompositions until one of those changes.
        val onClick: () -> Unit = remember(viewModel, group, linking) {
            {
                linking.value = true
                viewModel.linkGroup(
                    group.group_id,
                    onOpenVerify = { _, _ ->
                        viewModel.clearResult()
                        linking.value = false
                    },
                    onOpenCommunity = { id, _ -> linking.value = false; viewModel.enterCommunity(id) },
                    onError = { linking.value = false },
                )
            }
        }
        // The button is disabled while the view model is busy; the label falls back to the group
        // id and to MEMBER.
        TextButton(onClick = onClick, enabled = !viewModel.busy) {
            Text(
                "${group.name ?: group.group_id}  (${group.role ?: "MEMBER"})",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
