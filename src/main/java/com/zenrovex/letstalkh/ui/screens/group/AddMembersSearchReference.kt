package com.zenrovex.letstalkh.ui.screens.group

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each query to setSearchQuery. The receiver must be an AddMembersViewModel, or the cast
 * fails.
 */
private class AddMembersSearchReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AddMembersViewModel::class.java,
    "setSearchQuery",
    "setSearchQuery(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as AddMembersViewModel).setSearchQuery(query)
    }
}
