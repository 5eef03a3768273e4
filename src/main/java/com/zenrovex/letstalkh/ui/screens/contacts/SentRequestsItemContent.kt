/*
 * Draws the sent request at the given index. Unlike received rows, these rows get no click
 * handler.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity

internal class SentRequestsItemContent(
    private val items: List<ContactRequestEntity>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = SentRequestItem(items[i])
}
