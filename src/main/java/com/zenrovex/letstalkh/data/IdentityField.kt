/*
 * Pairs each shareable identity field with its key in payload strings.
 */
package com.zenrovex.letstalkh.data

enum class IdentityField(val wire: String) { DISPLAY_NAME("name"), EMAIL("email") }
