/*
 * Maps a list position to the key the given function derives from that contact.
 */
package com.zenrovex.letstalkh.ui.screens.home

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class CallsTabSecondKey(
    private val key: Function1<ContactEntity, Any>,
    private val items: List<ContactEntity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
