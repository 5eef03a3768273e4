/*
 * Draws the row for one list index as a radio button and a label. All rows share one MutableState
 * holding the selected PIN. A row shows as checked when its PIN equals that value, and clicking a
 * row overwrites it. The buttons are disabled while the view model reports busy.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.group.GroupMemberEntity

// One selectable row per group member; the display name falls back to the member's PIN.
internal class GroupMemberItem(private val items: List<GroupMemberEntity>, private val viewModel: GroupSettingsViewModel, private val selectedDelegate: MutableState<String>) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // get throws for an index outside items, so callers must stay within the list size.
        val member = items.get(index)
        Row {
            RadioButton(
                selected = member.memberPin == selectedDelegate.value,
                onClick = remember(member) { SelectMemberAction(member, selectedDelegate) },
                enabled = !viewModel.busy
            )
            Text(
                text = if (member.displayName.isBlank()) member.memberPin else member.displayName,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}
