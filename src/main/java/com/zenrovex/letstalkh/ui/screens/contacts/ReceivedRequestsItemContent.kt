/*
 * Draws one received request row by its index and builds that row's click callback from the
 * handler and the request.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity

internal class ReceivedRequestsItemContent(
    private val items: List<ContactRequestEntity>,
    private val onRequestClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val request = items[i]
        // Keyed on both handler and request, so the callback object is rebuilt only when one of
        // them changes.
        val onClick = remember(onRequestClick, request) { ReceivedRequestClick(onRequestClick, request) }
        ReceivedRequestItem(request, onClick)
    }
}
