/*
 * States a group send check can report, with LOADING before a decision.
 */
package com.zenrovex.letstalkh.ui

enum class GroupSendPermission {
    LOADING,
    ALLOWED,
    RESTRICTED
}
