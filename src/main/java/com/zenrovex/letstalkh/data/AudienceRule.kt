/*
 * Holds an audience string and a contact list; selection parses the string through
 * ProfileAudience.fromWire on every read.
 */
package com.zenrovex.letstalkh.data

data class AudienceRule(
    val audience: String = "contacts",
    val contacts: List<String> = emptyList(),
) {
    val selection: ProfileAudience get() = ProfileAudience.fromWire(audience)
}
