/*
 * Lays out one community group's action row: a text button that is always shown and, only when the
 * view model reports admin rights, an icon button. Both buttons are disabled while the view model
 * is busy. Each click lambda is remembered against its inputs, so recomposition reuses it until
 * the model or group changes.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.zenrovex.letstalkh.data.network.CommunityGroupDto

@Composable
fun CommunityGroupActions(
    model: CommunityViewModel,
    dto: CommunityGroupDto,
    onOpenGroup: (String) -> Unit,
    confirmation: MutableState<Pair<String, () -> Unit>?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = remember(model, dto, onOpenGroup) { { openGroupAction(model, dto, onOpenGroup) } },
            enabled = !model.busy,
        ) {
            TextButtonLabel(dto)
        }
        if (model.isAdmin) {
            IconButton(
                onClick = remember(dto, model) { { adminAction(dto, model, confirmation) } },
                enabled = !model.busy,
            ) { CommunityAdminIcon() }
        }
    }
}
