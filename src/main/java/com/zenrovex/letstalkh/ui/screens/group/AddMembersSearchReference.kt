/*
 * Forwards a query to AddMembersViewModel.setSearchQuery; any other receiver type throws
 * ClassCastException.
 */
package com.zenrovex.letstalkh.ui.screens.group

internal class AddMembersSearchReference(private val receiver: Any) :
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as AddMembersViewModel).setSearchQuery(query)
    }
}
