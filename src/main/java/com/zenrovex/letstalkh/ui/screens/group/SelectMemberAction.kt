/*
 * A click action that writes the given member's PIN into the shared selection state, replacing any
 * earlier choice.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.group.GroupMemberEntity

internal class SelectMemberAction(private val member: GroupMemberEntity, private val selectedDelegate: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        selectedDelegate.value = member.memberPin
    }
}
