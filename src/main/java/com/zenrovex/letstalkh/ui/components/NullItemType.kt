/*
 * A content-type function that ignores its item and always returns null.
 */
package com.zenrovex.letstalkh.ui.components

private val NullItemType: (Any?) -> Nothing? = { null }
