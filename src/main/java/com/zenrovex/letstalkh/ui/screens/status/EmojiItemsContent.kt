/*
 * Renders one emoji from the list as a button. Each tap appends that emoji to the shared caption
 * state, so repeated taps keep adding to the caption rather than replacing it.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class EmojiItemsContent(
    private val items: List<String>,
    private val caption: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val emoji = items[index]
        // Appends the tapped emoji to the caption
        TextButton(onClick = { caption.value = caption.value + emoji }) {
            Text(emoji, fontSize = 22.sp)
        }
    }
}
