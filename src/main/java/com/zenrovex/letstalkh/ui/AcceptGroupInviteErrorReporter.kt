/*
 * Passes the stored error message to the error callback each time it is invoked.
 */
package com.zenrovex.letstalkh.ui

internal class AcceptGroupInviteErrorReporter(
    private val onError: (String) -> Unit,
    private val errorMsg: String,
) {
    fun invoke() = onError(errorMsg)
}
