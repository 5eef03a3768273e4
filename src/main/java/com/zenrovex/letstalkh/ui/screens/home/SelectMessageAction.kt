/*
 * A callable that, when invoked, stores its captured message as the selected message, replacing
 * any earlier one.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity

internal class SelectMessageAction(private val message: MessageEntity, private val selectedMessage: MutableState<MessageEntity?>) : () -> Unit {
    override fun invoke() { selectedMessage.value = message }
}
