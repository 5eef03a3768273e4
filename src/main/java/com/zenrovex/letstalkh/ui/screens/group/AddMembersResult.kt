/*
 * Outcome of adding members: a count on success, or an error message.
 */
package com.zenrovex.letstalkh.ui.screens.group

sealed class AddMembersResult {
    data class Success(val count: Int) : AddMembersResult()
    data class Error(val message: String) : AddMembersResult()
}
