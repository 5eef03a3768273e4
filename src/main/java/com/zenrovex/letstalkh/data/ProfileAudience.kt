/*
 * Maps each audience choice to its wire string and label; unknown wire strings decode to CONTACTS.
 */
package com.zenrovex.letstalkh.data

/** Privacy choice for one profile field. */
enum class ProfileAudience(val wire: String, val label: String) {
    EVERYONE("everyone", "Everyone"),
    CONTACTS("contacts", "My Contacts"),
    EXCEPT("except", "My Contacts Except..."),
    ONLY("only", "Only..."),
    ME("me", "Only Me");

    companion object {
        /**
         * Matching is exact and case-sensitive.
         */
        fun fromWire(value: String): ProfileAudience = entries.firstOrNull { it.wire == value } ?: CONTACTS
    }
}
