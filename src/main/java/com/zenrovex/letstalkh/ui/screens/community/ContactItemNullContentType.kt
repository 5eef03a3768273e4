/*
 * Gives every contact a null content type, whatever its fields.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.contacts.ContactEntity

object ContactItemNullContentType : (ContactEntity) -> Nothing? {
    override fun invoke(value: ContactEntity): Nothing? = null
}
