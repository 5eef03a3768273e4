/*
 * Draws one group row of a lazy list, looking the group up by index in the captured list. The row
 * shows the group's name, or its id when the name is null, plus the id and visibility. Open asks
 * the view model to select the group and then navigates. Delete only writes the group id into the
 * shared confirmation state, which also receives open errors.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.network.CommunityGroupDto

class CommunityDetailGroupListItem(
    private val items: List<CommunityGroupDto>,
    private val viewModel: CommunityViewModel,
    private val onOpenGroup: (CommunityGroupDto) -> Unit,
    private val confirmation: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        ListItem(
            headlineContent = {
                Text(group.name ?: "#${group.group_id}", style = MaterialTheme.typography.titleMedium)
            },
            supportingContent = { Text("#${group.group_id} · ${group.visibility ?: "?"}") },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null role is shown as MEMBER, but the Delete check below compares the raw
                    // role, so only an explicit OWNER gets that button.
                    Text(group.role ?: "MEMBER", style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(8.dp))
                    // onOpenGroup is called after selectGroup returns, not from its callback, so
                    // navigation happens whether or not the callback reports an error; a null
                    // error becomes a fixed message.
                    TextButton(onClick = {
                        viewModel.selectGroup(group) { error ->
                            confirmation.value = error ?: "Could not open this group."
                        }
                        onOpenGroup(group)
                    }) { Text("Open") }
                    if (group.role == "OWNER") {
                        TextButton(onClick = { confirmation.value = group.group_id }) {
                            Text("Delete")
                        }
                    }
                }
            },
        )
    }
}
